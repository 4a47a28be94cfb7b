package com.dorrelor.utility.streams;

import android.media.MediaDataSource;

import java.io.IOException;
import java.io.InputStream;

/**
 * Gives random access over a forward-only stream by skipping ahead, and by reopening the stream
 * for backward reads.
 */
public class InputStreamMediaDataSource extends MediaDataSource {
	private InputStream stream;
	private long streamLength, lastReadEndPosition;
	private boolean closed;

	private StreamFetcher fetcher;

	public InputStreamMediaDataSource(StreamFetcher fetcher) {
		this.fetcher = fetcher;

		stream = getStream();
		streamLength = getStreamLength();
		lastReadEndPosition = 0;

		closed = false;
	}

	private InputStream getStream() {
		if(closed) return null;

		try {
			return fetcher.openInputStream();
		}catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}
	/**
	 * The fetcher's length is preferred; available() may cover only part of the data. If both give
	 * 0, every readAt returns -1.
	 */
	private long getStreamLength() {
		try {
			long len = fetcher.getStreamLength();
			if(len > 0) return len;
		}catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			if(stream == null) stream = getStream();
			if(stream != null) {
				long len = stream.available();
				if(len > 0) return len;
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}

		return 0;
	}

	@Override public synchronized void close() throws IOException {
		try {
			if(stream != null) stream.close();
			stream = null;
		}catch (Exception ex) {
		}

		closed = true;
	}

	@Override public synchronized int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
		if(stream == null) {
			stream = getStream();
			if(stream == null) return -1;
		}

		if(position >= streamLength) return -1;
		// The read is clamped to the end, e.g. length 100, position 90, size 20 gives size 10.
		if(position + size > streamLength) size -= (position + size) - streamLength;
		// Seeking backwards requires reopening the stream
		if(position < lastReadEndPosition) {
			try { stream.close(); }catch (Exception ex) { }
			lastReadEndPosition = 0;
			stream = getStream();
			if(stream == null) return -1;
			streamLength = getStreamLength();
		}
		// A short skip is reported as end of data.
		if(stream.skip(position - lastReadEndPosition) != position - lastReadEndPosition) return -1;

		int read = stream.read(buffer, offset, size);

		// This is the stream's current offset, and the next call measures its skip from here.
		lastReadEndPosition = position + read;

		return read;
	}

	@Override public synchronized long getSize() throws IOException { return streamLength; }

	public interface StreamFetcher {
		InputStream openInputStream();
		long getStreamLength();
	}
}
