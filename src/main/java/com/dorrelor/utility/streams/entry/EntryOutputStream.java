package com.dorrelor.utility.streams.entry;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the bytes to the {@code out} stream without a buffer. This limits the dynamic use of this stream, but
 * removes some extra data (initial long-value + final byte) that would be written on every flush incase the buffer
 * would be used. An entry should be written with a defined 'length' at its beginning. That is necessary for the
 * {@code EntryInputStream} to know how much to read. If it should be imaginable to write an entry without knowing the
 * length first, use the {@code BufferedEntryOutputStream}, which uses a buffer (slower, dynamic).
 */
public class EntryOutputStream extends OutputStream {

	/**
	 * Each allocate writes a chunk header and the data bytes follow. A later allocate writes
	 * footer 0 and another header, and end writes footer 1. A reader sees all chunks up to end as
	 * one entry.
	 */
	private static final int ENTRY_HEADER_SIZE = Long.BYTES;

	private final Object lock;

	private OutputStream out;
	private final byte[] headerBuffer;
	private long size;
	private long count;
	private boolean open;
	private byte[] skipBuffer;

	public EntryOutputStream(OutputStream out) {
		this.lock = new Object();
		this.headerBuffer = new byte[ENTRY_HEADER_SIZE];

		this.out = out;
		this.size = 0;
		this.count = 0;
		this.open = false;
		// A newly allocated array is all zeros, which serves as the padding.
		this.skipBuffer = new byte[512];
	}

	private OutputStream getStreamOrThrow() throws IOException {
		OutputStream out = this.out;
		if(out == null) throw new IOException("Stream closed");

		return out;
	}
	private void throwIfNoEntry() throws IOException {
		if(!open) throw new IOException("No entry");
	}

	/**
	 * @return True if an entry is currently opened.
	 * @throws IOException If the stream is closed.
	 */
	public boolean isEntryOpen() throws IOException {
		synchronized (lock) {
			getStreamOrThrow();
			return open;
		}
	}

	/**
	 * Only work if an entry is currently opened ({@link #isEntryOpen()}).
	 * @return The total length of the current entry (remaining bytes + already written bytes).
	 * @throws IOException If something went wrong.
	 */
	public long getLength() throws IOException {
		synchronized (lock) {
			getStreamOrThrow();

			// -1 means no entry is open. Lengths are otherwise never negative.
			if(!open)
				return -1;

			return Math.max(size, 0);
		}
	}

	/**
	 * Only work if an entry is currently opened ({@link #isEntryOpen()}).
	 * @return The remaining length (bytes, that need to be written).
	 * @throws IOException If something went wrong.
	 */
	public long getRemainingLength() throws IOException {
		synchronized (lock) {
			getStreamOrThrow();

			if(!open)
				return -1;

			return Math.max(size - count, 0);
		}
	}

	/**
	 * If the previous entry was not completely filled, writes the remaining data ('\0' as bytes) and allocates a new
	 * stream with the given length.
	 * @param length The length of the new entry.
	 * @throws IOException If something went wrong.
	 */
	public void allocate(long length) throws IOException {
		synchronized (lock) {
			OutputStream out = getStreamOrThrow();

			// Padding first brings count up to size, which writeNext requires before writing the
			// footer.
			if(open) {
				while (size - count > 0) {
					long left = size - count;
					if(left > Integer.MAX_VALUE)
						left = Integer.MAX_VALUE;
					int space = Math.min(skipBuffer.length, (int)left);
					if(space <= 0) throw new IOException("Cannot skip any bytes");

					out.write(skipBuffer, 0, space);
					count += space;
				}
			}

			// On an open entry this adds a chunk to the same entry rather than starting a new one.
			writeNext(out, length, false);
		}
	}

