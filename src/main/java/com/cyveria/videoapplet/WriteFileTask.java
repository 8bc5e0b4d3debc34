/*
 * Writes a file as a PrivilegedAction in one of two modes set by the constructor used: text, which
 * always overwrites, or a byte slice, which can append. Failures are logged with a timestamp and
 * cleared in success, read back through isSuccess.
 */
package com.cyveria.videoapplet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.PrivilegedAction;

class WriteFileTask implements PrivilegedAction
{
  private File file;
  private String text = null;
  private byte data[];
  private int length = 0;
  /**
   * Starts true, so isSuccess reports true until run has failed; nothing here sets it back to
   * true.
   */
  private boolean success = true;
  private int offset = 0;
  private boolean append = false;

  public WriteFileTask(File file, String text)
  {
    this.file = file;
    this.text = text;
  }

  public WriteFileTask(File file, byte data[], int offset, int length, boolean append)
  {
    this.file = file;
    this.data = data;
    this.offset = offset;
    this.length = length;
    this.append = append;
  }

  public Object run()
  {
    FileOutputStream fos = null;
    try
    {
      // The byte constructor leaves text null and the text constructor leaves data null, so each
      // instance can only take its own branch.
      if (this.text == null)
      {
        fos = new FileOutputStream(this.file, this.append);
        // Writes data[offset] through data[offset + length - 1]; with append false the file is
        // truncated first.
        fos.write(this.data, this.offset, this.length);
        fos.flush();
        fos.close();
      }
      else
      {
        // Opened without append, so text mode always replaces the file, encoding with the
        // platform's default charset.
        PrintWriter pw = new PrintWriter(new FileOutputStream(this.file));
        pw.write(this.text);
        pw.flush();
        // PrintWriter keeps its write errors to itself
        if (pw.checkError())
        {
          CyveriaVideoApplet.SystemOutPrintlnWithTime("WriteFile error writing " + this.file);
          success = false;
        }
        pw.close();
      }
    }
    catch (FileNotFoundException exc)
    {
      CyveriaVideoApplet.SystemOutPrintlnWithTime("WriteFile ex " + exc);
      success = false;
    }
    catch (IOException exc)
    {
      CyveriaVideoApplet.SystemOutPrintlnWithTime("WriteFile ex " + exc);
      success = false;
    }
    finally
    {
      // Closes the byte-mode stream when write or flush throws before the close above; in text
      // mode fos stays null, so this does nothing.
      try { if (fos != null) fos.close(); } catch (IOException exc) {}
    }
    return null;
  }

  public boolean isSuccess()
  {
    return success;
  }
}
