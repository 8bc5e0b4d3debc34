/*
 * A test applet that loads a native library from the data directory, removes any old video buffer
 * file and starts a native codec over its panel area; destroy releases that codec.
 */
package com.cyveria.videoapplet;

import java.awt.GridLayout;
import java.io.File;

import javax.swing.JApplet;
import javax.swing.JPanel;

public class TestVideoApplet extends JApplet {
	boolean ready;

	public native int NewNativeCodec(byte[] filename, int x1, int y1, int x2,
			int y2, int maxRetry);
	
	public native boolean DeleteNativeCodec();

	@Override
	public void init() {

		JPanel appletPanel = new JPanel();

		// The native methods declared above can only link after this load, so it must come before
		// NewNativeCodec.
		System.load(AppPaths.getDataDirectory() + "jvideoWin2.tar");

		String filename = AppPaths.getDataDirectory() + "videobuf.mp4";
		File videoBuf = new File(filename);
		// Any earlier buffer at this path is removed before the codec is given its name.
		if (videoBuf.exists()) {
			videoBuf.delete();

		}

		TestVideoApplet.this.setLayout(new GridLayout(1, 1));

		TestVideoApplet.this.add(appletPanel);

		// Passes the panel corners as x1, y1, x2, y2. Both y values move down 23 unless the
		// interface is compact, and x2 shrinks by 2 for a large frame; for example, bounds
		// 0,0,320,240 on a non-compact, non-large frame give 0,23,320,263.
		int resultPlaying = NewNativeCodec(filename.getBytes(), (int) appletPanel.getBounds().getX(), (int) appletPanel
				.getBounds().getY()
				+ (AppletConfig.compactInterface ? 0 : 23), (int) appletPanel
				.getBounds().getX()
				+ (int) appletPanel.getBounds().getWidth() - (AppletConfig.largeFrame ? 2 : 0),
				(int) appletPanel.getBounds().getY()
						+ (int) appletPanel.getBounds().getHeight()
						+ (AppletConfig.compactInterface ? 0 : 23), 0);

		CyveriaVideoApplet.SystemOutPrintlnWithTime("NewNativeCodec result = "
				+ resultPlaying);
	}

	@Override
	public void destroy() {

		boolean result = DeleteNativeCodec();
		CyveriaVideoApplet.SystemOutPrintlnWithTime("DeleteNativeCodec " + result);

	}
}
