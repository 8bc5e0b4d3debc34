/*
 * Reads the platform's file separator as the result of a privileged action.
 */
package com.cyveria.videoapplet;

import java.security.PrivilegedExceptionAction;

final class FileSeparatorAction implements PrivilegedExceptionAction {

	/**
	 * Returns a String typed as Object, so callers must cast it.
	 */
	public Object run() {
		return System.getProperty("file.separator");
	}
}
