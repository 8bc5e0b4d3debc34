/*
 * Privileged action whose run builds a File from the stored path, so that File can be created
 * inside doPrivileged.
 */
package com.cyveria.videoapplet;

import java.io.File;
import java.security.PrivilegedExceptionAction;

	class PrivilegedFileAction implements PrivilegedExceptionAction {
		final String path;
		final CyveriaVideoApplet applet;
		PrivilegedFileAction(CyveriaVideoApplet applet, String path) {
			this.applet = applet;
			this.path = path;
		}
		
		public Object run() {
			return new File(path);
		}
	}
