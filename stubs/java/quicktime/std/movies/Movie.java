/*
 * Stand-in for QuickTime for Java's Movie: a plain player of the recordings that the native module
 * stand-in writes (stubs/native/videomodule.c): the 8 bytes "CYVREC01", then one block of 1000 bytes
 * for each 100 ms recorded. The movie's time runs with the clock while it is started.
 */
package quicktime.std.movies;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

import quicktime.QTException;
import quicktime.std.StdQTException;
import quicktime.std.movies.media.DataRef;

public class Movie {

    static final String MAGIC = "CYVREC01";
    static final int FRAME_MS = 100;
    static final int FRAME_BYTES = 1000;

    private final int duration;
    private final Track track = new Track();
    private long startedAt = -1;
    private int time;
    private boolean disposed;

    private Movie(int duration) {
        this.duration = duration;
    }

    /**
     * The flags argument is ignored here; in QuickTime it sets how the new movie is made, for
     * example newMovieActive.
     */
    public static Movie fromDataRef(DataRef ref, int flags) throws QTException {
        byte[] magic = new byte[MAGIC.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(ref.getFile()))) {
            in.readFully(magic);
        } catch (IOException e) {
            throw new QTException("cannot open " + ref.getFile() + ": " + e.getMessage());
        }
        if (!MAGIC.equals(new String(magic))) {
            throw new QTException("not a movie: " + ref.getFile());
        }
        long frames = (ref.getFile().length() - MAGIC.length()) / FRAME_BYTES;
        return new Movie((int) frames * FRAME_MS);
    }

    public int getTrackCount() {
        // This stub always reports one track, unlike QuickTime, which counts the movie's tracks.
        return 1;
    }

    public Track getTrack(int index) throws StdQTException {
        if (index != 1) {
            throw new StdQTException("no track " + index);
        }
        return track;
    }

    public synchronized void start() throws StdQTException {
        check();
        if (startedAt < 0) {
            startedAt = System.currentTimeMillis();
        }
    }

    public synchronized void stop() throws StdQTException {
        time = getTime();
        startedAt = -1;
    }

    public synchronized int getTime() throws StdQTException {
        check();
        long t = time + (startedAt < 0 ? 0 : System.currentTimeMillis() - startedAt);
        return (int) Math.min(t, duration);
    }

    /** milliseconds */
    public int getTimeScale() throws StdQTException {
        // This stub fixes the scale at 1000, while in QuickTime each movie has its own time scale.
        return 1000;
    }

    public int getDuration() throws StdQTException {
        return duration;
    }

    public synchronized void setTimeValue(int value) throws StdQTException {
        check();
        time = Math.max(0, Math.min(value, duration));
        if (startedAt >= 0) {
            startedAt = System.currentTimeMillis();
        }
    }

    public void goToBeginning() throws StdQTException {
        setTimeValue(0);
    }

    public boolean isDone() throws StdQTException {
        return getTime() >= duration;
    }

    public synchronized void disposeQTObject() throws QTException {
        disposed = true;
    }

    private void check() throws StdQTException {
        if (disposed) {
            throw new StdQTException("the movie was disposed");
        }
    }
}
