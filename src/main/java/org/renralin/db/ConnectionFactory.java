/*
 * Builds JDBC connections for a MySQL driver or a Sybase driver, choosing the URL format from the
 * DRIVER property. Settings come either from a db.properties resource, loaded into a shared static
 * Properties by the lazily created singleton, or from explicit arguments gathered into a separate
 * Properties. Both public getConnection variants call getInstance first so the shared table
 * exists. They then delegate to getConnection(Properties), which dispatches on the driver class
 * name, loads that driver and asks DriverManager for the connection. Failures reach callers as a
 * DBException, and a null connection is turned into one too.
 */
package org.renralin.db;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * Create database connections.
 * At this time, only SybConnections of mySQL connections are supported.
 */
public class ConnectionFactory {

   // Constructor
   private ConnectionFactory() {
      cat.debug("<ENTRY>");
      props = new Properties();
      try {
         // The resource name is relative, so getResourceAsStream looks for db.properties in the
         // same package folder as this class on the classpath.
         InputStream is = getClass().getResourceAsStream("db.properties");
         // A missing resource becomes an IOException so it takes the same warning path as a read
         // error; construction still succeeds with an empty property table, and later connection
         // attempts fail unless DRIVER is supplied through setProperty.
         if (is == null) { throw new IOException("db.properties not found"); }
         props.load(is);
         is.close();
      } catch (IOException ioe) {
         cat.warn("WARNING: Unable to read db connection properties: " + ioe.getMessage());
      }
   }

   /**
    * Get singlton instance
    */
   public static ConnectionFactory getInstance() {
      cat.debug("<ENTRY>");
      // The instance is created on the first call only; the constructor is what fills the static
      // props field, so later calls reuse that same table.
      if (me == null) {
         me = new ConnectionFactory();
      }
      return me;
   }

   /**
    * Set property. Use to set properties used in creating connections.
    * Note: uses props loaded from db.properties file.
    */
   public static void setProperty(String key, String value) {
      cat.debug("<ENTRY>");
      // Called for its side effect: until the singleton exists, the static props field is still
      // null.
      getInstance();
      // Values set here override those read from db.properties and apply to later calls of
      // getConnection().
      props.setProperty(key, value);
   }

   /**
    * Create JDBC connection using properties from db.properties file
    */
   public static Connection getConnection() throws DBException {
      cat.debug("<ENTRY>");
      Connection conn = null;
      try {
         getInstance();
         conn = getConnection(props);
      } catch (DBException dbe) {
         // DBExceptions pass through unchanged; any other exception is logged and wrapped, keeping
         // only its message.
         throw dbe;
      } catch (Exception e) {
         cat.error("ERROR: " + e.getMessage());
         throw new DBException("ERROR: " + e.getMessage());
      }
      if (conn == null) {
         cat.error("ERROR: Unable to create connection");
         throw new DBException("ERROR: Unable to create connection: ");
      }
      cat.debug("<EXIT>");
      return conn;
   }

   /**
    * Create JDBC connection using the property values passed in as parameters
    * instead of using values read from db.properties file
    */
   public static Connection getConnection(String driver,
                                          String database,
                                          String server,
                                          String port,
                                          String protocol,
                                          String user,
                                          String password) throws DBException {
      cat.debug("<ENTRY>");
      Connection conn = null;
      // This local table shadows the static props field, so the explicit values are used for this
      // call only.
      Properties props = new Properties(); // Given values, leaving those of db.properties as they are
      try {
         getInstance();
         // Properties is a Hashtable, so a null argument makes put throw NullPointerException,
         // which the catch below reports as a DBException.
         props.put("DRIVER", driver);
         props.put("DATABASE_NAME", database);
         props.put("SERVER_NAME", server);
         props.put("PORT", port);
         props.put("PROTOCOL", protocol);
         props.put("USER", user);
         props.put("PASSWORD", password);
         conn = getConnection(props);
      } catch (DBException dbe) {
         throw dbe;
      } catch (Exception e) { 
         cat.error("ERROR: " + e.getMessage());
         throw new DBException("ERROR: " + e.getMessage());
      }
      if (conn == null) {
         cat.error("ERROR: Unable to create connection");
         throw new DBException("ERROR: Unable to create connection: ");
      }
      cat.debug("<EXIT>");
      return conn;
   }

