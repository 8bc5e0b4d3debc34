/* Stand-in for QuickTime for Java's Track. */
package quicktime.std.movies;

import quicktime.std.movies.media.Media;

public class Track {

    private final Media media = new Media();

    public Media getMedia() {
        return media;
    }
}
