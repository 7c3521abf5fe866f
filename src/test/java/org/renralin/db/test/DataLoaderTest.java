/*
 * Loads generated Task data files with DataLoader, once through main and once through the Ant
 * build file load.xml, and counts the rows that reach the database. A fresh name per run makes
 * each count cover its own rows only.
 */
package org.renralin.db.test;

import java.io.File;

import junit.framework.TestCase;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

import org.renralin.db.DataLoader;

public class DataLoaderTest extends TestCase {

    public void testMain() throws Exception {
        String name = getName() + System.currentTimeMillis();
        File file = Fixture.writeTasks(Fixture.tempDir(), name, 3);
        DataLoader.main(new String[] { file.getPath() });
        assertEquals(3, Fixture.countTasks(name));
    }

    /**
     * The README's build file, over a fileset whose dir is not the working dir.
     */
    public void testAntTask() throws Exception {
        String name = getName() + System.currentTimeMillis();
        File dir = new File(Fixture.tempDir(), name);
        Fixture.writeTasks(dir, name, 2);
        Project project = new Project();
        // A user property set before the build file is read cannot be overridden by load.xml's own
        // property values.
        project.setUserProperty("data.dir", dir.getPath());
        project.init();
        ProjectHelper.configureProject(project, new File("src/test/resources/load.xml"));
        project.executeTarget("load");
        assertEquals(2, Fixture.countTasks(name));
    }
}
