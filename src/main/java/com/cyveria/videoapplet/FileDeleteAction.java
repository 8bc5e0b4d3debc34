/*
 * A privileged action that closes the owning data line's open streams, then deletes the file at
 * the given path and returns whether the deletion succeeded.
 */
package com.cyveria.videoapplet;

import java.io.File;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;

class FileDeleteAction implements PrivilegedExceptionAction {



	final String path;

	final FileDataLine owner;



	FileDeleteAction(FileDataLine owner, String path) {

		this.owner = owner;

		this.path = path;

	}



	public Object run() {

		try {

			// Streams are closed first because an open stream can block deletion on some
			// platforms.
			if (owner.input != null)

				owner.input.close();

			if (owner.output != null)

				owner.output.close();

			File dataFile = new File(path);

			int i = 0;

			boolean deleted = dataFile.delete();

			return new Boolean(deleted);

		} catch (IOException e) {

			CyveriaVideoApplet.SystemOutPrintlnWithTime("Delete file IO error");

		}

		// Reached only when closing a stream throws, and then reports true without deleting.
		return new Boolean(true);



	}
}
