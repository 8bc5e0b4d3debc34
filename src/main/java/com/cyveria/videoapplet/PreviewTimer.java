package com.cyveria.videoapplet;

	class PreviewTimer extends Thread {	// timer used to control appearance of the preview on certain mouse event
		volatile boolean cancelled = false;
		final MenuStateListener controller;
		
		PreviewTimer(MenuStateListener controller) {
			super();
			this.controller = controller;
		}
		
		@Override
		public void run() {
			try {
				sleep(100);
				if (controller.menuClosed && !cancelled) {
					controller.menuClosed = false;
					controller.previewHidden = false;
					controller.applet.setPreviewVisible(true);
				}
			} catch(Exception e) {	// if interrupted
			}
		}
		
		public void cancel() {
			cancelled = true;
        }
    }
