/*
 * Builds the per-user application support folder path, ending in the platform file separator, as a
 * privileged action for doPrivileged.
 */
package com.cyveria.videoapplet;

import java.security.PrivilegedExceptionAction;

final class AppSupportDirAction implements PrivilegedExceptionAction {



	public Object run() {


		String appRunningDir = System.getProperty("user.home")
	
				+ "/Library/Application Support/SampleMediaApp"
	
				+ System.getProperty("file.separator");

		

		return appRunningDir;

	}

}
