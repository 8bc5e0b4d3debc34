/*
 * Runnable that hides and disposes the About dialog, then has the Windows command shell open a
 * fixed web address; exec does not wait for the shell, and a launch failure is only printed.
 */
package com.cyveria.videoapplet;

import java.io.IOException;

class AboutBackgroundTask implements Runnable
{
    AboutDialog dialog;

    AboutBackgroundTask(AboutDialog dialog)
    {
        this.dialog = dialog;
    }

    public void run()
    {
        try
        {
            dialog.setVisible(false);
            dialog.dispose();
            Runtime.getRuntime().exec("cmd /c start www.vendor-site.example");
        }
        catch (IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }

}
