/*
 * A privileged action that downloads the given URL in 4 KB chunks into key.txt in the data
 * directory. It returns Boolean true when any bytes arrived, and false for a malformed URL, an I/O
 * error or an empty body.
 */
package com.cyveria.videoapplet;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.PrivilegedAction;

final class UrlDownloader implements PrivilegedAction {
	final String url;

	UrlDownloader(String url) {
		this.url = url;
	}

	public Object run() {
		byte[] buffer = new byte[4096];
		URLConnection conn = null;
		InputStream in = null;
		DataInputStream dis = null;
		FileOutputStream fos = null;
		int len = 0;
		int totalLen = 0;
		try {
			URL u = new URL(url);
			conn = u.openConnection();
			// The content length is only logged, and it is -1 when unknown; the loop below reads
			// until end of stream whatever it says.
			len = conn.getContentLength();
			System.out.println("Dll length = " + len);
			System.out.println("url.openStream . . .");
			in = conn.getInputStream();
			BufferedInputStream bufferedIn = new BufferedInputStream(in);
			dis = new DataInputStream(bufferedIn);
			fos = new FileOutputStream(new File(AppPaths.getDataDirectory()
					+ System.getProperty("file.separator") + "key.txt"));
			int bytesRead = 0;
			// read returns -1 at end of stream, which ends the loop; a zero-byte read just
			// repeats.
			while (bytesRead != -1) {
				bytesRead = dis.read(buffer);
				if (bytesRead > 0) {
					totalLen += bytesRead;
					fos.write(buffer, 0, bytesRead);
					fos.flush();
				}
			}
			dis.close();
			in.close();
			fos.close();
			// An empty download is thrown as an IOException so that it returns false through the
			// same handler as read errors.
			IOException getExe = new IOException();
			if (totalLen != 0) {
				System.out.println(totalLen + " bytes have been copied");
				return new Boolean(true);
			} else {
				throw getExe;
			}
		} catch (MalformedURLException mue) {
			System.err.println(mue.toString());
			return new Boolean(false);
		} catch (IOException ie) {
			System.out.println("cannot download file!");
			ie.printStackTrace();
			return new Boolean(false);
		}

	}
}
