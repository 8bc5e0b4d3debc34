package com.cyveria.videoapplet;

import java.security.PrivilegedExceptionAction;

final class TempDirPropertyReader3 implements PrivilegedExceptionAction {

	public Object run() {
		return System.getProperty("java.io.tmpdir");
	}
}
