package com.dorrelor.utility.streams.entry;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the byte stream written by {@link EntryOutputStream} or {@link BufferedEntryOutputStream}. Makes sure to only
 * read the data, that has actually been written with the {@link EntryOutputStream}. The input stream has a similar
 * additional API as the {@link EntryOutputStream} that allows reading chunks of data.
 */
public class EntryInputStream extends InputStream {

	/**
	 * size and count track the current chunk only. An entry stays open across chunks until a
	 * footer of 1 is read.
	 */
	private static final int ENTRY_HEADER_SIZE = Long.BYTES;

	private final Object lock;

	private InputStream in;
	private long size;
	private long count;
	private boolean open;
	private final byte[] headerBuffer;

	public EntryInputStream(InputStream in) {
		this.lock = new Object();
		this.headerBuffer = new byte[ENTRY_HEADER_SIZE];

		this.in = in;
		this.size = 0;
		this.count = 0;
		this.open = false;
	}

	private InputStream getStreamOrThrow() throws IOException {
		InputStream in = this.in;
		if(in == null) throw new IOException("Stream closed");

		return in;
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
	 * Drop all remaining bytes of this entry and load the next entry. If no entry is available, the next entry will
	 * not be opened (-> open entry = false).
	 * @return True if the next entry is opened.
	 * @throws IOException If something went wrong or the stream is closed.
	 */
	public boolean nextEntry() throws IOException {
		synchronized (lock) {
			InputStream in = getStreamOrThrow();
			if(open) closeEntry();

			readNext(in);
			return open;
		}
	}

	/**
	 * Close the current entry, if any is opened. Drops all remaining bytes of this entry.
	 * @throws IOException If something went wrong or the stream was closed.
	 */
	public void closeEntry() throws IOException {
		synchronized (lock) {
			InputStream in = getStreamOrThrow();

			// Each pass skips the rest of one chunk, then reads its footer. The loop ends when the
			// footer is 1, or when the stream ends between entries.
			while (open) {
				while (size - count > 0) {
					long left = size - count;
					long skipped = in.skip(left);

					if(skipped == 0 && in.read() >= 0)
						skipped = 1;

					if(skipped <= 0)
						throw new EOFException("Open entry, but stream ended");

					if(skipped > left)
						throw new IOException("Skipped more bytes than expected");

					count += skipped;
				}

				readNext(in);
			}
		}
	}

	@Override
	public int read() throws IOException {
		synchronized (lock) {
			InputStream in = getStreamOrThrow();

			// Loops past zero-length chunks and chunk boundaries until there is data or the entry
			// is finished.
			while (open && size - count <= 0)
				readNext(in);

			// -1 marks the end of the current entry, not of the stream. nextEntry must be called
			// to go on.
			if(!open) //End (no entry left)
				return -1;

			int b = in.read();
			if(b < 0)
				throw new EOFException("Open entry, but stream ended");

			count += 1;
			return b & 0xff;
		}
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		synchronized (lock) {
			InputStream in = getStreamOrThrow();
			if((off | len | (off + len) | (b.length - (off + len))) < 0)
				throw new IndexOutOfBoundsException();

			int bytes = 0;
			reading: while (open && bytes < len) {
				while (bytes < len && size - count > 0) {
					int limit = (int)(size - count);
					// A chunk remainder above Integer.MAX_VALUE would wrap when cast, so it is
					// clamped.
					if(limit != size - count) limit = Integer.MAX_VALUE;

					int request = Math.min(len - bytes, limit);
					int read = in.read(b, off + bytes, request);

					if(read < 0)
						throw new EOFException("Open entry, but stream ended");

					// A zero-byte read returns what has been read so far instead of looping.
					if(read == 0)
						break reading; //Could not read more -> might be end

					if(read > request)
						throw new IOException("Read more bytes than expected");

					count += read;
					bytes += read;
				}

				// Reached only after the chunk is used up, so readNext sees count == size.
				if(bytes < len)
					readNext(in);
			}

			// With len 0 and an entry open, this returns 0, not -1.
			return !open && bytes <= 0 ? -1 : bytes;
		}
	}

	@Override
	public long skip(long n) throws IOException {
		synchronized (lock) {
			InputStream in = getStreamOrThrow();
			long skipped = 0;

			skipping: while (open && n > 0) {
				while (n > 0 && size - count > 0) {
					long request = Math.min(n, size - count);
					long skip = in.skip(request);

					if(skip < 0)
						throw new EOFException("Open entry, but stream ended");

					if(skip == 0)
						break skipping; //Could not skip more -> probably needs read

					if(skip > request)
						throw new IOException("Skipped more bytes than expected");

					count += skip;
					skipped += skip;
					n -= skip;
				}

				if(n > 0)
					readNext(in);
			}

			return skipped;
		}
	}

	@Override
	public int available() throws IOException {
		synchronized (lock) {
			InputStream in = getStreamOrThrow();
			if(!open) return 0;

			long available = in.available();
			// Limited to the current chunk. Later chunks are not counted because headers and
			// footers sit between them.
			available = Math.min(size - count, available);

			int i = (int)available;
			if(i != available) i = Integer.MAX_VALUE;

			return Math.max(i, 0);
		}
	}

	@Override
	public void close() throws IOException {
		InputStream in = this.in;
		this.in = null;
		if(in != null) in.close();
	}

	private void readNext(InputStream in) throws IOException {
		// On an open entry the footer decides what follows: 0 means another chunk header, 1 closes
		// the entry.
		if(open) {
			if(count != size) throw new IOException("Invalid position");

			Boolean finished = readFooter(in);

			if(finished == null)
				throw new EOFException("Open entry, but stream ended");

			if(finished) {
				open = false;
				return;
			}
		}

		Long length = readHeader(in);

		// Fewer than 8 header bytes between entries, including a partial header, is treated as the
		// end of all entries.
		if(length == null) {
			if(open) //If open -> Unexpected end, else: No more entries
				throw new EOFException("Open entry, but stream ended");

			return;
		}

		// A header with its top bit set decodes to a negative length.
		if(length < 0)
			throw new IndexOutOfBoundsException("Invalid length");

		size = length;
		count = 0;
		open = true;
	}

	private Long readHeader(InputStream in) throws IOException {
		byte[] header = headerBuffer;
		// Both values are 8.
		int bytes = Math.max(header.length, ENTRY_HEADER_SIZE);
		bytes = readBytes(in, header, 0, bytes);

		if(bytes < ENTRY_HEADER_SIZE)
			return null;

		long length = 0;

		length += (long)(header[0] & 0xff) << 56;
		length += (long)(header[1] & 0xff) << 48;
		length += (long)(header[2] & 0xff) << 40;
		length += (long)(header[3] & 0xff) << 32;
		length += (long)(header[4] & 0xff) << 24;
		length += (long)(header[5] & 0xff) << 16;
		length += (long)(header[6] & 0xff) << 8;
		length += (long)(header[7] & 0xff) << 0;

		return length;
	}

	private Boolean readFooter(InputStream in) throws IOException {
		int b = in.read();

		if(b < 0) return null;
		else if(b == 0) return false;
		else if(b != 1) throw new IOException("Invalid footer");
		else return true;
	}

	protected static int readBytes(InputStream in, byte[] b, int off, int len) throws IOException {
		if((off | len | (off + len) | (b.length - (off + len))) < 0)
			throw new IndexOutOfBoundsException();

		int bytes = 0;
		// Stops early only at end of stream, so a short count means the stream ended.
		while (bytes < len) {
			int read = in.read(b, off + bytes, len - bytes);

			if(read < 0) break;
			bytes += read;
		}

		return bytes;
	}

}
