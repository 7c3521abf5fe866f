/*
 * JUnit 3 test that gives each test a fresh connection from ConnectionFactory in setUp, closes it
 * in tearDown, and checks that DatabaseProxy.executeQuery returns a non-null list for a query on
 * the Task table.
 */
package org.renralin.db.test;

import java.sql.Connection;
import java.util.List;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.renralin.db.ConnectionFactory;
import org.renralin.db.DatabaseProxy;

public class DatabaseProxyTest extends TestCase {

    private Connection conn;

    public DatabaseProxyTest(String theName) {
        super(theName);
    }

    protected void setUp() throws Exception {
        try {
            conn = ConnectionFactory.getConnection();
            Assert.assertNotNull(conn);
        } catch (Exception e) {
            Assert.fail(e.getMessage());
        }
    }

    protected void tearDown() throws Exception {
        try {
            conn.close();
            // Dropped after closing; setUp assigns a new one before the next test.
            conn = null;
        } catch (Exception e) {
            Assert.fail(e.getMessage());
        }
    }

    /**
     * The name lacks a test prefix, so it runs only because suite() registers it by name.
     */
    public void executeQuery() {
        try {
            List results = DatabaseProxy.executeQuery(conn, "SELECT * FROM Task");
            Assert.assertNotNull(results);
        } catch (Exception e) {
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }
    }

    public static Test suite() {
        TestSuite suite = new TestSuite();
        suite.addTest(new DatabaseProxyTest("executeQuery"));
        return suite;
    }
}
