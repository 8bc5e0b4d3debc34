/*
 * Mouse-motion handler that switches the About dialog's cursor to a hand on each move;
 * AboutMouseMotionListener sets it back to the default arrow.
 */
package com.cyveria.videoapplet;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class LinkMouseMotionListener extends MouseMotionAdapter
{
	AboutDialog dialog;

    LinkMouseMotionListener(AboutDialog dialog)
    {
        this.dialog = dialog;
    }

    public void mouseMoved(MouseEvent mouseevent)
    {
      dialog.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
}
