/*
 * Loads comma-separated rows from a text file into a database table, one INSERT per data line.
 * Lines starting with # are directives: #TABLE sets the target table, #NAMES the columns and
 * #DATATYPES a type for each column, and #NAMES must precede the data lines. Each data line is
 * bound as parameters and sent either through DataSourceProxy under a configured data source name
 * or over a fresh ConnectionFactory connection that is closed afterwards. A failed insert is
 * logged and loading continues with the next line.
 */
package org.renralin.db;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.log4j.Category;

public class DataLoader {

   /**
    * With this constructor, setFile must be called before execute, otherwise FileReader receives a
    * null file and throws.
    */
   public DataLoader() {
   }

   /**
    * Constructor
    */
   public DataLoader(String file) {
      setFile(file);
   }

   public void setFile(File file) {
      cat.debug("<ENTRY>");
      this.file = file;
   }

   public void setFile(String file) {
      cat.debug("<ENTRY>");
      this.file = new File(file);
   }

   public void setTable(String table) {
      cat.debug("<ENTRY>");
      this.table = table;
      cat.debug("<EXIT>");
   }

   public void setColumnNames(String columns) {
      cat.debug("<ENTRY>");
      cat.debug("... with param: columns=" + columns);
      StringTokenizer st = new StringTokenizer(columns, ",");
      this.columns = new ArrayList();
      while (st.hasMoreElements()) {
         this.columns.add(new Column(st.nextToken()));
      }
   }

   /**
    * Pairs tokens with columns in order, so #NAMES must come first; fewer datatypes than columns
    * makes nextToken throw NoSuchElementException, and extra datatypes are ignored.
    */
   public void setColumnDatatypes(String datatypes) {
      cat.debug("<ENTRY>");
      cat.debug("... with param: columns=" + datatypes);
      StringTokenizer st = new StringTokenizer(datatypes, ",");
      for (Iterator i = this.columns.iterator(); i.hasNext();) {
         ((Column) i.next()).setDatatype(st.nextToken());
      }
      cat.debug("<EXIT>");
      cat.debug("... columns=" + columns);
   }

   /**
    * When set, inserts go through DataSourceProxy under this name instead of opening a
    * ConnectionFactory connection for each line.
    */
   public void setDataSourceName(String dataSourceName) {
      cat.debug("<ENTRY>");
      this.dataSourceName = dataSourceName;
   }

   public void execute() throws IOException, SQLException {

      cat.debug("<ENTRY>");

      FileReader fileReader = new FileReader(this.file);      
      LineNumberReader reader = new LineNumberReader(fileReader);
      String line = reader.readLine();

      while (line != null) {

         // Comment lines other than the three directives are ignored by processComment.
         if (line.startsWith("#")) {
            processComment(line);
         } else {
            process(line);
         }
      
         line = reader.readLine();

      }
      reader.close();
   }

   private void processComment(String line) {
      cat.debug("<ENTRY>");
      if (line.startsWith("#TABLE ")) { 
         // The offsets skip the directive and its trailing space: "#TABLE " and "#NAMES " are 7
         // characters, and "#DATATYPES " is 11.
         setTable(line.substring(7)); 
      }
      if (line.startsWith("#NAMES ")) { 
         setColumnNames(line.substring(7)); 
      }
      if (line.startsWith("#DATATYPES ")) { 
         setColumnDatatypes(line.substring(11)); 
      }
   }

   /**
    * Process the input line and insert data into database table
    */
   private void process(String line) {
      cat.debug("<ENTRY>");
      StringTokenizer values = new StringTokenizer(line, ",");
      // StringTokenizer skips empty fields, so with three columns "a,,c" yields two tokens and the
      // line is skipped. A line with more values than columns only draws a warning, and its extra
      // values are dropped. A data line before any #NAMES line leaves columns null, so this check
      // throws out of execute.
      if (values.countTokens() != this.columns.size()) {
         cat.warn("This line has the worng number of values:\n" + line);
         if (values.countTokens() < this.columns.size()) { return; }
      }
      // Build insert sql statement, the values bound as parameters, and execute
      ArrayList parms = new ArrayList();
      StringBuffer sb = new StringBuffer();
      sb.append("INSERT INTO ");
      sb.append(this.table);
      sb.append("(");
      for (Iterator i = this.columns.iterator(); i.hasNext();) {
         sb.append(((Column)i.next()).getName());
         if (i.hasNext()) {
            sb.append(",");
         }
      }
      sb.append(")");
      sb.append("VALUES (");
      for (Iterator i = this.columns.iterator(); i.hasNext();) {
         i.next();
         sb.append("?");
         // Values are added as parameters in column order, one ? each, so they are not spliced
         // into the SQL text.
         parms.add(values.nextToken());
         if (i.hasNext()) {
            sb.append(",");
         }
      }
      sb.append(")");
      try {
         if (dataSourceName != null) {
            DataSourceProxy.executeUpdate(dataSourceName, sb.toString(), parms);
         } else {
            Connection conn = ConnectionFactory.getConnection();
            try {
               DatabaseProxy.executeUpdate(conn, sb.toString(), parms);
            } finally {
               // The per-line connection is closed even when the insert fails.
               conn.close();
            }
         }
      } catch (Exception e) {
         // Catching here keeps one bad line from stopping the load.
         cat.error(e);
      }
   }

   public static void main(String args[]) {
      try {
         // The first argument is the data file path; without one, the index error is caught and
         // printed like any other failure.
         new DataLoader(args[0]).execute();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   // Log4J category used to log messages
   protected static Category cat = Category.getInstance("org.eableit.db");

   private File file;
   private String table;
   private ArrayList columns;
   private String dataSourceName;


   public static final String about = "$Id$";
}
