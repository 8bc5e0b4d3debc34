package com.cyveria.videoapplet;

/**
 * Feeds the level meter from the module's microphone level while the applet is alive.
 */
class AudioLevelPoller implements Runnable {

    final CyveriaVideoApplet applet;

    AudioLevelPoller(CyveriaVideoApplet applet) {
        this.applet = applet;
    }

    public void run() {
        while (applet.alive) {
            int level = applet.FunGetMaxSample();
            applet.levelIndicator.handle(new FeatureFlagEvent(applet, "setRecordLevel", String.valueOf(level)));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
