/* Stand-in for QuickTime for Java's SampleDescription. */
package quicktime.std.movies.media;

public class SampleDescription {

    private final int dataFormat;

    public SampleDescription(int dataFormat) {
        this.dataFormat = dataFormat;
    }

    public int getDataFormat() {
        return dataFormat;
    }
}
