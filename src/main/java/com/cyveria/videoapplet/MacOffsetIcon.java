/*
 * Image icon that paints two pixels lower when AppletConfig.isMacOs is set and at the given
 * position otherwise, reading the flag on every paint.
 */
package com.cyveria.videoapplet;

import java.awt.Component;
import java.awt.Graphics;
import java.net.URL;

import javax.swing.ImageIcon;

public class MacOffsetIcon extends ImageIcon
{
  public MacOffsetIcon(URL url)
  {
    super(url);
  }
  public MacOffsetIcon()
  {
  }

  public synchronized void paintIcon(Component c, Graphics g, int x, int y)
  {
    if (AppletConfig.isMacOs)
    {
      y = y + 2;
    }
    super.paintIcon(c,g,x,y);
  }
}
