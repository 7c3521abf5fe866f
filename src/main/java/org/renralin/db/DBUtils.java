/*
 * Helpers for SQL work through the proxy classes: turning a JDBC ResultSet into a list of sorted
 * column-to-value maps, handing out per-name sequence numbers, and appending WHERE or AND
 * conditions to a query string. Sequence numbers come either from the GetNextId stored procedure
 * or from the SystemIdentity table, which is incremented, created on demand and then read back.
 * Filter values are written into the SQL bare when they are all digits and as quoted literals
 * otherwise, using quote.
 */
package org.renralin.db;

import java.rmi.RemoteException;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Category;

/**
 * Database utilities.
 * NOTE: uses a sequence table or stored procedure to get the next id.
 */
public class DBUtils {

   /**
    * Returns the values only, in the order the table's key iterator yields them, which is not
    * insertion order; keys are dropped.
    */
   public static ArrayList convertHashtableToArrayList(Hashtable attributes) {
      cat.debug("<ENTRY>");
      ArrayList al = new ArrayList(attributes.size());
      for (Iterator i = attributes.keySet().iterator(); i.hasNext();) {
         al.add(attributes.get(i.next()));
      }
      cat.debug("<EXIT>");
      return al;
   }

   /**
    * Same as the Hashtable version; the order follows HashMap iteration, so callers cannot rely on
    * it.
    */
   public static ArrayList convertHashMapToArrayList(HashMap attributes) {
      cat.debug("<ENTRY>");
      ArrayList al = new ArrayList(attributes.size());
      for (Iterator i = attributes.keySet().iterator(); i.hasNext();) {
         al.add(attributes.get(i.next()));
      }
      cat.debug("<EXIT>");
      return al;
   }

   /**
    * Each row becomes a TreeMap keyed by column label, so keys come out in sorted order. SQL NULL
    * columns are left out of the map rather than stored as null, and String values are trimmed.
    * The ResultSet is read to its end but not closed here. Any exception, SQLException included,
    * is rethrown as a DBException with the same message.
    */
   public static List convertResultToList(ResultSet sqlResults) throws DBException {

      cat.debug("<ENTRY>");
      Map map = null;
      List list = new ArrayList();
      StringBuffer sbuff = new StringBuffer();
      try {

         ResultSetMetaData meta = sqlResults.getMetaData();
         int colCount = meta.getColumnCount();
         String headings[] = new String[colCount];
         Object resObj = null;

         // Create headings values to use in creating treemaps of values.
         // Headings typically come from the column names in queries.
         for (int i = 0; i < colCount; i++) {
            // JDBC columns are 1-based while the array is 0-based, hence i+1; the fallback name
            // uses the 0-based index, so an unlabelled third column is keyed "column 2".
            headings[i] = meta.getColumnLabel(i+1);
            if (headings[i] == null) {
               headings[i] = "column " + String.valueOf(i);
            }
         }

         // Process results
         while (sqlResults.next()) {
            map = new HashMap(colCount);
            for (int i = 0; i < colCount; i++) {
               resObj = sqlResults.getObject(i+1);
               cat.debug("Column " + String.valueOf(i+1) + ": " + headings[i] + " : " + 
                          (resObj == null ? "null" : resObj.toString()));
               // Each column's value is logged at info level followed by "|", and the buffer is
               // emptied after every column, so each log line holds one value.
               sbuff.append(String.valueOf(resObj)); sbuff.append("|");
               // Do not add to map if object is null
               if (!sqlResults.wasNull()) {
                  if (resObj instanceof java.lang.String) {
                     // Trim blanks
                     map.put(headings[i], ((String)resObj).trim());
                  } else {
                     map.put(headings[i], resObj);
                  }
	       }
               cat.info(sbuff.toString());
               sbuff.setLength(0);
            } // for (columns)
            // Add row as treemap to list
            TreeMap treeMap = new TreeMap(map);
            // Copying into a TreeMap sorts the row by heading; two columns with the same label
            // share one key, so the later column's value wins.
            list.add(treeMap);
         } // while (rows)
         cat.info("<SQL_RESULT> Got results set with " + String.valueOf(list.size()) +
                  " rows and " + String.valueOf(colCount) + " columns");
      } catch (Exception e) {
         cat.error(e.getMessage());
         throw new DBException(e.getMessage());
      }
      cat.debug("<EXIT>");
      return list;
   }

