/* Stand-in for QuickTime for Java's Media: one video sample description. */
package quicktime.std.movies.media;

import quicktime.std.StdQTConstants;
import quicktime.std.StdQTException;

public class Media {

    public int getSampleDescriptionCount() {
        return 1;
    }

    public SampleDescription getSampleDescription(int index) throws StdQTException {
        if (index != 1) {
            throw new StdQTException("no sample description " + index);
        }
        return new SampleDescription(StdQTConstants.videoMediaType);
    }
}
