/*
 * Wraps a native Cocoa view as an AWT component: the native method creates the view, and the size
 * methods bound its layout between 320 by 240 and 640 by 480.
 */
package com.cyveria.videoapplet;

import com.apple.eawt.CocoaComponent;

import java.awt.Component;
import java.awt.Dimension;

public class CyveriaCocoaComponent extends CocoaComponent {

	public CyveriaCocoaComponent() {
		System.out.println("CocoaComponent constructor invoked...");
	}

	public native long createNSViewLong();

	@Override
	public int createNSView() {
		System.out.println("createNSView() invoked...");
		long createNSView = this.createNSViewLong();
		// The native handle is narrowed to int because createNSView must return int, so any upper
		// 32 bits of the long are dropped.
		int castedNSView = (int) createNSView;
		return castedNSView;
	}

	@Override
	public Dimension getMaximumSize() {
		return new Dimension(640, 480);
	}

	@Override
	public Dimension getMinimumSize() {
		return new Dimension(320, 240);
	}

	@Override
	public Dimension getPreferredSize() {
		// The preferred size is the maximum, 640 by 480.
		return getMaximumSize();
	}

	public Component getComponent() {
		return this;
	}

}
