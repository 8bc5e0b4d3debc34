/*
 * Runnable for macOS that runs the open command on a fixed web address and then hides and disposes
 * the About dialog; if exec throws, the dialog stays open.
 */
package com.cyveria.videoapplet;

import java.io.IOException;

class AboutCloseTask implements Runnable
{
	AboutDialog dialog;

    AboutCloseTask(AboutDialog dialog)
    {
        this.dialog = dialog;
    }

    public void run()
    {
      try
      {
          Runtime.getRuntime().exec("open http://www.vendor-site.example");
          dialog.setVisible(false);
          dialog.dispose();
      }
      catch(IOException e)
      {
          e.printStackTrace();
      }
    }
}
