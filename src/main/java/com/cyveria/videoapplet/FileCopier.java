/*
 * Copies one file to another path as a privileged action and replaces any existing destination
 * file. While copying it records a percent progress and a finished flag, which other code can poll
 * through the getters. run returns a Boolean true after a full copy. It returns null when the
 * destination cannot be deleted or created, or when an I/O error occurs.
 */
package com.cyveria.videoapplet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.OverlappingFileLockException;
import java.security.PrivilegedAction;

class FileCopier
    implements PrivilegedAction {

    private boolean finished = false;
    private String source;
    private String destination;
    private boolean cancelled;

	public FileCopier(String from, String to) {
		source = from;
		destination = to;
		progress = 0;
		cancelled = false;
	}

	public Object run() {
		FileInputStream inp = null;
		FileOutputStream out = null;
		try {
			File file = new File(destination);
			if (file.exists()) {
				if (!file.delete()) {
					System.out.println("Cannot delete file " + destination +
									   ". Try another name.");
					return null;
				}
			}
			if (!file.createNewFile()) {
				System.out.println("Cannot create file " + destination);
				return null;
			}
			inp = new FileInputStream(source);
			out = new FileOutputStream(file);
			int pos = 0;
			byte b[] = new byte[100 * 1024];
			int position = 0;
			// The total size comes from available() before any read. The progress division below
			// needs this value to be non-zero.
			int full_size = inp.available();
			System.out.println("Full size " + full_size);
			while ( (position = inp.read(b)) != -1) {
				out.write(b, 0, position);
				pos += position;
				System.out.println("Position " + pos);
				// The widening to long keeps pos × 100 from overflowing int. For example, 204800
				// bytes copied of 1024000 gives 20.
				setProgress((int) ((long) pos * 100 / full_size));
			}
			inp.close();
			out.close();
			finished = true;
			// cancelled is also set to true on success, so isCancelled reports true after a
			// completed copy.
			setCancelled(true);
		}
		catch (OverlappingFileLockException ex) {
			System.out.println("File is locked");
			ex.printStackTrace();
			return null;
		}
		catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		finally {
			// These closes also run after an early return or an exception. Closing a stream that
			// the success path already closed has no further effect.
			try { if (inp != null) inp.close(); } catch (IOException ex) {}
			try { if (out != null) out.close(); } catch (IOException ex) {}
		}
		System.out.println("Copied");
		return new Boolean(finished);
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	private int progress;
}
