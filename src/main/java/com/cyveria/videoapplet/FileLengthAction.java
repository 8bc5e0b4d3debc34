package com.cyveria.videoapplet;

import java.io.File;
import java.security.PrivilegedAction;

/**
 * Runs File.length() as a privileged action. Read the result through getLength after run.
 */
class FileLengthAction implements PrivilegedAction {

    private File file;
    private int length = 0;

    public FileLengthAction(File file) {
        this.file = file;
    }

    public Object run() {
        length = (int) file.length();
        return null;
    }

    public int getLength() {
        return length;
    }
}
