package org.renralin.db.test;

import java.sql.Connection;

import junit.framework.TestCase;

import org.renralin.db.ConnectionFactory;
import org.renralin.db.DBException;
import org.renralin.db.DBUtils;
import org.renralin.db.DatabaseProxy;

public class ConnectionFactoryTest extends TestCase {

    /**
     * ConnectionFactory keeps the last given values: put back those of db.properties.
     */
    private static void useMySQL() throws Exception {
        ConnectionFactory.getConnection("org.gjt.mm.mysql.Driver", "backend", "localhost", "3306",
                                        "mysql", "backend", "backend").close();
    }

    public void testSettings() throws Exception {
        ConnectionFactory.getConnection().close();
        ConnectionFactory.setProperty("PASSWORD", "wrong");
        try {
            ConnectionFactory.getConnection();
            fail("connected with a wrong password");
        } catch (DBException expected) {
        } finally {
            ConnectionFactory.setProperty("PASSWORD", "backend");
        }
    }

    public void testGivenValues() throws Exception {
        useMySQL();
        try {
            ConnectionFactory.getConnection("org.postgresql.Driver", "backend", "localhost", "5432",
                                            "postgresql", "backend", "backend");
            fail("an unsupported driver connected");
        } catch (DBException expected) {
            assertTrue(expected.getMessage().indexOf("Unsupported driver") != -1);
        } finally {
            useMySQL();
        }
    }

    /**
     * Through the stand-in of stubs/, which runs procedure GetNextId as a Sybase server does.
     */
    public void testSybase() throws Exception {
        try {
            Connection conn = ConnectionFactory.getConnection("com.sybase.jdbc2.jdbc.SybDriver", "backend",
                                                              "localhost", "3306", "Tds", "backend", "backend");
            assertEquals(1, DatabaseProxy.executeQuery(conn, "SELECT 1").size());
            conn.close();
            String name = getName() + System.currentTimeMillis();
            assertEquals(1, DBUtils.getNextId(name, true));
            assertEquals(2, DBUtils.getNextId(name, true));
        } finally {
            useMySQL();
        }
    }
}
