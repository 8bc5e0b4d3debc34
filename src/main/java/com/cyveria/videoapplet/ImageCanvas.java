/*
 * An AWT canvas that draws one image at its top-left corner, built either from an icon whose
 * loading it waits for or from an image producer.
 */
package com.cyveria.videoapplet;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.ImageProducer;

import javax.swing.ImageIcon;

public class ImageCanvas extends Canvas {
	Image image;

	public ImageCanvas(ImageIcon theImageIcon) {
		MediaTracker mediaTracker = new MediaTracker(this);
		image = theImageIcon.getImage();
		mediaTracker.addImage(image, 0);
		try {
			// Blocks until the image loads or fails; an interruption is swallowed and the canvas
			// keeps whatever has loaded.
			mediaTracker.waitForID(0);
		} catch (Exception e) {
		}
	}

	public ImageCanvas(ImageProducer imageProducer) {
		image = createImage(imageProducer);
	}

	@Override
	public void paint(Graphics g) {
		g.drawImage(image, 0, 0, this);
	}
}
