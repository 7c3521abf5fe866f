/*
 * Checks DataSourceProxy, which runs SQL and procedures on a data source looked up by name, and
 * DataLoader when it is given a data source name. The static block binds a MysqlDataSource in an
 * in-memory naming context before any test runs. The tests pass only jdbc/backend, so they expect
 * the proxy to look that name up under java:/comp/env.
 */
package org.renralin.db.test;

import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import junit.framework.TestCase;

import org.renralin.db.ConnectionFactory;
import org.renralin.db.DBException;
import org.renralin.db.DataLoader;
import org.renralin.db.DataSourceProxy;

import com.mysql.jdbc.jdbc2.optional.MysqlDataSource;

public class DataSourceProxyTest extends TestCase {

    private static final String NAME = "jdbc/backend";

    // Binds the test DB as java:/comp/env/jdbc/backend, as a servlet container does.
    static {
        // These properties must be set before the first InitialContext is created, since that is
        // when the context factory is chosen.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.naming.java.javaURLContextFactory");
        System.setProperty(Context.URL_PKG_PREFIXES, "org.apache.naming");
        MysqlDataSource ds = new MysqlDataSource();
        ds.setURL("jdbc:mysql://localhost:3306/backend");
        ds.setUser("backend");
        ds.setPassword("backend");
        try {
            // Each level of the path is created as a subcontext before the data source is bound at
            // its end.
            new InitialContext().createSubcontext("java:").createSubcontext("comp").createSubcontext("env")
                .createSubcontext("jdbc").bind("backend", ds);
        } catch (NamingException e) {
            // A naming failure stops the class from loading, so its tests error rather than run
            // without a data source.
            throw new ExceptionInInitializerError(e);
        }
    }

    public void testProxy() throws Exception {
        String name = getName() + System.currentTimeMillis();
        assertEquals(1, DataSourceProxy.executeUpdate(NAME, "INSERT INTO Task (taskName) VALUES ('" + name + "')"));
        List parms = new ArrayList();
        // A Long, since ProxyTest shows that Integer parameters are rejected.
        parms.add(new Long(5));
        parms.add(name);
        assertEquals(1, DataSourceProxy.executeUpdate(NAME, "UPDATE Task SET taskId=? WHERE taskName=?", parms));
        // A query returns a list with one map per row, from column name to value.
        assertEquals("[{taskId=5}]",
                     DataSourceProxy.executeQuery(NAME, "SELECT taskId FROM Task WHERE taskName='" + name + "'").toString());
        assertEquals(1, DataSourceProxy.executeDmlProcedure(NAME, "AddTask", null));
        assertEquals(1, DataSourceProxy.executeQueryProcedure(NAME, "TaskCount", null).size());
        try {
            // An unbound name must come out as DBException.
            DataSourceProxy.executeQuery("nope", "SELECT 1");
            fail("an unbound name was found");
        } catch (DBException expected) {
        }
    }

    public void testDataLoader() throws Exception {
        String name = getName() + System.currentTimeMillis();
        DataLoader loader = new DataLoader(Fixture.writeTasks(Fixture.tempDir(), name, 2).getPath());
        loader.setDataSourceName(NAME);
        // Only the data source reaches the DB while ConnectionFactory's password is wrong.
        ConnectionFactory.setProperty("PASSWORD", "wrong");
        try {
            loader.execute();
        } finally {
            ConnectionFactory.setProperty("PASSWORD", "backend");
        }
        // writeTasks wrote two rows, and both must have arrived.
        assertEquals(2, Fixture.countTasks(name));
    }
}
