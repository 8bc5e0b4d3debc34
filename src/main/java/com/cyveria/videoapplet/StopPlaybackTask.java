/*
 * Stops the applet's current playback or recording and returns its controls to the idle state.
 * After calling STOP it clears paused, previewOnStop and recordActive. If playback is still
 * flagged and QuickTime playback is on, it stops the player; when nothing is playing, it sets the
 * bar's maximum to the recorded length. With QuickTime playback it hides the player and may start
 * the loader. It ends by re-enabling menus and buttons and zeroing the meters.
 */
package com.cyveria.videoapplet;

class StopPlaybackTask implements Runnable {

	final CyveriaVideoApplet video;
    boolean automatic;
    public StopPlaybackTask(CyveriaVideoApplet v, boolean autoplay) {
        video = v;
        automatic = autoplay;
    }

	public void run() {
		video.STOP();
		video.setPreviewVisible(true);
		// On Mac OS, playing is left unchanged, so the branch below can still stop the QuickTime
		// player. Elsewhere playing is cleared here, and that branch is skipped.
		if (!AppletConfig.isMacOs) {
			video.playing = false;
		}
		video.paused = false;
		video.previewOnStop = false;
		video.recordActive = false;
		if (AppletConfig.quickTimePlayback) {
			video.setPreviewVisible(true);
		}

		if (video.playing) {
			if (AppletConfig.quickTimePlayback) {
				if (video.quickTimePlayer != null) {
					CyveriaVideoApplet.SystemOutPrintlnWithTime("execute player.stop");
					if (video.quickTimePlayer != null) {
						video.quickTimePlayer.stopPlayback();
					}
					else {
						CyveriaVideoApplet.SystemOutPrintlnWithTime("player = null");
					}
					CyveriaVideoApplet.SystemOutPrintlnWithTime("player's stop executed");
					video.playing = false;
				}
			}
			video.progressBar.setValue(0);
		}
		else {
			double total[] = new double[1];
			video.GetTimeRecording(total);
			// seconds
			int cur_duration = (int) total[0];
			video.progressBar.setValue(0);
			// The bar's range becomes 0 to the recorded seconds after truncation, so a 42.7 s
			// recording gives a maximum of 42.
			video.progressBar.setMaximum(cur_duration);
		}

		if (AppletConfig.quickTimePlayback) {
			if (video.quickTimePlayer != null) {
				video.quickTimePlayer.setComponentVisible(false);
			}
            // The loader starts only for an automatic stop, only once the applet is ready, and
            // only when no loader exists yet.
            if (video.quickTimePlayer != null && automatic && video.quickTimePlayer.loader == null) {
                if (video.ready) {
                    video.quickTimePlayer.startLoader();
                }
            }
        }
		video.optionsMenu.setEnabled(true);
		video.helpMenu.setEnabled(true);
		video.recordButton.setEnabled(AppletConfig.serverHostValid);
		// Play is enabled only when the applet is ready, unlike recording and upload, which follow
		// the server validity flags.
		video.playButton.setEnabled(video.ready);
		video.uploadButton.setEnabled(AppletConfig.serverScriptValid);
		video.pauseButton.setEnabled(false);
		video.stopButton.setEnabled(false);
		video.levelIndicator.setLevel(0);
		video.progressBar.setValue(0);
		video.progressBar.setEnabled(false);
		video.playSpeed = 0;
	}
}
