/*
 * A Swing menu bar look that paints as the basic UI does, then sets the bar and its first menu to
 * black backgrounds.
 */
package com.cyveria.videoapplet;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicMenuBarUI;

public class BlackMenuBarUI extends BasicMenuBarUI {
	@Override
	public void paint(Graphics g, JComponent menuBar) {
		super.paint(g, menuBar);
		this.menuBar.setBackground(Color.black);
		this.menuBar.getMenu(0).setBackground(Color.black);
	}

}