   /**
    * Increments siNextId for the given siName, inserts a row starting at 1 when no row was updated
    * or the update threw, then selects the value. For an existing counter at 41, the update makes
    * it 42 and 42 is returned; a new name returns 1. The increment and the read are separate
    * statements.
    */
   public static int getNextIdUsingSQL(String tableName) throws RemoteException, DBException {

      cat.debug("<ENTRY>");

      String msg = "Unable to find next id: ";
      int id = 0;

      try {

         // Try to get next id
         try {

            // The return value is taken as the number of rows updated; zero means no row exists
            // yet for this siName.
            int rowsAffected = GenericDBProxy.executeUpdate(SQL_SET_NEXT_ID + quote(tableName));

            // No row for this name yet, so create one
            if (rowsAffected == 0) {
               cat.info("STAGE 2: INIT NEXT ID");
               Date now = new Date(new java.util.Date().getTime());
               // Completes the INSERT: both dates are today's java.sql.Date in yyyy-mm-dd form,
               // and the quoted name comes last to match siName at the end of the column list.
               String sql = SQL_INIT_ID + "'" + now + "'," + "'" + now + "'," + quote(tableName) + ")";
               GenericDBProxy.executeUpdate(sql);
            }

         // If the update failed, try to create the row
         } catch (Exception e) {
            Date now = new Date(new java.util.Date().getTime());
            String sql = SQL_INIT_ID + "'" + now + "'," + "'" + now + "'," + quote(tableName) + ")";
            // If this insert also fails, the exception reaches the outer catch and becomes a
            // DBException.
            GenericDBProxy.executeUpdate(sql);
         }

         // Get next id from sequence table
         ArrayList results = (ArrayList)GenericDBProxy.executeQuery(SQL_GET_NEXT_ID + quote(tableName), DatabaseProxy.LIST);
         cat.info(results.toString());

         if (results.size() <= 0) {
            DBException dbe = new DBException(msg + "no id returned from select");
            cat.error(msg);
            throw dbe;
         }

         // The cast expects the first element to be a TreeMap keyed by column name; a non-numeric
         // siNextId makes parseInt throw, which is wrapped as a DBException below.
         TreeMap tm = (TreeMap)results.get(0);
         id = Integer.parseInt(tm.get("siNextId").toString());

      } catch (DBException dbe) {
         throw dbe;
      } catch (Exception e) {
         e.printStackTrace(System.err);
         cat.error(e.getClass().getName());
         DBException dbe = new DBException(msg + e.getMessage());
         cat.error(msg + e.getMessage());
         throw dbe;
      }
      cat.debug("<EXIT>");
      return id;
   }

   /**
    * When spSupported is false, this defers to getNextIdUsingSQL. Otherwise it calls GetNextId
    * with the name as its only parameter and reads the nextId column of the first row. On this
    * path an empty result gives a RemoteException without a message, and any other exception,
    * DBException included, is wrapped in a RemoteException with its cause.
    */
   public static int getNextId(String tableName, boolean spSupported) throws RemoteException, DBException {

      cat.debug("<ENTRY>");

      String msg = "Unable to find next id";

      if (!spSupported) {
         return getNextIdUsingSQL(tableName);
      }

      int id = 0;
      ArrayList parameterList = new ArrayList();
      parameterList.add(tableName);

      try {

         ArrayList results = (ArrayList)GenericDBProxy.executeQueryProcedure(PROC_GET_NEXT_ID, parameterList, DatabaseProxy.LIST);

         if (results.size() <= 0) {
            RemoteException re = new RemoteException();
            cat.error(msg);
            throw re;
         }

         TreeMap tm = (TreeMap)results.get(0);
         cat.info(tm.toString());
         id = Integer.parseInt(tm.get("nextId").toString());

      } catch (RemoteException re) {
         throw re;
      } catch (Exception e) {
         RemoteException re = new RemoteException(msg, e);
         cat.error(msg);
         throw re;
      } 
      cat.debug("<EXIT>");
      return id;
   }