	/**
	 * Defines the end of this entry. If an entry was open beforehand and it is not filled yet, all remaining data is
	 * written ('\0' as bytes) and the entry is finished. If there is no entry opened yet it will do nothing.
	 * @throws IOException if something went wrong.
	 */
	public void end() throws IOException {
		synchronized (lock) {
			OutputStream out = getStreamOrThrow();

			if(open) {
				while (size - count > 0) {
					long left = size - count;
					if(left > Integer.MAX_VALUE)
						left = Integer.MAX_VALUE;
					int space = Math.min(skipBuffer.length, (int)left);
					if(space <= 0) throw new IOException("Cannot skip any bytes");

					out.write(skipBuffer, 0, space);
					count += space;
				}

				// The -1 length is never checked, because finished returns before any header is
				// written.
				writeNext(out, -1, true);
			}
		}
	}

	@Override
	public void write(int b) throws IOException {
		synchronized (lock) {
			OutputStream out = getStreamOrThrow();
			throwIfNoEntry();

			// Counts the bytes past the allocated length. With 0 remaining this is 1.
			long overflow = 1 - (size - count);

			if(overflow > 0)
				throw new IOException("Exceeded end by " + overflow + " byte(s)");

			out.write(b & 0xff);
			count += 1;
		}
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		synchronized (lock) {
			OutputStream out = getStreamOrThrow();
			if((off | len | (off + len) | (b.length - (off + len))) < 0)
				throw new IndexOutOfBoundsException();
			throwIfNoEntry();

			// Whatever fits is written before the exception, so an overflowing call is partial.
			// With 3 bytes left and len 5, 3 bytes go out and the message reports 2.
			long space = size - count;
			if(space > 0 && len > 0) {
				int bytes = (int)space;
				// A remainder above Integer.MAX_VALUE would wrap when cast, so it is clamped.
				if(bytes != space) bytes = Integer.MAX_VALUE;

				bytes = Math.min(len, bytes);

				out.write(b, off, bytes);
				count += bytes;
			}

			// With no space left, the full len is reported as overflow.
			long overflow = len - space;
			if(overflow > 0)
				throw new IOException("Exceeded end by " + overflow + " byte(s)");
		}
	}

	@Override
	public void flush() throws IOException {
		OutputStream out = getStreamOrThrow();
		out.flush();
	}

	@Override
	public void close() throws IOException {
		try {
			OutputStream out = this.out;
			// Cleared first so later calls fail with "Stream closed" even if flushing or closing
			// throws. No footer is written for an open entry.
			this.out = null;

			if(out != null) {
				IOException exception;

				try {
					out.flush();
					exception = null;
				} catch (IOException e) {
					exception = e;
				} catch (Throwable t) {
					try {
						out.close();
					} catch (IOException ignored) {}
					throw t;
				}

				try {
					out.close();
				} catch (IOException e) {
					exception = e;
				}

				if(exception != null)
					throw exception;
			}
		} finally {
			skipBuffer = null;
		}
	}

	/**
	 * Requires the current chunk to be filled exactly.
	 */
	private void writeNext(OutputStream out, long length, boolean finished) throws IOException {
		if(open) {
			if(count != size) throw new IOException("Invalid position");

			writeFooter(out, finished);

			if(finished) {
				open = false;
				return;
			}
		}

		if(length < 0)
			throw new IndexOutOfBoundsException("Invalid length");

		writeHeader(out, length);
		size = length;
		count = 0;
		open = true;
	}

	private void writeHeader(OutputStream out, long length) throws IOException {
		headerBuffer[0] = (byte)(length >>> 56);
		headerBuffer[1] = (byte)(length >>> 48);
		headerBuffer[2] = (byte)(length >>> 40);
		headerBuffer[3] = (byte)(length >>> 32);
		headerBuffer[4] = (byte)(length >>> 24);
		headerBuffer[5] = (byte)(length >>> 16);
		headerBuffer[6] = (byte)(length >>> 8);
		headerBuffer[7] = (byte)(length >>> 0);

		out.write(headerBuffer, 0, headerBuffer.length);
	}

	private void writeFooter(OutputStream out, boolean finished) throws IOException {
		out.write(finished ? 1 : 0);
	}

}
