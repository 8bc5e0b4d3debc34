/*
 * Loads a movie on its own thread through the owning QuickTimePlayer, after first taking any
 * previous movie component off the applet's canvas panel. getMovieFromStart rewinds the loaded
 * movie and returns it, and it returns null until run has stored a movie. The cancel flag is only
 * stored here, for other code to read.
 */
package com.cyveria.videoapplet;

import quicktime.std.movies.Movie;

class MovieLoader extends Thread {

    private Movie movie = null;
    private boolean cancelRequested = false;
    final QuickTimePlayer owner;

     MovieLoader(QuickTimePlayer watcher) {
         super();
         owner = watcher;
     }

    public void run() {
        if (owner.movieComponent != null) {
            owner.applet.canvasPanel.remove(owner.movieComponent.
                                   asJComponent());
            owner.applet.canvasPanel.validate();
            owner.applet.canvasPanel.repaint();
            }

        CyveriaVideoApplet.SystemOutPrintlnWithTime("Loading video file...");
        movie = owner.loadMovie();

    }

    public Movie getMovieFromStart() {
        try {
            if (movie != null) {
                movie.goToBeginning();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return movie;
    }

    public boolean isCancelRequested() {
        return cancelRequested;
    }

    public void requestCancel() {
        cancelRequested = true;
    }
}
