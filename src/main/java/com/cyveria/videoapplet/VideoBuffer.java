package com.cyveria.videoapplet;

class VideoBuffer implements Runnable
{
  final S3VideoUploader uploader;

  private volatile boolean running;

  VideoBuffer(S3VideoUploader s3videoupload)
  {
    uploader = s3videoupload;
    running = true;
  }

  public void run()
  {
    byte cntr = 0;
    while(running)
    {
        String lab = null;
        cntr = (byte)(cntr % 3 + 1);

        switch(cntr)
        {
            case 1:
                lab = ".";
                break;

            case 2:
                lab = "..";
                break;

            case 3:
                lab = "...";
                break;

            default:
                lab = ".";
                break;
        }
        uploader.applet.setStatus(AppletConfig.uploadingVideoMessage + lab, "");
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
