package com.cyveria.videoapplet;

import java.security.PrivilegedExceptionAction;

final class FileSeparatorAction implements PrivilegedExceptionAction {

	public Object run() {
		return System.getProperty("file.separator");
	}
}
