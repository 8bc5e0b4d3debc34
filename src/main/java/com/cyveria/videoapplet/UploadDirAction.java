/*
 * Builds the per-user upload folder path inside the application support folder, ending in the file
 * separator, for doPrivileged.
 */
package com.cyveria.videoapplet;

import java.security.PrivilegedExceptionAction;

final class UploadDirAction implements PrivilegedExceptionAction {



	public Object run() {


		String cyveriaUploadDirectory = System.getProperty("user.home")
	
				+ "/Library/Application Support/SampleMediaApp/upload"
	
				+ System.getProperty("file.separator");
			
		return cyveriaUploadDirectory;

	}

}
