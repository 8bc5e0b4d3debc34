/*
 * A privileged action that turns a path into a canonical File and rejects it with an IOException
 * unless it lies inside the applet's data folder.
 */
package com.cyveria.videoapplet;

import java.io.File;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;

class FileFactoryAction implements PrivilegedExceptionAction {

	final String path;

	final CyveriaVideoApplet applet;



	FileFactoryAction(CyveriaVideoApplet applet, String path) {

		this.applet = applet;

		this.path = path;

	}



	// the page's file calls reach only the applet's data folder
	public Object run() throws IOException {

		File folder = new File(AppPaths.getDataFolder()).getCanonicalFile();

		File file = new File(path).getCanonicalFile();

		// Both sides are canonical, so ".." and links are resolved first, and the trailing
		// separator rejects the folder itself and a sibling such as data2 for folder data.
		if (!file.getPath().startsWith(folder.getPath() + File.separator)) {

			throw new IOException(path + " is outside the data folder " + folder);

		}

		return file;

	}

}
