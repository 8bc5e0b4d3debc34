/*
 * Animates an uploading status while running is true: every 300 ms it shows the upload message
 * with one to three dots and clears the second status field.
 */
package com.cyveria.videoapplet;

class VideoBuffer implements Runnable
{
  final S3VideoUploader uploader;

  /**
   * Volatile so setRunning(false) from another thread is seen; the loop stops at its next check,
   * within one 300 ms sleep, and interrupts alone do not stop it.
   */
  private volatile boolean running;

  VideoBuffer(S3VideoUploader uploader)
  {
    this.uploader = uploader;
    running = true;
  }

  public void run()
  {
    byte dotCount = 0;
    while(running)
    {
        String dots = null;
        // Cycles 1, 2, 3, 1: from the starting 0 it gives 1, and from 3 it gives 3 % 3 + 1 = 1.
        dotCount = (byte)(dotCount % 3 + 1);

        switch(dotCount)
        {
            case 1:
                dots = ".";
                break;

            case 2:
                dots = "..";
                break;

            case 3:
                dots = "...";
                break;

            default:
                dots = ".";
                break;
        }
        uploader.applet.setStatus(AppletConfig.uploadingVideoMessage + dots, "");
        try
        {
            Thread.sleep(300L);
        }
        catch(InterruptedException interruptedexception)
        {
            interruptedexception.printStackTrace();
        }
    }
  }

  public void setRunning(boolean flag)
  {
    running = flag;
  }

}
