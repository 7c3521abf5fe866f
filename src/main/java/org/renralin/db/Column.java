package org.renralin.db;

/**
 * A column of the table DataLoader loads: its name and data type.
 */
public class Column {

   public Column(String name) {
      this.name = name;
   }

   public void setDatatype(String datatype) { this.datatype = datatype; }

   public String getName() { return this.name; }

   private String name;
   private String datatype;

   public static final String about = "$Id$";
}
