package com.dorrelor.utility.streams.entry;

import java.io.IOException;
import java.io.OutputStream;

/**
 * BufferedEntryOutputStream uses a buffer to write the entries. The data written to a {@link BufferedEntryOutputStream}
 * is stored in a buffer first and if the buffer is full or {@link #endEntry()} or {@link #flush()} is called, the
 * buffer is written out. Because of this buffer, an extra long-value (length) and byte (footer) is serialized to the
 * output stream. The full entry has the following structure: {1 (long: length of data written)}{2 (variable length:
 * actual data)}{3 (byte: footer)}.
 */
public class BufferedEntryOutputStream extends OutputStream {

	/**
	 * Each writeBuffer call emits one chunk: an 8-byte big-endian length, that many bytes, and a
	 * footer of 0 if more chunks of the same entry follow or 1 if the entry ends. One entry can
	 * therefore span several chunks.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 8192;
	private static final int ENTRY_HEADER_SIZE = Long.BYTES;

	private final Object lock;

	private OutputStream out;
	private final byte[] headerBuffer;
	private byte[] buffer;
	private final int size;
	private int count;
	private boolean open;

	/**
	 * Create a new {@link BufferedEntryOutputStream} with a specific buffer size.
	 * @param out The output stream the data should be written to.
	 * @param size The size of the buffer for this stream.
	 */
	public BufferedEntryOutputStream(OutputStream out, int size) {
		this.lock = new Object();
		this.headerBuffer = new byte[ENTRY_HEADER_SIZE];

		if(size <= 0) throw new IllegalArgumentException("Size <= 0");

		this.out = out;
		this.buffer = new byte[size];
		this.size = size;
		this.count = 0;
		this.open = false;
	}

	/**
	 * Create a new {@link BufferedEntryOutputStream} with a default buffer size of {@value #DEFAULT_BUFFER_SIZE}.
	 * @param out The output stream the data should be written to.
	 */
	public BufferedEntryOutputStream(OutputStream out) {
		this(out, DEFAULT_BUFFER_SIZE);
	}

	private OutputStream getStreamOrThrow() throws IOException {
		OutputStream out = this.out;
		if(out == null) throw new IOException("Stream closed");

		return out;
	}
	private byte[] getBufferOrThrow() throws IOException {
		byte[] buffer = this.buffer;
		if(buffer == null) throw new IOException("No buffer - Stream closed");

		return buffer;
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
	 * Start a new entry. If there already is an entry open, the old one will be closed ({@link #endEntry()}) first.
	 * @throws IOException If something went wrong or if the stream is closed.
	 * @see #isEntryOpen()
	 */
	public void beginEntry() throws IOException {
		synchronized (lock) {
			getStreamOrThrow();
			if(open)
				endEntry();

			open = true;
		}
	}

	/**
	 * Write the remaining bytes of the current entry to the output stream. If there is no entry open, nothing happens.
	 * @throws IOException If something went wrong or if the stream is closed.
	 * @see #isEntryOpen()
	 */
	public void endEntry() throws IOException {
		synchronized (lock) {
			OutputStream out = getStreamOrThrow();
			byte[] buffer = getBufferOrThrow();
			if(!open) return;

			// Runs even when nothing is buffered, so an entry always ends with a final chunk. An
			// empty final chunk is the 9 bytes {0}{1}.
			writeBuffer(out, buffer, true);
			open = false;
		}
	}

	@Override
	public void write(int b) throws IOException {
		synchronized (lock) {
			OutputStream out = getStreamOrThrow();
			byte[] buffer = getBufferOrThrow();
			throwIfNoEntry();

			// A full buffer is only sent once another byte arrives, so the last buffer-full goes
			// out in the final chunk. With size 4, writing 4 bytes then calling endEntry gives one
			// chunk {4}{data}{1} instead of {4}{data}{0}{0}{1}.
			if(count >= size)
				writeBuffer(out, buffer, false);

			int space = size - count;
			// After writeBuffer, count is 0 and size is positive, so this only guards that
			// invariant.
			if(space <= 0) throw new IOException("Cannot write to buffer");

			buffer[count++] = (byte)b;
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
			byte[] buffer = getBufferOrThrow();
			// A negative offset, a negative length, or int overflow of off + len sets the sign bit
			// of the combined value.
			if((off | len | (off + len) | (b.length - (off + len))) < 0)
				throw new IndexOutOfBoundsException();
			throwIfNoEntry();

			for(int i = 0; i < len;) {
				if(count >= size)
					writeBuffer(out, buffer, false);

				int space = Math.min(size - count, len - i);
				if(space <= 0) throw new IOException("Cannot write to buffer");

				System.arraycopy(b, off + i, buffer, count, space);

				count += space;
				i += space;
			}
		}
	}

	@Override
	public void flush() throws IOException {
		synchronized (lock) {
			OutputStream out = getStreamOrThrow();
			byte[] buffer = getBufferOrThrow();

			// Skipping an empty buffer avoids an empty non-final chunk on every flush. With no
			// entry open, nothing is buffered.
			if(open && count > 0)
				writeBuffer(out, buffer, false);

			out.flush();
		}
	}

	@Override
	public void close() throws IOException {
		try {
			OutputStream out = this.out;
			// Cleared first so that later calls fail with "Stream closed" even if flushing or
			// closing throws.
			this.out = null;

			if(out != null) {
				IOException exception;

				try {
					byte[] buffer = this.buffer;
					if(open && buffer != null) {
						writeBuffer(out, buffer, true);
						open = false;
					}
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

				// An exception from close replaces one from flush, so only one is thrown.
				try {
					out.close();
				} catch (IOException e) {
					exception = e;
				}

				if(exception != null)
					throw exception;
			}
		} finally {
			// Nulled in every case, so the buffer-based methods report the stream as closed.
			buffer = null;
		}
	}

	private void writeBuffer(OutputStream out, byte[] buffer, boolean finished) throws IOException {
		if(count < 0 || count > size) throw new IOException("Invalid position");

		writeHeader(out, count);
		if(count > 0) out.write(buffer, 0, count);
		writeFooter(out, finished);

		count = 0;
	}

	private void writeHeader(OutputStream out, long length) throws IOException {
		// Big-endian, so a length of 300 becomes 00 00 00 00 00 00 01 2C.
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
