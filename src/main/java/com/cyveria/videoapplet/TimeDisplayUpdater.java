/*
 * Tracks playback on its own thread: it reads the total length from the applet and sets up the
 * progress bar. Then, about every 300 ms while the applet is playing, it moves the bar and shows
 * an "elapsed/total" time string in the status line or through a JS timer. It stops when playing
 * ends or the position passes the total, and clears the bar and level.
 */
package com.cyveria.videoapplet;

public class TimeDisplayUpdater implements Runnable {

	CyveriaVideoApplet applet;
	String timeText;
	
	public TimeDisplayUpdater(CyveriaVideoApplet applet) {
		this.applet = applet;
	}

	@Override
	public void run() {
		boolean isGoing = true;
		applet.levelIndicator.setLevel(0);

		double[] timePlaying = new double[2];
		// The code treats index 1 as the total in seconds and, later, index 0 as the current
		// position.
		applet.GetTimePlaying(timePlaying);

		AppletConfig.counter = (int) timePlaying[1];
		CyveriaVideoApplet.SystemOutPrintlnWithTime("Max play time is "
				+ AppletConfig.counter);
		applet.progressBar.setMinimum(0);

		applet.progressBar.setMaximum(AppletConfig.counter);
		
		int hour_c = AppletConfig.counter / 3600;

		int min_c = AppletConfig.counter % 3600 / 60;

		int sec_c = AppletConfig.counter % 60; 

		// The total text gets a leading 0 and hours only for limits of an hour or more, so counter
		// 3725 gives 01:02:05; otherwise it is mm:ss, so 125 gives 02:05.
		timeText = (AppletConfig.maxRecordSeconds >= 3600 ? "0" : "")

		+ (AppletConfig.maxRecordSeconds >= 3600 ? hour_c + ":" : "")

		+ (min_c < 10 ? "0" : "") + min_c + ":" + (sec_c < 10 ? "0" : "")

		+ sec_c;

		applet.progressBar.setValue(0);
		applet.progressBar.setEnabled(false);

		int hour_cur, min_cur, sec_cur;
		while (applet.playing && isGoing) {

			hour_cur = 0;
			min_cur = 0;
			sec_cur = 0;

			if (!applet.paused) {

				// This array has one slot, so only the current position at index 0 is read.
				double[] timePlayingArray = new double[1];

				applet.GetTimePlaying(timePlayingArray);

				int timePlayingPtr = (int) timePlayingArray[0];

				applet.progressBar.setValue(timePlayingPtr);

				// A position past the total ends the loop and resets the display.
				if (timePlayingPtr > AppletConfig.counter) {

					hour_cur = 0;
					min_cur = 0;
					sec_cur = 0;

					applet.levelIndicator.setLevel(0);

					applet.progressBar.setValue(0);

					break;

				} else {
					hour_cur = timePlayingPtr / 3600;

					min_cur = timePlayingPtr % 3600 / 60;

					sec_cur = timePlayingPtr % 60; 
				}

				String status = null;

				// This format omits hours, so 3725 seconds shows as 02:05.
				if (AppletConfig.maxRecordSeconds < 3600) {

					status = (min_cur < 10 ? "0" : "") + min_cur + ":"

					+ (sec_cur < 10 ? "0" : "") + sec_cur + "/"
							+ timeText;

				} else if (AppletConfig.maxRecordSeconds >= 3600 && !AppletConfig.smallFrame) {

					status = (hour_cur < 10 ? "0" : "") + hour_cur + ":"

					+ (min_cur < 10 ? "0" : "") + min_cur + ":"

					+ (sec_cur < 10 ? "0" : "") + sec_cur + "/"

					+ timeText;

				} else {

					status = (hour_cur < 10 && hour_cur >= 0 ? "0" : "")
					+ hour_cur + ":" + (min_cur < 10 ? "0" : "") + min_cur
					+ ":" + (sec_cur < 10 ? "0" : "") + sec_cur
					+ "/" + timeText;

				}

				// Compact interfaces send the time to setJSTimer instead of the status line.
				if (!AppletConfig.compactInterface) {
					applet.setStatus(AppletConfig.playingMessage, status);
				} else {
					applet.setJSTimer(status);
				}
			}

			try {

				// While paused the loop skips updates but keeps polling.
				Thread.sleep(300);

			} catch (InterruptedException e2) {

				e2.printStackTrace();

			}

		}

		// Also reached when playing stops, so the display is always cleared.
		applet.levelIndicator.setLevel(0);
		applet.progressBar.setValue(0);
	}

}
