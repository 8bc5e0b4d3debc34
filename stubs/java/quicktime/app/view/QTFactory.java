/* Stand-in for QuickTime for Java's QTFactory: the movie's view is a plain dark panel. */
package quicktime.app.view;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JPanel;

import quicktime.QTException;

public final class QTFactory {

    public static QTJComponent makeQTJComponent(MoviePlayer player) throws QTException {
        JPanel view = new JPanel();
        view.setBackground(Color.DARK_GRAY);
        return () -> view;
    }
}
