/*
 * Accepts a file name only when it ends with AppletConfig.fileExtension; ignores the directory.
 */
package com.cyveria.videoapplet;

import java.io.File;
import java.io.FilenameFilter;

class ExtensionFilter implements FilenameFilter {

	public boolean accept(File dir, String name) {
	
		return name.endsWith(AppletConfig.fileExtension);
	}
	
}
