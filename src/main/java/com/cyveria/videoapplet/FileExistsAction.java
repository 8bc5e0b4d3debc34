/*
 * Checks inside a privileged action whether a file exists. run always returns null, so the answer
 * is read afterwards through isFileExists, which stays false until run has executed.
 */
package com.cyveria.videoapplet;

import java.io.File;
import java.security.PrivilegedAction;

class FileExistsAction
    implements PrivilegedAction {

	private File file;
	private boolean fileExists = false;

	public FileExistsAction(File file) {
		this.file = file;
	}

	public Object run() {
		fileExists = file.exists();
		return null;
	}

	public boolean isFileExists() {
		return fileExists;
	}
}