   /**
    * Add filter to SQL.
    * This version just uses filter column and value.
    */ 
   public static String addFilter(String sql, String filterCol, String filterVal) {

      cat.debug("<ENTRY> sql: " + sql);

      // Only add the filter when both column and value are given
      if (filterCol != null && filterVal != null) {
         // A value counts as numeric only when it is non-empty and every character is a digit;
         // "42" is inserted bare, while "-5", "4.2" and "" become '-5', '4.2' and ''.
         boolean numeric = filterVal.length() > 0;
         for (int i = 0; i < filterVal.length(); i++) {
            if (!Character.isDigit(filterVal.charAt(i))) {
               numeric = false;
            }
         }
         if (!numeric) { filterVal = quote(filterVal); }
  
         // Any occurrence of WHERE, in any case and anywhere in the text, makes the condition an
         // AND; otherwise a WHERE clause is started, each on a new line.
         if (sql.toUpperCase().indexOf("WHERE") != -1) {
            sql += ("\nAND " + filterCol + "=" + filterVal);
         } else {
            sql += ("\nWHERE " + filterCol + "=" + filterVal);
         }	
      }
      cat.debug("<EXIT>");
      return sql;
   }

   /**
    * Add filter to SQL.
    */ 
   public static String addFilter(String sql, DBFilter filter) {

      cat.debug("<ENTRY> sql: " + sql);

      // Only add the filter when both name and value are given
      if (filter.getName() != null && filter.getValue() != null) {
         String value = filter.getValue(); // Quoted here, so the caller's filter stays as it is
         boolean numeric = value.length() > 0;
         for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
               numeric = false;
            }
         }
         if (!numeric) { value = quote(value); }

         cat.info("Adding filter: " + filter);
  
         if (sql.toUpperCase().indexOf("WHERE") != -1) {
            // The operator comes from DBFilter.getMatch, so a less-than filter on age with value
            // 30 appends "\nWHERE age<=30" or "\nAND age<=30", and an unknown match type falls
            // back to "=".
            sql += ("\nAND " + filter.getName() + filter.getMatch() + value);
         } else {
            sql += ("\nWHERE " + filter.getName() + filter.getMatch() + value);
         }	
      }
      cat.debug("<EXIT>");
      return sql;
   }

   /**
    * Add filters to SQL
    */
   public static String addFilters(String sql, List filters) {
      cat.debug("<ENTRY> sql: " + sql);
      // Filters are applied in list order; on a query without WHERE, the first filter starts the
      // clause and each later one adds AND, since the appended WHERE is then found.
      for (Iterator i = filters.iterator(); i.hasNext();) {
         sql = addFilter(sql, (DBFilter)i.next());
      }
      cat.debug("<EXIT>");
      return sql;
   }

   /**
    * Wrap a value in single quotes as an SQL string literal,
    * doubling any single quotes it contains.
    */
   private static String quote(String value) {
      // Each single quote is doubled, so it's becomes 'it''s'; a null value makes the length call
      // throw.
      StringBuffer sb = new StringBuffer(value.length() + 2);
      sb.append('\'');
      for (int i = 0; i < value.length(); i++) {
         char c = value.charAt(i);
         if (c == '\'') {
            sb.append('\'');
         }
         sb.append(c);
      }
      sb.append('\'');
      return sb.toString();
   }

   // Log4J category used to log messages
   protected static Category cat = Category.getInstance("org.renralin.db");

   private static final String PROC_GET_NEXT_ID = "GetNextId";
   /**
    * Run before the SELECT, so the value read back is the one just incremented.
    */
   private static final String SQL_SET_NEXT_ID = "UPDATE SystemIdentity SET siNextId = siNextId + 1 WHERE siName=";
   private static final String SQL_GET_NEXT_ID = "SELECT siNextId FROM SystemIdentity WHERE siName=";
   /**
    * The INSERT is left open after the siUpdateUser value; callers append two quoted dates, the
    * quoted name and the closing parenthesis. New rows start at siNextId 1 with fixed description
    * and user values.
    */
   private static final String SQL_INIT_ID = "INSERT INTO SystemIdentity (siNextId" +
                                             "\t        ,siDesc" +
                                             "\t\t\t,siCreationUser" +
                                             "\t,siUpdateUser" +
                                             "\t    ,siCreationDate" +
                                             "\t,siUpdateDate" +
                                             "\t    ,siName           )" +
                                             "VALUES (          1" +
                                             "\t\t\t\t    ,'description here'" +
                                             "\t,'sysuser'" +
                                             "\t        ,'sysuser'" +
                                             "\t        ,";

   public static final String about = "$Revision: 1.3 $";
}
