/*
 * Deletes one file as a PrivilegedAction, so it can be passed to AccessController.doPrivileged;
 * run returns null and the outcome is read from isDeleted, which is false before run.
 */
package com.cyveria.videoapplet;

import java.io.File;
import java.security.PrivilegedAction;

class DeleteFileTask implements PrivilegedAction
{
  private File file;
  private boolean deleted;

  public DeleteFileTask(File file)
  {
    this.file = file;
  }

  public Object run()
  {
    deleted = file.delete();
    return null;
  }

  public boolean isDeleted()
  {
    return deleted;
  }
}
