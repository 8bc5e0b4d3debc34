/* Stand-in for QuickTime for Java's DataRef: a reference to a local file by its file: URL. */
package quicktime.std.movies.media;

import java.io.File;

import quicktime.QTException;

public class DataRef {

    private final File file;

    public DataRef(String url) throws QTException {
        if (!url.startsWith("file:")) {
            throw new QTException("only file: references are supported: " + url);
        }
        file = new File("/" + url.substring(5).replaceFirst("^/+", ""));
    }

    public File getFile() {
        return file;
    }
}
