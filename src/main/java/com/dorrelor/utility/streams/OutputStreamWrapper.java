/*
 * Forwards writes to a wrapped OutputStream and marks closure by setting the wrapped reference to
 * null, after which getOrThrow throws "Stream closed". close flushes, then closes the wrapped
 * stream if mIsClosable is set, then closes an optional extra Closeable. It rethrows one of the
 * errors it collected.
 */
package com.dorrelor.utility.streams;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamWrapper extends OutputStream {
	protected OutputStream mOut;
	protected boolean mIsClosable;
	protected Closeable mClosable;

	public OutputStreamWrapper(OutputStream out) { mOut = out; mIsClosable = true; mClosable = null; }
	public OutputStreamWrapper(OutputStream out, boolean isClosable) { mOut = out; mIsClosable = isClosable; mClosable = null; }
	public OutputStreamWrapper(OutputStream out, boolean isClosable, Closeable closable) { mOut = out; mIsClosable = isClosable; mClosable = closable; }

	public boolean isClosed() { return mOut == null; }

	protected OutputStream getOrThrow() throws IOException {
		if(mOut == null) throw new IOException("Stream closed");
		return mOut;
	}

	@Override public void write(int b) throws IOException { getOrThrow().write(b); }
	@Override public void write(byte[] buffer) throws IOException { write(buffer, 0, buffer.length); }
	@Override public void write(byte[] buffer, int offset, int count) throws IOException { getOrThrow().write(buffer, offset, count); }
	@Override public void flush() throws IOException { getOrThrow().flush(); }

	@Override public void close() throws IOException {
		Throwable err = null;

		try {
			// Flushing goes through getOrThrow, so a second close fails at this point with "Stream
			// closed".
			flush();
		}catch(Throwable e) {
			err = e;
		}
    	try {
    		OutputStream out = mOut;
    		mOut = null;
    		if(mIsClosable && out != null) out.close();
    	}catch(Throwable e) {
    		// An error from closing the stream takes the place of any error from flush.
    		err = e;
    	}
    	try {
			Closeable closable = mClosable;
			mClosable = null;
    		if(closable != null) closable.close();
    	}catch(Throwable e) {
    		// An error from the extra resource is kept only if no earlier step failed.
    		if(err == null) err = e;
    	}

    	if(err instanceof RuntimeException) throw (RuntimeException) err;
    	if(err instanceof IOException) throw (IOException) err;
    	if(err != null) throw new IOException("An error occurred", err);
	}
}
