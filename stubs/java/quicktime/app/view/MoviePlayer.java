/* Stand-in for QuickTime for Java's MoviePlayer: holds the movie it shows. */
package quicktime.app.view;

import quicktime.QTException;
import quicktime.std.movies.Movie;

public class MoviePlayer {

    final Movie movie;

    public MoviePlayer(Movie movie) throws QTException {
        this.movie = movie;
    }
}
