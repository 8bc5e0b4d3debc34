/* Stand-in for QuickTime for Java's quicktime.QTSession: counts the open sessions. */
package quicktime;

public final class QTSession {

    private static int opened;

    public static synchronized void open() throws QTException {
        opened++;
    }

    public static synchronized void close() throws QTException {
        if (opened == 0) {
            throw new QTException("no QuickTime session is open");
        }
        opened--;
    }
}
