/*
 * Process-wide busy flag reached through one shared instance; acquire sets it and release clears
 * it, with no count, so one release undoes any number of acquires.
 */
package com.cyveria.videoapplet;

import java.awt.Canvas;

public class BusyChecker extends Canvas
{
  private static BusyChecker instance = new BusyChecker();
  /**
   * Static, so the constructor's write and every caller share this single value.
   */
  private static boolean busy = false;
  private BusyChecker()
  {
    this.busy = false;
  }

  public static BusyChecker getInstance()
  {
    return instance;
  }

  public boolean isBusy()
  {
    return busy;
  }

  public void acquire()
  {
    busy = true;
  }

  public void release()
  {
    busy = false;
  }
}
