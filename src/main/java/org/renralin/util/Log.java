package org.renralin.util;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * Writes log messages through log4j. A level is a log4j priority.
 */
public class Log {

   // Method entries are logged at debug level
   public static final int METHOD_ENTRY = Priority.DEBUG_INT;

   public static void write(String message, int level) {
      cat.log(Priority.toPriority(level), message);
   }

   // Log4J category used to log messages
   protected static Category cat = Category.getInstance("org.renralin.util");

   public static final String about = "$Id$";
}
