/*
 * Drives the playback display for one QuickTime movie: the constructor sizes the progress bar in
 * whole seconds and builds the total-length text, and run polls the movie every 300 ms while the
 * applet's playing flag holds. Unpaused polls move the bar and show elapsed/total time; when the
 * movie is done it calls butStop, and on any exit the level meter and bar are zeroed and the
 * stopped message shown.
 */
package com.cyveria.videoapplet;

import quicktime.std.StdQTException;
import quicktime.std.movies.Movie;

public class MoviePreparer implements Runnable
{
  CyveriaVideoApplet applet;
  Movie movie;
  String durationText;
  int durationSeconds;

  public MoviePreparer(CyveriaVideoApplet videoapplet, Movie movie)
  {
    this.movie = movie;
    applet = videoapplet;
    applet.progressBar.setMinimum(0);
    applet.progressBar.setValue(0);
    durationSeconds = 0;
    try
    {
      // Integer division drops fractions: duration 90000 at time scale 600 gives 150 s; if
      // QuickTime throws, this stays 0 and the text reads 00:00.
      durationSeconds = movie.getDuration() / movie.getTimeScale();
    }
    catch (StdQTException qte)
    {
      qte.printStackTrace();
    }
    int hrs = durationSeconds/3600;
    int min = (durationSeconds%3600)/60;
    int sec = durationSeconds%60;
    // Hours appear only when nonzero, padded to two digits up to 9: 150 s gives 02:30, 3725 s
    // gives 01:02:05.
    durationText = (hrs<10&&hrs>0?"0":"") + (hrs>0?hrs+":":"") + (min<10?"0":"")+min+":"+(sec<10?"0":"")+sec;
    try
    {
      applet.progressBar.setMaximum(movie.getDuration() / movie.getTimeScale());
    }
    catch (StdQTException qte)
    {
      qte.printStackTrace();
    }
  }

  public void run()
  {
    boolean go = true;
    while (applet.playing && go)
    {
      if (!applet.paused)
      {
        double currentTime = 0;
        try
        {
          currentTime = (double)movie.getTime() / movie.getTimeScale();
          if (movie.isDone())
          {
            applet.butStop();
            currentTime = 0;
            go = false;
            applet.levelIndicator.setLevel(0);
            applet.progressBar.setValue(0);
            break;
          }
        }
        catch (StdQTException qte)
        {
          qte.printStackTrace();
        }
        int indicatorValue = (int) Math.round(currentTime);
        applet.progressBar.setValue(indicatorValue);
				// Rounding can pass the total (150.6 s rounds to 151 against 150), so such polls
				// move the bar but leave the text unchanged.
				if (indicatorValue <= durationSeconds)
        {
					int hrs = indicatorValue/3600;
					int min = (indicatorValue%3600)/60;
					int sec = indicatorValue%60;
					String timeText = ((hrs<10)&&hrs>=0?"0":"")+hrs+":"+(min<10?"0":"")+min+":"+(sec<10?"0":"")+sec+"/"+durationText;

					// Short recording limits drop the hour field: 75 s shows 01:15/02:30 instead
					// of 00:01:15/02:30.
					if(hrs==0 && AppletConfig.maxRecordSeconds<3600)
						timeText = (min<10?"0":"")+min+":"+(sec<10?"0":"")+sec+"/"+durationText;

					if(AppletConfig.compactInterface)
					{
						applet.setJSTimer(timeText);
          }
					else
					{
						applet.setStatus(AppletConfig.playingMessage, timeText);
          }
        }
      }
      try
      {
        Thread.sleep(300L);
      }
      catch (InterruptedException ie)
      {
        ie.printStackTrace();
      }
    }
				applet.levelIndicator.setLevel(0);
				applet.progressBar.setValue(0);
				applet.setStatus(AppletConfig.stoppedMessage, " ");
  }
}
