package com.cyveria.videoapplet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;

public class FileDataLine extends DataSource {

	public String fileName = "videobuf.mp4";

	public byte[] getBuffer() {

		return buffer;

	}



	int capacity; // initial allocation capacity



	FileInputStream input;

	FileOutputStream output;



	private static final int READ_MODE = 0;

	private static final int WRITE_MODE = 1;



	int size = 0; // count of data currently available

	int state = 0; // Read or Write mode

	byte[] buffer;

	String directory;



	/**

	 * Create a file-backed data line; the size is taken from the existing file.

	 * 

	 * @param initialCapacity

	 *            Initial capacity in bytes

	 * @param path

	 *            File to measure, or null for the default buffer file

	 * @param isPhoto

	 *            Whether the photo buffer file is used instead of the video one

	 */

	public FileDataLine(int initialCapacity, String path, boolean isPhoto) {

		if (isPhoto)

			fileName = "photobuf.jpg";

		this.capacity = initialCapacity;

		state = READ_MODE;

		try {

			this.directory = (String) AccessController
					.doPrivileged(new HomeDirAction(this));

		} catch (PrivilegedActionException e) {

			CyveriaVideoApplet.SystemOutPrintlnWithTime("FileInputStream.priviliges ccc:( " + e);

		}

		File videoFile;

		if (path == null)

			videoFile = new File(directory + fileName);

		else

			videoFile = new File(path);



		System.out.println("before heap");

		System.out.println("aftera heap");

		try {

			FileInputStream sizeInput = new FileInputStream(videoFile);
			this.size = sizeInput.available();
			sizeInput.close();



		} catch (IOException e) {

			e.printStackTrace();

		}

	}



	private void toggleStream() {

		try {

			if (this.state == READ_MODE) {

				if (input != null)

					input.close();

				input = null;

				output = openOutputStream();

				state = WRITE_MODE;

			} else if (this.state == WRITE_MODE) {

				if (output != null) {

					output.flush();

					output.close();

				}

				output = null;

				input = openInputStream();

				state = READ_MODE;

			}

		} catch (IOException e) {

		}

	}



	/**

	 * Append bytes to the backing file

	 * 

	 * @param bytes

	 *            The bytes to append

	 * @param size

	 *            The number of bytes in bytes to append

	 * @return Number of bytes actually added

	 */

	@Override
	public int write(byte[] bytes, int size) {

		if (state == READ_MODE) {

			toggleStream();

		}

		try {

			if (bytes.length < size) {

				System.out.println(bytes.length);

				System.out.println(size);

			}

			output.write(bytes, 0, size);

			output.flush();

			this.size = this.size + size;

			return (size);

		} catch (IOException e) {

			CyveriaVideoApplet.SystemOutPrintlnWithTime("FileDataLine.write error " + e);

		}

		return 0;

	}



	/**

	 * Reads a single byte, switching to read mode if needed

	 * 

	 * @return The data read

	 */

	@Override
	public int read() {

		int value = 0;

		if (state == WRITE_MODE)

			toggleStream();

		try {

			value = (int) input.read();

		} catch (IOException e) {

			CyveriaVideoApplet.SystemOutPrintlnWithTime("FileDataLine.read error " + e);

		}

		return (value);

	}



	/**

	 * Read bytes into the given array, switching to read mode if needed

	 * 

	 * @param bytes

	 *            to put the data in

	 * @return Number of bytes actually stuffed into bytes[]

	 */

	@Override
	public int read(byte[] bytes) {

		if (state == WRITE_MODE)

			toggleStream();



		int count = 0;



		try {

			count = input.read(bytes);

		} catch (IOException e) {

			CyveriaVideoApplet.SystemOutPrintlnWithTime("FileDataLine.read(byte[]) error " + e);

		}



		return (count);

	}



	@Override
	public synchronized void prepareRead() {

		if (this.state == WRITE_MODE)

			toggleStream();

		else

		{
			close(); // in read mode only the input is open
			input = openInputStream();
		}

	}



	/**

	 * Reset to Write mode

	 */

	@Override
	public void reset() {

		try {

			if (input != null)

				input.close();

			if (output != null)

				output.close();

			deleteFile();

			this.state = WRITE_MODE;

			this.size = 0;

			this.output = openOutputStream();

		} catch (IOException e) {

			CyveriaVideoApplet.SystemOutPrintlnWithTime("FileDataLine.reset error " + e);

		}

	}



	/**

	 * Close the streams

	 */

	@Override
	public void close() {

		try {

			if (output != null) {

				output.flush();

				output.close();

			}

			if (input != null) {

				input.close();

			}

		} catch (IOException e) {

			CyveriaVideoApplet.SystemOutPrintlnWithTime("FileDataLine.close error " + e);

		}

	}



	/**

	 * Close InputStream and OutputStream, delete temp file.

	 */

	public void release() {

		this.close();

		deleteFile();

	}



	@Override
	public byte[] readRange(int offset, int length) {

		byte[] bytes = new byte[length];

		try {

			if (input != null)
				input.close();
			input = openInputStream();

			int readSize = 0;

			input.skip(offset);

			while (readSize != length) {

				int count = input.read(bytes, readSize, length - readSize);

				if (count < 0)

					break; // end of file reached before the range was filled

				readSize += count;

			}

		} catch (IOException e) {

			CyveriaVideoApplet.SystemOutPrintlnWithTime("FileDataLine.getBuffer error " + e);

		}

		return bytes;

	}



	@Override
	public long skip(long length) {

		try {

			if (state != READ_MODE)

				return 0;

			return input.skip(length);

		} catch (IOException e) {

			CyveriaVideoApplet.SystemOutPrintlnWithTime("FileDataLine.skip error " + e);

		}

		return 0;

	}



	@Override
	public void flush() {

	}



	@Override
	public int getSize() {

		return this.size;

	}



	private FileInputStream openInputStream() {

		FileInputStream inFile = null;

		String path = AppPaths.getDataDirectory() + fileName;

		try {

			inFile = (FileInputStream) AccessController
					.doPrivileged(new FileInputStreamAction(this, path));

		} catch (PrivilegedActionException e) {

			CyveriaVideoApplet.SystemOutPrintlnWithTime("FileInputStream.priviliges dddd:( " + e);

		}

		return inFile;

	}



	private FileOutputStream openOutputStream() {

		FileOutputStream outFile = null;

		String path = directory + fileName;

		try {

			outFile = (FileOutputStream) AccessController
					.doPrivileged(new FileOutputStreamAction(this, path));

		} catch (PrivilegedActionException e) {

			CyveriaVideoApplet.SystemOutPrintlnWithTime("FileOutputStream.priviliges :( " + e);

		}



		return outFile;

	}



	public boolean deleteFile() {

		String path = directory + fileName;

		try {

			return ((Boolean) AccessController.doPrivileged(new FileDeleteAction(this, path))).booleanValue();



		} catch (PrivilegedActionException e) {

			CyveriaVideoApplet.SystemOutPrintlnWithTime("deletFile.priviliges :( " + e);

		}

		return false;

	}



	public void printSize() {

		CyveriaVideoApplet.SystemOutPrintlnWithTime("size = " + this.size);

	}

}
