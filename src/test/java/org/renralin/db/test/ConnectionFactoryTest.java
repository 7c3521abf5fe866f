package org.renralin.db.test;

import junit.framework.TestCase;

import org.renralin.db.ConnectionFactory;
import org.renralin.db.DBException;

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
}
