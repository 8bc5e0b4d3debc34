/*
 * A privileged action that opens a FileInputStream on the given path; a missing file raises
 * FileNotFoundException, which doPrivileged wraps.
 */
package com.cyveria.videoapplet;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.PrivilegedExceptionAction;

class FileInputStreamAction implements PrivilegedExceptionAction {



	final String path;

	final FileDataLine owner;



	FileInputStreamAction(FileDataLine owner, String path) {

		this.owner = owner;

		this.path = path;

	}



	public Object run() throws FileNotFoundException {

		return new FileInputStream(path);

	}

}
