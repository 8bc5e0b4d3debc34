package com.cyveria.videoapplet;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicMenuUI;

/**
 * A menu look that paints the basic menu, then paints its background and item in black and sets
 * light gray for both its text and its selection text.
 */
public class BlackMenuUI extends BasicMenuUI {

	@Override
	public void paint(Graphics g, JComponent menuBar) {
		super.paint(g, menuBar);
		super.paintBackground(g, menuItem, Color.black);
		super.paintMenuItem(g, menuBar, null, null, Color.black, Color.black,
				defaultTextIconGap);
		menuItem.setForeground(Color.lightGray);
		selectionForeground = Color.lightGray;
	}

}
