package org.renralin.db;

/**
 * All exceptions thrown by database operations.
 */
public class DBException extends Exception {

   public DBException() {
   }

   public DBException(String msg) {
      super(msg);
   }
}
