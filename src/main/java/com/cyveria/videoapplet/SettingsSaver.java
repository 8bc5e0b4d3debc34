package com.cyveria.videoapplet;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.PrivilegedAction;

/**
 * Writes the chosen quality and devices as loadSettings reads them:
 * qualityIndex!audioDeviceName!videoDeviceName. Returns Boolean.TRUE when written.
 */
class SettingsSaver implements PrivilegedAction {

    final CyveriaVideoApplet applet;
    final String path;

    SettingsSaver(CyveriaVideoApplet applet, String path) {
        this.applet = applet;
        this.path = path;
    }

    public Object run() {
        // the indexes of loadSettings: 0 is the first quality item, 2 the last
        int quality = applet.highQualityItem.isSelected() ? 0 : applet.lowQualityItem.isSelected() ? 2 : 1;
        String audio = AppletConfig.audioDeviceName == null ? "" : AppletConfig.audioDeviceName;
        String video = AppletConfig.videoDeviceName == null ? "" : AppletConfig.videoDeviceName;
        try {
            Writer out = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
            out.write(quality + "!" + audio + "!" + video);
            out.close();
            return Boolean.TRUE;
        } catch (IOException e) {
            CyveriaVideoApplet.SystemOutPrintlnWithTime("Cannot save settings: " + e);
            return Boolean.FALSE;
        }
    }
}
