/*
 * Ant task that collects nested filesets and, when run, hands each included file in turn to one
 * DataLoader, turning I/O and SQL errors into build failures.
 */
package org.renralin.db.ant;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.renralin.db.DataLoader;
import org.renralin.util.Log;

/**
 * Loads data using the DataLoader class
 */
public class DataLoaderTask extends Task {
	public static final String about = "$Id$";

	/**
	 * Add a <fileset> nested element.
	 */
	public void addFileset(FileSet set) {
		filesets.addElement(set);
	}

	public void execute() throws BuildException {
		Log.write("METHOD_ENTRY", Log.METHOD_ENTRY);
		// One loader is reused for every file; setFile retargets it before each execute.
		DataLoader dl = new DataLoader();
		for (int i = 0; i < filesets.size(); i++) {
			FileSet fs = (FileSet) filesets.elementAt(i);
			DirectoryScanner ds = fs.getDirectoryScanner(project);
			File dir = fs.getDir(project);
			String[] srcFiles = ds.getIncludedFiles();
			for (int j = 0; j < srcFiles.length; j++) {
				// Included names are relative to the fileset's base directory, so they are joined
				// to it.
				dl.setFile(new File(dir, srcFiles[j]));
				try {
					dl.execute();
				} catch (IOException ioe) {
					// The first failing file stops the build; later files are not loaded and only
					// the message is passed on.
					throw new BuildException(ioe.getMessage());
				} catch (SQLException sqle) {
					throw new BuildException(sqle.getMessage());
				}
			}
		}
	}

	protected Vector filesets = new Vector();
}
