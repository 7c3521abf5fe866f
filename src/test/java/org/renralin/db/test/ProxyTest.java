/*
 * Checks DatabaseProxy, which runs SQL and procedures on a connection the caller passes in, and
 * GenericDBProxy, which is given no connection. The DatabaseProxy calls share the connection setUp
 * opens for each test, and tearDown closes it afterwards.
 */
package org.renralin.db.test;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.renralin.db.ConnectionFactory;
import org.renralin.db.DBException;
import org.renralin.db.DatabaseProxy;
import org.renralin.db.GenericDBProxy;

public class ProxyTest extends TestCase {

    private Connection conn;

    protected void setUp() throws Exception {
        conn = ConnectionFactory.getConnection();
    }

    protected void tearDown() throws Exception {
        conn.close();
    }

    public void testQuery() throws Exception {
        // In list form the keys come out sorted, the NULL column c is left out, and ' text ' is
        // trimmed to text.
        List rows = DatabaseProxy.executeQuery(conn, "SELECT ' text ' AS b, 1 AS a, NULL AS c");
        assertEquals(1, rows.size());
        assertEquals("{a=1, b=text}", rows.get(0).toString());
        try {
            // 2 must not be taken as a return type.
            DatabaseProxy.executeQuery(conn, "SELECT 1", 2);
            fail("return type 2 was accepted");
        } catch (DBException expected) {
        }
        ResultSet rs = (ResultSet) DatabaseProxy.executeQuery(conn, "SELECT 1", DatabaseProxy.SQL_RESULT_SET);
        assertTrue(rs.next());
        // With SQL_RESULT_SET the open ResultSet comes back, so the caller closes the connection
        // GenericDBProxy took, reaching it through the statement.
        rs = (ResultSet) GenericDBProxy.executeQuery("SELECT 1", DatabaseProxy.SQL_RESULT_SET);
        assertTrue(rs.next());
        rs.getStatement().getConnection().close();
    }

    public void testUpdate() throws Exception {
        String name = getName() + System.currentTimeMillis();
        assertEquals(1, DatabaseProxy.executeUpdate(conn, "INSERT INTO Task (taskName) VALUES ('" + name + "')"));
        String sql = "UPDATE Task SET dueDate=?, taskId=? WHERE taskName=?";
        List parms = new ArrayList();
        // The null sets dueDate to NULL, so the row below prints without dueDate.
        parms.add(null);
        parms.add(new Long(7));
        parms.add(name);
        assertEquals(1, DatabaseProxy.executeUpdate(conn, sql, parms));
        Map row = (Map) DatabaseProxy.executeQuery(conn, "SELECT * FROM Task WHERE taskName='" + name + "'").get(0);
        assertEquals("{taskId=7, taskName=" + name + "}", row.toString());
        // The same value as an Integer must now be rejected.
        parms.set(1, new Integer(7));
        try {
            DatabaseProxy.executeUpdate(conn, sql, parms);
            fail("an Integer parameter was accepted");
        } catch (DBException expected) {
        }
    }

    public void testProcedures() throws Exception {
        assertEquals(1, DatabaseProxy.executeDmlProcedure(conn, "AddTask", null));
        // Counted after AddTask on another connection, so TaskCount on conn must report the same
        // total.
        int tasks = Fixture.count("SELECT COUNT(*) FROM Task");
        ResultSet rs = (ResultSet) DatabaseProxy.executeQueryProcedure(conn, "TaskCount", null,
                                                                       DatabaseProxy.SQL_RESULT_SET);
        assertTrue(rs.next());
        assertEquals(tasks, rs.getInt(1));
    }

    /**
     * Each call takes a connection of its own and gives it back, also when it fails.
     */
    public void testStandalone() throws Exception {
        // The server's count of open connections, read before and after the calls.
        String threads = "SHOW STATUS LIKE 'Threads_connected'";
        int connected = Fixture.count(threads);
        for (int i = 0; i < 10; i++) {
            assertEquals(1, GenericDBProxy.executeDmlProcedure("AddTask", null));
            assertEquals(1, GenericDBProxy.executeUpdate("INSERT INTO Task (taskId) VALUES (" + i + ")"));
            GenericDBProxy.executeQueryProcedure("TaskCount", null, DatabaseProxy.LIST);
            // Each of the four call kinds is made to fail once per round and must throw
            // DBException.
            for (int call = 0; call < 4; call++) {
                try {
                    switch (call) {
                    case 0: GenericDBProxy.executeDmlProcedure("NoProcedure", null); break;
                    case 1: GenericDBProxy.executeUpdate("DELETE FROM NoTable"); break;
                    case 2: GenericDBProxy.executeQueryProcedure("NoProcedure", null, DatabaseProxy.LIST); break;
                    default: GenericDBProxy.executeQuery("SELECT * FROM NoTable", DatabaseProxy.LIST);
                    }
                    fail("call " + call + " passed");
                } catch (DBException expected) {
                }
            }
        }
        // Thirty good and forty failing calls ran; if each leaked its connection, the count would
        // grow far past the margin of 5.
        assertTrue(Fixture.count(threads) < connected + 5);
    }
}
