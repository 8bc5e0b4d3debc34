package com.cyveria.videoapplet;

import java.awt.Canvas;
import java.awt.Graphics;

public class MyCanvas extends Canvas {

	public native void nativePaint(Graphics g);

	@Override
	public void paint(Graphics g) {
		if (AppletConfig.initialized) {
			// once initialized, painting is done by native code
			nativePaint(g);
		} else {
			// otherwise fall back to the default canvas painting
			super.paint(g);
		}
	}

}
