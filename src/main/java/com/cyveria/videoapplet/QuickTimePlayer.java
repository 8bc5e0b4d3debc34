/*
 * Wraps a QuickTime for Java session and one Movie for the applet's video. loadMovie copies
 * videobuf.mp4 to videobuf.bak.mp4 in the local folder and opens the copy through a cached
 * DataRef. Unless video is turned off, it also adds a player component to the applet's canvas
 * panel. loadMovie and awaitMovie use the MovieLoader created by startLoader, so startLoader must
 * run first. The constructor opens the session and releaseQuickTime disposes the movie and closes
 * it, both under lock.
 */
package com.cyveria.videoapplet;

import java.awt.BorderLayout;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.app.view.MoviePlayer;
import quicktime.app.view.QTFactory;
import quicktime.app.view.QTJComponent;
import quicktime.std.StdQTException;
import quicktime.std.movies.Movie;
import quicktime.std.movies.media.DataRef;

class QuickTimePlayer {

	QTJComponent movieComponent;
	DataRef dataRef = null;
	final Object lock = new Object();
	CyveriaVideoApplet applet;
    MovieLoader loader;
    Movie movie;

    public QuickTimePlayer(CyveriaVideoApplet applet) {
        
		this.applet = applet;
        try {
            synchronized (lock) {
                QTSession.open();
            }
            } catch (Throwable ex) {
			ex.printStackTrace();
        }
    }

	public void startPlayback() {
		try {
			movie.start();
			} catch (StdQTException ex) {
			ex.printStackTrace();
        }
	}
	
	public void stopPlayback() {
		try {
			movie.stop();
			} catch ( Exception ex) {
			ex.printStackTrace();
        }
	}
	
	public void releaseQuickTime() {
		if (movie != null) {
			try {
				movie.disposeQTObject();
				} catch(QTException qte) {
				qte.printStackTrace();
			}
			// Clearing the field makes a later releaseQuickTime or loadMovie skip disposal.
			movie = null;
		}
		try {
			synchronized (lock) {
				QTSession.close();
			}
     	} catch (Exception ex) {
			ex.printStackTrace();
        }
	}
	
	public void seekTo(double frame) {
		try {
			// Treats frame as seconds, scaled by the movie's time scale: 2.5 with a scale of 600
			// seeks to time value 1500.
			movie.setTimeValue((int)(frame * movie.getTimeScale()));
			} catch (Exception ex) {
			ex.printStackTrace();
        }
	}
	
	final Movie loadMovie() {
        
		try {
            // Any earlier movie is disposed first, so only one is held at a time.
            if (this.movie != null) {
                try {
                    this.movie.disposeQTObject();
                } catch (QTException e) {
                    e.printStackTrace();
                }
                this.movie = null;
            }
            
            String videoFolder = AppPaths.getLocalFolder();
            byte[] buff = new byte[1024];
			// Copies the buffer file in 1 KB chunks; the movie is then opened from the copy, not
			// from videobuf.mp4.
			try (FileInputStream fis = new FileInputStream(videoFolder + "videobuf.mp4");
                 FileOutputStream fos = new FileOutputStream(videoFolder + "videobuf.bak.mp4")) {
                int i = 0;
				while( ( i = fis.read( buff, 0, 1024 ) ) != -1 ) {
                     fos.write( buff, 0, i );
				}
            }
            // The DataRef is created once and reused, so later loads reopen the same copied path.
            if (dataRef == null) {
                dataRef = new DataRef("file:///" + videoFolder + "videobuf.bak.mp4");
            }
            Movie movie = Movie.fromDataRef(dataRef, quicktime.std.StdQTConstants.newMovieActive);
			
			// look for a sample description with the video media type
            int descriptionCount, movieTrackCount = movie.getTrackCount();
			boolean videoTrackPresent = false;
			for (int k = 1; k <= movieTrackCount; k++) {
				descriptionCount = movie.getTrack(k).getMedia().getSampleDescriptionCount();
				System.out.println("StdQTConstants.videoMediaType " +
						quicktime.std.StdQTConstants.videoMediaType);
				
					for (int j = 1; j < descriptionCount; j++) {
						int dataFormat = (movie.getTrack(k)).getMedia().getSampleDescription(j).getDataFormat();
						System.out.println("Format " + dataFormat);
						if (dataFormat == quicktime.std.StdQTConstants.videoMediaType) {
							videoTrackPresent = true;
						}
					}
			}
            MoviePlayer mp = new MoviePlayer(movie);
			System.out.println("NOVIDEO"+AppletConfig.noVideo);
			// With AppletConfig.noVideo set, no component is created and setComponentVisible does
			// nothing; otherwise the component starts hidden.
			if (!AppletConfig.noVideo) {
                movieComponent = QTFactory.makeQTJComponent(mp);
				applet.canvasPanel.add (movieComponent.asJComponent(),
						BorderLayout.CENTER);
				movieComponent.asJComponent().setVisible(false);
			}
			applet.canvasPanel.validate();
            
            // The field is assigned only after every setup step has succeeded.
            this.movie = movie;
			CyveriaVideoApplet.SystemOutPrintlnWithTime("Movie loaded");
		} catch (Exception ex) {
			// On failure the movie is cleared and the loader is asked to cancel, which ends the
			// wait in awaitMovie.
			this.movie = null;
            loader.requestCancel();
            CyveriaVideoApplet.SystemOutPrintlnWithTime("---Handeled exception---");
			ex.printStackTrace();
		}
		if (this.movie == null) {	// if movie was not loaded, then stop trying
			loader.requestCancel();
        }
        return this.movie;
    }
	
	public boolean awaitMovie() {
        Movie movie = null;
        // Returns true once the loader yields a movie and false once a cancel has been requested.
        while (movie == null && !loader.isCancelRequested()) {
            movie = loader.getMovieFromStart();
        }
        return movie != null;
    }
	
	// starts preparing of the movie in a separate thread
	public void startPreparing() {
		// The preparer gets the movie field as it is at this moment, which is null if no movie is
		// loaded.
		new Thread(new MoviePreparer(applet, movie)).start();
	}

    public void setComponentVisible(boolean visible) {
        if (movieComponent != null) {
            movieComponent.asJComponent().repaint();
            movieComponent.asJComponent().setVisible(visible);
        }
    }

    public void startLoader() {
        // Each call creates a new MovieLoader and replaces the reference that loadMovie and
        // awaitMovie use.
        loader = new MovieLoader(this);
        loader.start();
    }

}
