/*
 * Privileged action that creates a directory and any missing parents and logs the outcome. It
 * returns Boolean true if the directory already existed or was created, and false if mkdirs fails
 * or anything throws.
 */
package com.cyveria.videoapplet;

import java.io.File;
import java.security.PrivilegedAction;

	class DirectoryCreator implements PrivilegedAction {
		private File dir;
		private boolean created;
        
        public DirectoryCreator(File dir) {
            this.dir = dir;
        }
        
        public Object run() {
            try {
                // An existing directory is logged as an error but still counts as success.
                if (dir.exists()) {
                    CyveriaVideoApplet.SystemOutPrintlnWithTime("Error: Directory " + dir.getName() + " already exists");
                } else {
                    if (!dir.mkdirs()) {
                        CyveriaVideoApplet.SystemOutPrintlnWithTime("Directory " + dir.getName() + " could not be created");
                        return new Boolean(false);
                    }
                    CyveriaVideoApplet.SystemOutPrintlnWithTime("Directory " + dir.getName() + " created!");
                }
                return new Boolean(true);
            } catch(Exception e) {
                CyveriaVideoApplet.SystemOutPrintlnWithTime("MkDir ex " + e);
                return new Boolean(false);
            }
        }
	}
