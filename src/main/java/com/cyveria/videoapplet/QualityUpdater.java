package com.cyveria.videoapplet;

	class QualityUpdater implements Runnable {	// updates current display quality
		int qualityLevel, qualityMode;
		final CyveriaVideoApplet applet;
		
		public QualityUpdater(CyveriaVideoApplet applet, int qualityLevel, int qualityMode) {
			this.applet = applet;
			this.qualityMode = qualityMode;
			this.qualityLevel = qualityLevel;
        }

        public void run() {
            applet.setQuality1(qualityLevel, qualityMode);
        }
    }
