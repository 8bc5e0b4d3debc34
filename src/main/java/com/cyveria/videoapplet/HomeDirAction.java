/*
 * A privileged action that returns the app's data directory, which the owning data line uses to
 * build its file paths.
 */
package com.cyveria.videoapplet;

import java.security.PrivilegedExceptionAction;

class HomeDirAction implements PrivilegedExceptionAction {
	final FileDataLine owner;

	HomeDirAction(FileDataLine owner) {
		this.owner = owner;
	}

	public Object run() {
		return AppPaths.getDataDirectory();
	}
}
