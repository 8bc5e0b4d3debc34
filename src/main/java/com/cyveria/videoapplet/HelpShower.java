package com.cyveria.videoapplet;

import java.io.File;
import java.net.MalformedURLException;

/**
 * Asks the browser to show the downloaded help page from the folder it was saved to.
 */
class HelpShower implements Runnable {

    final CyveriaVideoApplet applet;

    HelpShower(CyveriaVideoApplet applet) {
        this.applet = applet;
    }

    public void run() {
        try {
            applet.getAppletContext().showDocument(new File(AppletConfig.dllDir, "help.html").toURI().toURL(), "_blank");
        } catch (MalformedURLException e) {
            CyveriaVideoApplet.SystemOutPrintlnWithTime("Cannot show help: " + e);
        }
    }
}
