/*
 * Click handler that chooses by platform flag: with AppletConfig.isMacOs set it calls the dialog's
 * startCloseTask, otherwise startBackgroundTask, reading the flag again on each click.
 */
package com.cyveria.videoapplet;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class AboutLabelMouseListener extends MouseAdapter
{
    AboutDialog dialog;

    AboutLabelMouseListener(AboutDialog dialog)
    {
        this.dialog = dialog;
    }

    public void mouseClicked(MouseEvent mouseevent)
    {
        if(AppletConfig.isMacOs)
        {
            dialog.startCloseTask();
        }
        else
        {
            dialog.startBackgroundTask();
        }
    }

}
