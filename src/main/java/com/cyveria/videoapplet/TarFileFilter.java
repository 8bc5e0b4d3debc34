/*
 * A file filter that accepts only names ending in ".tar", case-sensitively; directories are judged
 * by their name too.
 */
package com.cyveria.videoapplet;

import java.io.File;
import java.io.FileFilter;

class TarFileFilter implements FileFilter {



	public boolean accept(File f) {

		if (f.getName().endsWith(".tar")) {

			return true;

		} else {

			return false;

		}

	}

}
