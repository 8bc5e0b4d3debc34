/*
 * Drives the recording progress bar and the "elapsed/total" time text while a recording is active,
 * polling the applet about every 300 ms. The constructor sizes the bar to maxRecordSeconds and
 * builds the total text once. run loops until recordActive goes false and skips updates while
 * paused. It calls butStop once the recorded time passes the limit. When the loop ends, it zeroes
 * the level meter and the bar.
 */
package com.cyveria.videoapplet;

public class PlaybackTimeUpdater implements Runnable {

	CyveriaVideoApplet applet;
    String totalTimeText;


	public static int count = 0;

	public PlaybackTimeUpdater(CyveriaVideoApplet applet) {
		this.applet = applet;
		applet.progressBar.setMinimum(0);
		applet.progressBar.setMaximum(AppletConfig.maxRecordSeconds);

		int tothours = AppletConfig.maxRecordSeconds / 3600;
		int totminutes = (AppletConfig.maxRecordSeconds % 3600) / 60;
		int totseconds = AppletConfig.maxRecordSeconds % 60;

		// The hour part appears only when there are hours. For 3725 seconds this gives "01:02:05",
		// and for 90 seconds it gives "01:30".
		String s = (tothours < 10 && tothours > 0) ? "0" : "";
		s += (tothours > 0) ? tothours + ":" : "";
		s += (totminutes < 10) ? "0" : "";
		s += totminutes + ":";
		s += (totseconds < 10) ? "0" : "";
		s += totseconds;
		totalTimeText = s;


		applet.progressBar.setValue(0);
		applet.progressBar.setEnabled(false);
	}


	public void run() {

		boolean active = true;
		int cur_duration = -1;

		while (applet.recordActive && active) {
			if (!applet.paused) {
				double total[] = new double[1];
				// GetTimeRecording fills the one-element array with the recorded seconds. The cast
				// truncates, so 12.9 shows as 12.
				applet.GetTimeRecording(total);
				cur_duration = (int) total[0];

				applet.progressBar.setValue(cur_duration);

				if (cur_duration <= AppletConfig.maxRecordSeconds) {

					int hours = cur_duration / 3600;
					int minutes = (cur_duration % 3600) / 60;
					int seconds = cur_duration % 60;
					String timer;
					// The short form is used only while the limit is under an hour. With a longer
					// limit the hours always appear, so both halves match: 65 s of 3725 s shows
					// "00:01:05/01:02:05".
					if (hours == 0 && AppletConfig.maxRecordSeconds < 3600) {
						timer = (minutes < 10) ? "0" : "";
						timer += minutes + ":";
						timer += (seconds < 10) ? "0" : "";
						timer += seconds;
						timer += "/" + totalTimeText;
					}
					else {
						timer = (hours < 10 && hours >= 0) ? "0" : "";
						timer += hours + ":";
						timer += (minutes < 10) ? "0" : "";
						timer += minutes + ":";
						timer += (seconds < 10) ? "0" : "";
						timer += seconds;
						timer += "/" + totalTimeText;
					}
					if (!AppletConfig.compactInterface) {
						applet.setStatus(AppletConfig.recordingMessage, timer);
					}
					else {
						applet.setJSTimer(timer);
					}
				}
			}
			// cur_duration keeps its last value while paused, so a limit passed just before
			// pausing still triggers butStop on the next pass. Its starting value of -1 means a
			// pass that begins paused just sleeps.
			if (cur_duration <= AppletConfig.maxRecordSeconds) {
				try {
					Thread.sleep(300);
				}
				catch (InterruptedException ex1) {
					ex1.printStackTrace();
				}
			}
			else {
				applet.butStop();
				active = false;
			}
		}
		applet.levelIndicator.setLevel(0);
		applet.progressBar.setValue(0);
	}
}
