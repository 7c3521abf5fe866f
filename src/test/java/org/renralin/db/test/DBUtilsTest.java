/*
 * Checks DBUtils' id counter, its building of WHERE clauses from column and value pairs, and its
 * conversion of a Hashtable to a list of its values.
 */
package org.renralin.db.test;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import junit.framework.TestCase;

import org.renralin.db.DBFilter;
import org.renralin.db.DBUtils;

public class DBUtilsTest extends TestCase {

    public void testNextIdFromTable() throws Exception {
        // The timestamp makes the counter name new, so the first id is 1 whatever earlier runs
        // left.
        String name = getName() + System.currentTimeMillis();
        assertEquals(1, DBUtils.getNextId(name, false));
        assertEquals(2, DBUtils.getNextId(name, false));
    }

    public void testFilters() {
        String sql = DBUtils.addFilter("SELECT * FROM Task", "taskId", "12");
        // The first filter opens WHERE on a new line, and a numeric value stays unquoted.
        assertEquals("SELECT * FROM Task\nWHERE taskId=12", sql);
        // Later filters add AND, and a quote inside a text value is doubled.
        assertEquals(sql + "\nAND taskName='it''s'", DBUtils.addFilter(sql, "taskName", "it's"));
        assertEquals(sql + "\nAND taskName=''", DBUtils.addFilter(sql, "taskName", ""));
        List filters = new ArrayList();
        // GREATER_THAN_MATCH gives >= and LESS_THAN_MATCH gives <=.
        filters.add(new DBFilter("dueDate", "2001-12-03", DBFilter.GREATER_THAN_MATCH));
        filters.add(new DBFilter("taskId", "5", DBFilter.LESS_THAN_MATCH));
        filters.add(new DBFilter("taskName", ""));
        String filtered = "SELECT * FROM Task\nWHERE dueDate>='2001-12-03'\nAND taskId<=5\nAND taskName=''";
        assertEquals(filtered, DBUtils.addFilters("SELECT * FROM Task", filters));
        // The same filters again, as for a count query and then a data query
        assertEquals(filtered, DBUtils.addFilters("SELECT * FROM Task", filters));
    }

    public void testConvertHashtable() {
        Hashtable attributes = new Hashtable();
        attributes.put("taskName", "a task");
        // Only the values go into the list; the keys are dropped.
        assertEquals("[a task]", DBUtils.convertHashtableToArrayList(attributes).toString());
    }
}
