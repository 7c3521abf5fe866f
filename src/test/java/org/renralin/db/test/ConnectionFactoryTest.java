/*
 * Checks ConnectionFactory's two ways of connecting: the no-argument getConnection, whose settings
 * setProperty changes for later calls, and the seven-argument getConnection, whose values serve
 * that call alone. Those settings are static state shared by every test, so each test that changes
 * one puts it back in a finally block, or later tests would connect with a wrong password or
 * driver. testNoSettingsFile loads a second copy of the class in its own class loader. testSybase
 * runs calls through the SybDriver class, which hands them to the MySQL server on port 3306.
 */
package org.renralin.db.test;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.util.Collections;

import junit.framework.TestCase;

import org.apache.log4j.Category;
import org.renralin.db.ConnectionFactory;
import org.renralin.db.DBException;
import org.renralin.db.DBUtils;
import org.renralin.db.DatabaseProxy;

public class ConnectionFactoryTest extends TestCase {

    public void testSettings() throws Exception {
        // The defaults must connect first, so the failure below comes from the changed password
        // alone.
        ConnectionFactory.getConnection().close();
        ConnectionFactory.setProperty("PASSWORD", "wrong");
        try {
            ConnectionFactory.getConnection();
            fail("connected with a wrong password");
        } catch (DBException expected) {
        } finally {
            // Restores the password the other tests connect with, also when the assertion fails.
            ConnectionFactory.setProperty("PASSWORD", "backend");
        }
    }

    /**
     * Given values are used for that connection alone, the port among them.
     */
    public void testGivenValues() throws Exception {
        ConnectionFactory.getConnection("org.gjt.mm.mysql.Driver", "backend", "localhost", "3306",
                                        "mysql", "backend", "backend").close();
        try {
            // No server listens on port 1, so this fails only if the given port is used in place
            // of the default.
            ConnectionFactory.getConnection("org.gjt.mm.mysql.Driver", "backend", "localhost", "1",
                                            "mysql", "backend", "backend");
            fail("connected on a port where no server listens");
        } catch (DBException expected) {
        }
        try {
            ConnectionFactory.getConnection("org.postgresql.Driver", "backend", "localhost", "5432",
                                            "postgresql", "backend", "backend");
            fail("an unsupported driver connected");
        } catch (DBException expected) {
            // The message is checked so that a plain connection error cannot pass for the
            // factory's rejection of the driver.
            assertTrue(expected.getMessage().indexOf("Unsupported driver") != -1);
        }
        // Given values must not stick: the defaults still connect afterwards.
        ConnectionFactory.getConnection().close();
    }

    /**
     * Without db.properties on the classpath, given values still connect.
     */
    public void testNoSettingsFile() throws Exception {
        // The loader sees only the locations holding ConnectionFactory, log4j and the MySQL
        // driver, and its parent is the system loader's parent, so the test classpath is out of
        // its reach.
        URL[] classpath = { ConnectionFactory.class.getProtectionDomain().getCodeSource().getLocation(),
                            Category.class.getProtectionDomain().getCodeSource().getLocation(),
                            com.mysql.jdbc.Driver.class.getProtectionDomain().getCodeSource().getLocation() };
        ClassLoader loader = new URLClassLoader(classpath, ClassLoader.getSystemClassLoader().getParent()) {
            public URL getResource(String name) {
                // db.properties may lie beside ConnectionFactory's classes, so this lookup returns
                // null to make the file look absent.
                return name.endsWith("/db.properties") ? null : super.getResource(name);
            }
        };
        // Reflection is needed because the copy in the new loader is a different class from the
        // imported one; nCopies builds the seven String parameter types.
        Method getConnection = loader.loadClass(ConnectionFactory.class.getName())
            .getMethod("getConnection", (Class[]) Collections.nCopies(7, String.class).toArray(new Class[7]));
        Object[] values = { "org.gjt.mm.mysql.Driver", "backend", "localhost", "3306", "mysql", "backend", "backend" };
        ((Connection) getConnection.invoke(null, values)).close();
    }

    /**
     * Through the stand-in of stubs/, which runs procedure GetNextId as a Sybase server does.
     */
    public void testSybase() throws Exception {
        // SybDriver takes this connection and opens it on the MySQL server at this port, in the
        // database named like the login.
        Connection conn = ConnectionFactory.getConnection("com.sybase.jdbc2.jdbc.SybDriver", "backend",
                                                          "localhost", "3306", "Tds", "backend", "backend");
        assertEquals(1, DatabaseProxy.executeQuery(conn, "SELECT 1").size());
        conn.close();
        // The defaults are switched so that getNextId, which is given no connection, goes through
        // SybDriver.
        ConnectionFactory.setProperty("DRIVER", "com.sybase.jdbc2.jdbc.SybDriver");
        ConnectionFactory.setProperty("PROTOCOL", "Tds");
        try {
            // A new name per run makes the counter start at 1.
            String name = getName() + System.currentTimeMillis();
            assertEquals(1, DBUtils.getNextId(name, true));
            assertEquals(2, DBUtils.getNextId(name, true));
        } finally {
            // Puts back the driver and protocol the other tests expect.
            ConnectionFactory.setProperty("DRIVER", "org.gjt.mm.mysql.Driver");
            ConnectionFactory.setProperty("PROTOCOL", "mysql");
        }
    }
}
