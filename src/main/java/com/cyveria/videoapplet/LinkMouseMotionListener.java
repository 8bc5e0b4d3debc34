package com.cyveria.videoapplet;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class LinkMouseMotionListener extends MouseMotionAdapter
{
	AboutDialog dialog;

    LinkMouseMotionListener(AboutDialog dialog1)
    {
        dialog = dialog1;
    }

    public void mouseMoved(MouseEvent mouseevent)
    {
      dialog.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
}
