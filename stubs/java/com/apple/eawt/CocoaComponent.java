/* Stand-in for Apple's com.apple.eawt.CocoaComponent: a plain Canvas; no NSView exists here. */
package com.apple.eawt;

import java.awt.Canvas;

public abstract class CocoaComponent extends Canvas {

    public abstract int createNSView();
}
