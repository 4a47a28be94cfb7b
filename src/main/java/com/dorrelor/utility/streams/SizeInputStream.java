/*
 * Passes reads through to another stream and keeps a running count of the bytes consumed by read
 * and skip, which getBytesRead reports.
 */
package com.dorrelor.utility.streams;

import java.io.IOException;
import java.io.InputStream;

public class SizeInputStream extends InputStream {
	private InputStream in;
	private long bytesRead;

	public SizeInputStream(InputStream in) {
		this.in = in;
		bytesRead = 0;
	}
	
	public long getBytesRead() { return bytesRead; }
	
	@Override public int available() throws IOException { return in.available(); }
	
	@Override public int read() throws IOException {
		int r = in.read();
		// -1 marks end of stream and is not counted.
		if(r != -1) bytesRead++;
		return r;
	}
	@Override public int read(byte[] buf) throws IOException { int r = in.read(buf); if(r != -1) bytesRead += r; return r; }
	@Override public int read(byte[] buf, int off, int len) throws IOException { int r = in.read(buf, off, len); if(r != -1) bytesRead += r; return r; }
	/**
	 * The count grows by the amount actually skipped: skip(100) that returns 40 adds 40.
	 */
	@Override public long skip(long n) throws IOException { long max = in.skip(n); bytesRead += max; return max; }
	
	@Override
	public synchronized void close() throws IOException {
		if(in != null) in.close();
		in = null;
	}
}
