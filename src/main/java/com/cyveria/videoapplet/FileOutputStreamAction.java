/*
 * A privileged action that opens a FileOutputStream on the given path, creating or truncating the
 * file; failure raises FileNotFoundException for doPrivileged to wrap.
 */
package com.cyveria.videoapplet;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.PrivilegedExceptionAction;

class FileOutputStreamAction implements PrivilegedExceptionAction {

	final String path;

	final FileDataLine owner;



	FileOutputStreamAction(FileDataLine owner, String path) {

		this.owner = owner;

		this.path = path;

	}



	public Object run() throws FileNotFoundException {

		return new FileOutputStream(path);

	}

}
