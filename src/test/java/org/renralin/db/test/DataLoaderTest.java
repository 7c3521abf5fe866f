package org.renralin.db.test;

import java.io.File;

import junit.framework.TestCase;

import org.renralin.db.DataLoader;

public class DataLoaderTest extends TestCase {

    public void testMain() throws Exception {
        String name = getName() + System.currentTimeMillis();
        File file = Fixture.writeTasks(Fixture.tempDir(), name, 3);
        DataLoader.main(new String[] { file.getPath() });
        assertEquals(3, Fixture.countTasks(name));
    }
}
