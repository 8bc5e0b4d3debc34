package com.cyveria.videoapplet;

import java.io.File;
import java.security.PrivilegedExceptionAction;

class FileFactoryAction implements PrivilegedExceptionAction {

	final String path;

	final CyveriaVideoApplet applet;



	FileFactoryAction(CyveriaVideoApplet applet, String path) {

		this.applet = applet;

		this.path = path;

	}



	public Object run() {

		return new File(path);

	}

}
