/*
 * Runnable that passes its stored width and height to the applet's applyQuality, so the call runs
 * on whatever thread executes it.
 */
package com.cyveria.videoapplet;

	class QualityUpdater implements Runnable {	// updates current display quality
		int width, height;
		final CyveriaVideoApplet applet;
		
		public QualityUpdater(CyveriaVideoApplet applet, int width, int height) {
			this.applet = applet;
			this.height = height;
			this.width = width;
        }

        public void run() {
            applet.applyQuality(width, height);
        }
    }
