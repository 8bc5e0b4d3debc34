/*
 * Mouse-motion handler that sets the About dialog's cursor back to the default arrow on each move,
 * undoing the hand cursor that LinkMouseMotionListener sets.
 */
package com.cyveria.videoapplet;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class AboutMouseMotionListener extends MouseMotionAdapter
{
	AboutDialog dialog;

    AboutMouseMotionListener(AboutDialog dialog)
    {
        this.dialog = dialog;
    }

    public void mouseMoved(MouseEvent mouseevent)
    {
      dialog.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
}
