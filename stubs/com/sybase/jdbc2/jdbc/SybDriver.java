/*
 * Stand-in for Sybase's jConnect driver, which no registry serves; compiled for the tests only, as no
 * Sybase server runs here. It accepts jdbc:sybase:Tds:HOST:PORT and hands the connection on to
 * Connector/J at HOST:PORT, in the database named like the login (a Sybase login brings its default
 * database). It runs {?=call sp(?,...)} as a Sybase server does: as the procedure sp, whose rows come
 * back, the first placeholder being the return status, which must be registered as an OUT parameter
 * before the call runs; a parameter set at index n binds to the procedure's index n-1. All else
 * passes through to the real connection.
 */
package com.sybase.jdbc2.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class SybDriver implements Driver {

   static {
      try {
         DriverManager.registerDriver(new SybDriver());
      } catch (SQLException e) {
         throw new ExceptionInInitializerError(e);
      }
   }

   public boolean acceptsURL(String url) {
      return url.matches("jdbc:sybase:Tds:[^:]+:\\d+");
   }

   public Connection connect(String url, Properties info) throws SQLException {
      if (!acceptsURL(url)) {
         return null;
      }
      String[] parts = url.split(":");
      Connection conn = DriverManager.getConnection("jdbc:mysql://" + parts[3] + ":" + parts[4] + "/"
                                                    + info.getProperty("user"), info);
      return (Connection) wrap(Connection.class, conn, false);
   }

   /**
    * A proxy of target. On a connection, prepareCall("{?=call ...") prepares "{call ..." and gives
    * it wrapped with shift: then registering index 1 registers the return status, executing
    * fails until it is, and a parameter set at index n is set at n-1.
    */
   private static Object wrap(Class type, final Object target, final boolean shift) {
      return Proxy.newProxyInstance(SybDriver.class.getClassLoader(), new Class[] { type },
                                    new InvocationHandler() {
         boolean statusRegistered;

         public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (shift && method.getName().equals("registerOutParameter")
                && ((Integer) args[0]).intValue() == 1) {
               statusRegistered = true;
               return null;
            }
            if (shift && method.getName().startsWith("execute") && !statusRegistered) {
               throw new SQLException("Return status parameter 1 not registered");
            }
            if (shift && method.getDeclaringClass() == PreparedStatement.class
                && method.getName().startsWith("set")) {
               args[0] = new Integer(((Integer) args[0]).intValue() - 1);
            }
            boolean call = method.getName().equals("prepareCall")
                           && ((String) args[0]).startsWith("{?=call ");
            if (call) {
               args[0] = "{call " + ((String) args[0]).substring(8);
            }
            try {
               Object result = method.invoke(target, args);
               return call ? wrap(CallableStatement.class, result, true) : result;
            } catch (InvocationTargetException e) {
               throw e.getTargetException();
            }
         }
      });
   }

   public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
      return new DriverPropertyInfo[0];
   }

   public int getMajorVersion() { return 1; }
   public int getMinorVersion() { return 0; }
   public boolean jdbcCompliant() { return false; }

   public Logger getParentLogger() throws SQLFeatureNotSupportedException {
      throw new SQLFeatureNotSupportedException();
   }
}
