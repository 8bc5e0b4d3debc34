/*
 * Runs as a privileged action over a single folder and returns null. A delete that returns false
 * is passed over and the scan continues. Only on systems other than Mac OS are thrown errors
 * caught, and on those systems every file is followed by a 500 ms pause.
 */
package com.cyveria.videoapplet;

import java.io.File;
import java.security.PrivilegedAction;

/**
 * Deletes the files picked by TarFileFilter in folder. It keeps the platform archives and the file
 * named by dllPath.
 */
class OldFileCleaner
    implements PrivilegedAction {
    private String folder;

    public OldFileCleaner(String folderName) {
        folder = folderName;
    }

    public Object run() {
        File folder = new File(this.folder);
        // The folder must exist and be a directory. Otherwise listFiles returns null and reading
        // files.length throws NullPointerException.
        File files[] = folder.listFiles(new TarFileFilter());
        CyveriaVideoApplet.SystemOutPrintlnWithTime("Loaded in the memory " +
                                       AppletConfig.dllPath);
        String saved = AppletConfig.dllPath;
        // Only the part after the last slash is kept, so "a/b/c.tar" becomes "c.tar". With no
        // slash, lastIndexOf gives -1 and the whole string stays.
        int index = AppletConfig.dllPath.lastIndexOf("/");
        saved = saved.substring(index + 1, saved.length());
        for (int i = 0; i < files.length; i++) {
            // On Mac OS, names are compared case-insensitively with both Mac archives and the
            // saved name. Elsewhere, the full path is compared with dllPath.
            if (AppletConfig.isMacOs) {
                if (! (files[i].getName().equalsIgnoreCase("jvideoMac_ppc.tar")) &&
                    ! (files[i].getName().equalsIgnoreCase("jvideoMac_x86.tar")) &&
                    ! (files[i].getName().equalsIgnoreCase(saved))) {
                        CyveriaVideoApplet.SystemOutPrintlnWithTime("Trying to delete: " +
                                               files[i].getPath());
                        if (files[i].delete()) {
                            CyveriaVideoApplet.SystemOutPrintlnWithTime("Deleted: " +
                                               files[i].getPath());
                        }
                    }

            }
            else {
                try {
                    // getPath here is the folder string joined with the file name. It therefore
                    // equals dllPath only when dllPath was built from the same folder string.
                    if (! (files[i].getPath().equalsIgnoreCase(AppletConfig.dllPath)) &&
                        ! (files[i].getName().equalsIgnoreCase("jvideoWin.tar"))
                        ) {
                            CyveriaVideoApplet.SystemOutPrintlnWithTime("Trying to delete: " +
                                                   files[i].getPath());
                            if (files[i].delete()) {
                                CyveriaVideoApplet.SystemOutPrintlnWithTime("Deleted: " +
                                                   files[i].getPath());
                            }
                        }
                        // The pause runs after every file on this path, whether or not it was
                        // deleted, so the scan takes at least half a second per file.
                        Thread.sleep(500);
                }
                catch (Throwable ex) {
                    CyveriaVideoApplet.SystemOutPrintlnWithTime("Can't delete " +
                        files[i].getName() + ", because it loaded to memory");
                }
            }
        }
        return null;
    }

}
