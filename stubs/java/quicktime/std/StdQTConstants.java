/* Stand-in for QuickTime for Java's quicktime.std.StdQTConstants: the two constants used here. */
package quicktime.std;

public interface StdQTConstants {

    int newMovieActive = 1;
    /** the four-character code 'vide' */
    int videoMediaType = 0x76696465;
}
