package org.renralin.db.test;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.renralin.db.ConnectionFactory;
import org.renralin.db.DBException;
import org.renralin.db.DatabaseProxy;

public class ProxyTest extends TestCase {

    private Connection conn;

    protected void setUp() throws Exception {
        conn = ConnectionFactory.getConnection();
    }

    protected void tearDown() throws Exception {
        conn.close();
    }

    public void testQuery() throws Exception {
        List rows = DatabaseProxy.executeQuery(conn, "SELECT ' text ' AS b, 1 AS a, NULL AS c");
        assertEquals(1, rows.size());
        assertEquals("{a=1, b=text}", rows.get(0).toString());
        try {
            DatabaseProxy.executeQuery(conn, "SELECT 1", 2);
            fail("return type 2 was accepted");
        } catch (DBException expected) {
        }
    }

    public void testUpdate() throws Exception {
        String name = getName() + System.currentTimeMillis();
        assertEquals(1, DatabaseProxy.executeUpdate(conn, "INSERT INTO Task (taskName) VALUES ('" + name + "')"));
        String sql = "UPDATE Task SET dueDate=?, taskId=? WHERE taskName=?";
        List parms = new ArrayList();
        parms.add(null);
        parms.add(new Long(7));
        parms.add(name);
        assertEquals(1, DatabaseProxy.executeUpdate(conn, sql, parms));
        Map row = (Map) DatabaseProxy.executeQuery(conn, "SELECT * FROM Task WHERE taskName='" + name + "'").get(0);
        assertEquals("{taskId=7, taskName=" + name + "}", row.toString());
        parms.set(1, new Integer(7));
        try {
            DatabaseProxy.executeUpdate(conn, sql, parms);
            fail("an Integer parameter was accepted");
        } catch (DBException expected) {
        }
    }
}
