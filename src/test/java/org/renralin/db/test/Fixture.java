package org.renralin.db.test;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.renralin.db.DatabaseProxy;
import org.renralin.db.GenericDBProxy;

/**
 * What the tests share: data files of Task rows, and counting those rows on the test DB.
 */
public class Fixture {

    /**
     * Writes name.dat into dir: a data file of the given number of Task rows named name.
     */
    public static File writeTasks(File dir, String name, int rows) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name + ".dat");
        PrintWriter out = new PrintWriter(new FileWriter(file));
        out.println("#TABLE Task");
        out.println("#NAMES taskId,taskName,dueDate");
        out.println("#DATATYPES INTEGER,VARCHAR(50),DATE");
        out.println();
        for (int i = 1; i <= rows; i++) {
            out.println(i + "," + name + ",2001-12-03");
        }
        out.close();
        return file;
    }

    public static int countTasks(String name) throws Exception {
        return count("SELECT COUNT(*) FROM Task WHERE taskName='" + name + "'");
    }

    /**
     * The first value of the first row of sql's result, as a number.
     */
    public static int count(String sql) throws Exception {
        List rows = (List) GenericDBProxy.executeQuery(sql, DatabaseProxy.LIST);
        return Integer.parseInt(String.valueOf(((Map) rows.get(0)).values().iterator().next()));
    }

    public static File tempDir() {
        return new File(System.getProperty("java.io.tmpdir"), "backend-test");
    }
}
