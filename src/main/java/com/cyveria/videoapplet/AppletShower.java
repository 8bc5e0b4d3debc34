package com.cyveria.videoapplet;

/**
 * Shows the laid out applet on the event thread.
 */
class AppletShower implements Runnable {

    final CyveriaVideoApplet applet;

    AppletShower(CyveriaVideoApplet applet) {
        this.applet = applet;
    }

    public void run() {
        applet.setVisible(true);
        applet.validate();
        applet.repaint();
    }
}