   /**
    * Get connection for the driver named in the given properties
    */
   protected static Connection getConnection(Properties props) throws DBException {
      cat.debug("<ENTRY>");
      Connection conn = null;

      try {

         // Dispatch is by exact driver class name; a missing DRIVER key gives null here, the
         // equals call then throws, and the general catch turns that into a DBException.
         String driver = props.getProperty("DRIVER");

         // Create mySQL or Sybase connection
         if (driver.equals("org.gjt.mm.mysql.Driver")) {
            conn = getMySQLConnection(props);
         } else if (driver.equals("com.sybase.jdbc2.jdbc.SybDriver")) {
            conn = getSybConnection(props);
         } else {
            cat.error("ERROR: Unsupported driver: " + driver);
            // This DBException is caught by the general Exception handler below, so it is logged
            // twice and rethrown with a second "ERROR: " prefix; the same happens to DBExceptions
            // from the two helper methods.
            throw new DBException("ERROR: Unsupported driver: " + driver);
         }

      } catch (SQLException sqle) {
         cat.error("ERROR: Getting connection: " + sqle.getMessage());
         throw new DBException("ERROR: Getting connection: " + sqle.getMessage());
      } catch (Exception e) {
         cat.error("ERROR: " + e.getMessage());
         e.printStackTrace();
         throw new DBException("ERROR: " + e.getMessage());
      }
      if (conn == null) {
         cat.error("ERROR: Unable to create connection");
         throw new DBException("ERROR: Unable to create connection: ");
      }
      cat.debug("<EXIT>");
      return conn;
   }

   /**
    * Create mySQL connection. 
    */
   private static Connection getMySQLConnection(Properties props) throws SQLException, DBException {

      cat.debug("<ENTRY>");

      try {

         // Loading and instantiating the driver class runs its static initialiser, which is how
         // classic JDBC drivers register themselves with DriverManager before the URL is resolved.
         Class.forName(props.getProperty("DRIVER")).newInstance();

      } catch (IllegalAccessException iae) {
         cat.error("ERROR: " + iae.getMessage());
         throw new DBException("ERROR: Getting db connection properties: " + iae.getMessage());
      } catch (ClassNotFoundException cnfe) {
         cat.error("ERROR: " + cnfe.getMessage());
         throw new DBException("ERROR: Getting db connection properties: " + cnfe.getMessage());
      } catch (InstantiationException ie) {
         cat.error("ERROR: " + ie.getMessage());
         throw new DBException("ERROR: Getting db connection properties: " + ie.getMessage());
      }

      // Create connection string
      String connectionString = "jdbc:";
      connectionString += props.getProperty("PROTOCOL");
      connectionString += "://";
      connectionString += props.getProperty("SERVER_NAME");
      connectionString += ":";
      connectionString += props.getProperty("PORT");
      connectionString += "/";
      connectionString += props.getProperty("DATABASE_NAME");
      connectionString += "?";
      connectionString += "user=";
      connectionString += props.getProperty("USER");
      connectionString += "&";
      connectionString += "password=";
      // Remember where the password begins so it can be masked in the log
      int passwordStart = connectionString.length();
      connectionString += props.getProperty("PASSWORD");
      // The logged string is cut at passwordStart, so it ends with password=**** and the real
      // password does not appear in the log line.
      cat.info("Connection string: " + connectionString.substring(0, passwordStart) + "****");
      Connection conn = DriverManager.getConnection(connectionString);

      cat.debug("<EXIT>");
      return conn;
   }

   /**
    * Builds a Sybase URL of the form jdbc:sybase:PROTOCOL:SERVER_NAME:PORT, for example
    * jdbc:sybase:Tds:dbhost:5000; DATABASE_NAME is not part of it.
    */
   private static Connection getSybConnection(Properties props) throws SQLException, DBException {

      cat.debug("<ENTRY>");

      try {

         Class.forName(props.getProperty("DRIVER")).newInstance();

      } catch (IllegalAccessException iae) {
         cat.error("ERROR: " + iae.getMessage());
         throw new DBException("ERROR: Getting db connection properties: " + iae.getMessage());
      } catch (ClassNotFoundException cnfe) {
         cat.error("ERROR: " + cnfe.getMessage());
         throw new DBException("ERROR: Getting db connection properties: " + cnfe.getMessage());
      } catch (InstantiationException ie) {
         cat.error("ERROR: " + ie.getMessage());
         throw new DBException("ERROR: Getting db connection properties: " + ie.getMessage());
      }

      // Create connection string
      String connectionString = "jdbc:sybase:";
      connectionString += props.getProperty("PROTOCOL");
      connectionString += ":";
      connectionString += props.getProperty("SERVER_NAME");
      connectionString += ":";
      connectionString += props.getProperty("PORT");
      Properties jcprops = new Properties();
      // User and password go in a separate Properties object rather than the URL, so the whole URL
      // can be logged; a null USER or PASSWORD makes put throw, which the caller turns into a
      // DBException.
      jcprops.put("user", props.getProperty("USER"));
      jcprops.put("password", props.getProperty("PASSWORD"));
      cat.info("Connection string: " + connectionString);
      Connection conn = DriverManager.getConnection(connectionString, jcprops);

      cat.debug("<EXIT>");
      return conn;
   }

   // Log4J category used to log messages
   protected static Category cat = Category.getInstance("org.renralin.db");

   /**
    * The single instance, set by getInstance and never reset.
    */
   private static ConnectionFactory me;
   /**
    * Shared by getConnection() and setProperty; it is replaced only when the constructor runs.
    */
   private static Properties props; // To hold connection properties (from db.properties)

   // CVS
   public static final String about = "$Revision: 1.3 $";
}
