/*
 * Privileged action that reads a whole file, either as raw bytes (mode 1) or as text (mode 0, the
 * default). run returns the result and also keeps it in content or bytes, so callers of
 * doPrivileged can read it back through the getters. I/O failures are logged and reported by
 * writing an AppletConfig status code into bytes[0] instead of throwing.
 */
package com.cyveria.videoapplet;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.PrivilegedAction;

	class FileReaderAction implements PrivilegedAction {
		private File file;
		private String content; 
		/**
		 * Starts with one element so an error code has somewhere to go even when no file data was
		 * read.
		 */
		private byte [] bytes = new byte[1];
		/**
		 * 1 selects binary reading; with 0, run returns content, and with any other value it
		 * returns bytes.
		 */
		private byte binaryMode = 0;
		
		public FileReaderAction(File file) {
			this.file = file;
		}

		public FileReaderAction(File file, byte pMode) {
			this.file = file;
			this.binaryMode = pMode;
		}
		
		public Object run() {
			content = "";
			FileInputStream is = null;
			try {
                // for binary files
                if (binaryMode == 1) {
                    long length = file.length();
                    is = new FileInputStream(file);
                    // The array is sized from File.length, and readFully then fills exactly that
                    // many bytes.
                    bytes = new byte[(int) length];
                    // one read may return less than the whole file
                    new DataInputStream(is).readFully(bytes);
                    is.close();
                    // for text files
                } else {
                    is = new FileInputStream(file);
                    BufferedReader in = new BufferedReader(new InputStreamReader(is));
                    String str = "";
                    while ((str = in.readLine()) != null) {
                        // readLine drops line terminators, so lines are joined with nothing
                        // between them; a file holding "a\nb" yields "ab".
                        content = content + str;
                    }
                    in.close();
                }
			} catch (FileNotFoundException fnfe) {
				CyveriaVideoApplet.SystemOutPrintlnWithTime("ReadFile ex " + fnfe);
				bytes[0] = (byte) AppletConfig.READ_FILE_NOT_FOUND;
			} catch (IOException ioe) {
				CyveriaVideoApplet.SystemOutPrintlnWithTime("ReadFile ex " + ioe);
				bytes[0] = (byte) AppletConfig.READ_FILE_ERROR;
			} finally {
				// Closes the stream again on every path, including after an exception, and ignores
				// a failure to close.
				try { if (is != null) is.close(); } catch (IOException ioe) {}
			}
			// After an error in text mode, run returns whatever lines were read before the
			// failure.
			if (binaryMode == 0) {
				return content;
			} else {
				return bytes;
			}
		}

		public String getContent() {
			return this.content;
		}

		public byte[] getBytes(){
			return this.bytes;
		}
	}
