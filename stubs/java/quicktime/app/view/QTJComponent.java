/* Stand-in for QuickTime for Java's QTJComponent. */
package quicktime.app.view;

import javax.swing.JComponent;

public interface QTJComponent {

    JComponent asJComponent();
}
