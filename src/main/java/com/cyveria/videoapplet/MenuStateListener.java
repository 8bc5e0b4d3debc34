/*
 * Hides the applet's photo view or live preview while a menu is open and shows it again when the
 * menu closes. When nothing is playing, closing a menu starts a PreviewTimer that is given this
 * listener, and opening a menu cancels any pending timer. previewHidden records that the preview
 * was already hidden, so it is hidden only once.
 */
package com.cyveria.videoapplet;

import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class MenuStateListener
    implements MenuListener {

    boolean previewHidden;
    boolean menuClosed;
    PreviewTimer timer;
    final CyveriaVideoApplet applet;

	MenuStateListener(CyveriaVideoApplet video) {
		applet = video;
		timer = null;
	}

	public void menuSelected(MenuEvent menuevent) {
		if (applet.isUploadPhoto()) {
			applet.photoView.setVisible(false);
		}
		else if (!applet.playing) {
			menuClosed = false;
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			if (!previewHidden && AppletConfig.serverHostValid) {
				applet.setPreviewVisible(false);
				previewHidden = true;
			}
		}
	}

	public void menuDeselected(MenuEvent menuevent) {
		if (applet.isUploadPhoto()) {
			applet.photoView.setVisible(true);
		}
		else if (!applet.playing) {
			menuClosed = true;
			timer = new PreviewTimer(this);
			timer.start();
		}
	}

	public void menuCanceled(MenuEvent menuevent) {
	}
}
