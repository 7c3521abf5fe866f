package org.renralin.db;

public class DBFilter {

   // Members
   private String name;
   private String value;
   private int match;

   // Available match types
   public static final int EXACT_MATCH        = 0;
   public static final int LESS_THAN_MATCH    = 1;
   public static final int GREATER_THAN_MATCH = 2;

   /**
    * Constructor
    */
   public DBFilter() {
   }

   /**
    * Constructor
    * @param name name of the database column filtering on
    * @param value value to be filtered on
    */
   public DBFilter(String name, String value) {
      this.name = name;
      this.value = value;
   }

   /**
    * Constructor
    * @param name name of the database column filtering on
    * @param value value to be filtered on
    * @param match DBFilter.EXACT_MATCH | LESS_THAN_MATCH | GREATER_THAN_MATCH
    */
   public DBFilter(String name, String value, int match) {
      this.name = name;
      this.value = value;
      this.match = match;
   }

   // Setters
   public void setName(String name) { this.name = name; }
   public void setValue(String value) { this.value = value; }
   public void setMatch(int match) { this.match = match; }

   // Getters
   public String getName() { return this.name; }
   public String getValue() { return this.value; }
   public int    getMatchType() { return this.match; }
   public String getMatch() { 

      String match = "=";

      switch (this.match) {
      case EXACT_MATCH:        match = "=";
                               break;
      case LESS_THAN_MATCH:    match = "<=";
                               break;
      case GREATER_THAN_MATCH: match = ">=";
                               break;
      }
      return match; 
   }

   public String toString() {
      return name + getMatch() + value;
   }

   /**
    * CVS
    */
   public static final String about = "$Id: DBFilter.java,v 1.1 2001/12/03 12:45:27 __CVS_AUTHOR__ Exp $";
}
