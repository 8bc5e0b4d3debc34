/*
 * Accepts a file name only when it ends in .mp4 or .jpg; neither the directory nor the stored
 * applet is consulted.
 */
package com.cyveria.videoapplet;

import java.io.File;
import java.io.FilenameFilter;

class MediaFileFilter implements FilenameFilter {

	final CyveriaVideoApplet applet;
	
	MediaFileFilter(CyveriaVideoApplet applet)
	{
		this.applet= applet;
	}
	
	public boolean accept(File dir, String name) {
		
		if (! name.endsWith(".mp4") && ! name.endsWith(".jpg"))
		{
			return false;
		}

		return true;
	}
}
