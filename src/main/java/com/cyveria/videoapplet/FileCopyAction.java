/*
 * Copies one file to another through a 100 KB buffer, packaged as a PrivilegedAction for use with
 * AccessController.doPrivileged. run() removes any existing target, creates it fresh, streams the
 * source into it and returns Boolean.TRUE. It returns null when deletion, creation or any
 * IOException stops the copy, and isSuccess() reports the same outcome afterwards.
 */
package com.cyveria.videoapplet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.PrivilegedAction;

class FileCopyAction implements PrivilegedAction
{
    private boolean success = false;
    private String sourcePath, targetPath;

    public FileCopyAction(String sourcePath, String targetPath)
    {
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
    }

    public Object run()
    {
        FileInputStream fin = null;
        FileOutputStream fout = null;

        // Reset first so a reused instance reports false unless this run completes.
        success = false;
        int totalBytes = 0;

        try
        {
            File toFile = new File(targetPath);
            if (toFile.exists())
            {
                boolean fileDeleted = toFile.delete();
                if (!fileDeleted)
                {
                    CyveriaVideoApplet.SystemOutPrintlnWithTime("Cannot delete file " + targetPath + ". Try another name.");
                    return null;
                }
            }
            boolean result = toFile.createNewFile();
            // The target is registered for deletion when the JVM exits, so the copy lasts only for
            // the life of the process.
            toFile.deleteOnExit();
            if (!result)
            {
                CyveriaVideoApplet.SystemOutPrintlnWithTime("Cannot create file " + targetPath);
                return null;
            }
            fin = new FileInputStream(sourcePath);
            fout = new FileOutputStream(toFile);

            int bufSize = 0;

            bufSize = 100 * 1024;  // bytes
            byte[] mybytearray = new byte[bufSize];
            int i;


            // read returns how many bytes it actually filled, which may be fewer than the buffer
            // holds; writing only i bytes keeps a short final block from copying leftover bytes.
            while ((i = fin.read(mybytearray)) != -1)
            {
                fout.write(mybytearray, 0, i);
                totalBytes += i;
            }

            fin.close();
            fout.close();
            success = true;

        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            // These closes cover the exception path; after the normal path the streams are already
            // closed, and closing them again has no effect.
            try { if (fin != null) fin.close(); } catch (IOException e) {}
            try { if (fout != null) fout.close(); } catch (IOException e) {}
        }


        return new Boolean(success);
    }

    public boolean isSuccess()
    {
        return success;
    }


}
