/*
 * Wraps a fixed byte array as a read-only DataSource. Only readRange and getSize do work; write,
 * read, reset, prepareRead, close and flush all throw UnsupportedOperationException.
 */
package com.cyveria.videoapplet;

import java.io.ByteArrayInputStream;

public class ByteArrayBuffer extends DataSource {

	byte[] data;
	/**
	 * Size of data, fixed by the constructor; getSize returns it and the readRange error message
	 * quotes it.
	 */
	int length = 0;
	
	public ByteArrayBuffer(byte[] data){
		
		this.data = data;
		length = data.length;
	}

	@Override
	public int write(byte[] buffer, int length) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int read() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void reset() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void prepareRead() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void close() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void flush() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public byte[] readRange(int offset, int length) {
		
		byte[] result = new byte[length];
		
		ByteArrayInputStream is = new ByteArrayInputStream(data);
		int i = 0;
		is.skip(offset);
		// Loops because one read may return fewer bytes than asked. A negative count means the
		// array ended first and raises the exception. Example: with 10 bytes, offset 8 and length
		// 4, the loop copies 2 bytes and then gets -1. A length of 0 returns an empty array
		// without reading.
		while (i != length) {
			int count = is.read(result, i, length - i);
			if (count < 0)
				throw new IndexOutOfBoundsException("range " + offset + "+" + length + " is past the end of " + this.length + " bytes");
			i += count;
		}
		return result;
	}

	@Override
	public int getSize() {
		
		return length;
	}

}
