/*
 * Wraps an InputStream and forwards every read, skip and mark call to it, while recording closure
 * by setting the wrapped reference to null. After close, getOrThrow makes most calls fail with an
 * IOException saying "Stream closed". close can close the wrapped stream, depending on
 * mIsClosable, and then an optional extra Closeable, and reports the first failure.
 */
package com.dorrelor.utility.streams;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamWrapper extends InputStream {
	protected InputStream mIn;
	/**
	 * Whether close() also closes mIn; false leaves the caller's stream open.
	 */
	protected boolean mIsClosable;
	/**
	 * An extra resource that is closed after mIn, for example something the stream depends on.
	 */
	protected Closeable mClosable;
	
	public InputStreamWrapper(InputStream in) { mIn = in; mIsClosable = true; mClosable = null; }
	public InputStreamWrapper(InputStream in, boolean isClosable) { mIn = in; mIsClosable = isClosable; mClosable = null; }
	public InputStreamWrapper(InputStream in, boolean isClosable, Closeable closable) { mIn = in; mIsClosable = isClosable; mClosable = closable; }
	
	public boolean isClosed() { return mIn == null; }

	protected InputStream getOrThrow() throws IOException {
		if(mIn == null) throw new IOException("Stream closed");
		return mIn;
	}

	@Override public int read() throws IOException { return getOrThrow().read(); }
	@Override public int read(byte[] buffer) throws IOException { return read(buffer, 0, buffer.length); }
	@Override public int read(byte[] buffer, int offset, int length) throws IOException { return getOrThrow().read(buffer, offset, length); }
	@Override public long skip(long n) throws IOException { return getOrThrow().skip(n); }
	@Override public int available() throws IOException { return getOrThrow().available(); }
	/**
	 * After close, markSupported reports false and mark does nothing, where other calls throw.
	 */
	@Override public boolean markSupported() { return mIn != null && mIn.markSupported(); }
	@Override public synchronized void mark(int readlimit) { if(mIn != null) mIn.mark(readlimit); }
	@Override public synchronized void reset() throws IOException { getOrThrow().reset(); }
	@Override public void close() throws IOException {
		Throwable err = null;
    	
    	try {
    		InputStream in = mIn;
    		// The reference is cleared before closing, so the wrapper counts as closed even if
    		// in.close throws, and a second close is a no-op.
    		mIn = null;
    		if(mIsClosable && in != null) in.close();
    	}catch(Throwable e) {
    		err = e;
    	}
    	try {
			Closeable closable = mClosable;
			mClosable = null;
    		if(closable != null) closable.close();
    	}catch(Throwable e) {
    		// The extra resource is still closed after a stream error; only the first error is
    		// kept.
    		if(err == null) err = e;
    	}
    	
    	// Runtime and IO exceptions are rethrown as they are; any other Throwable is wrapped in an
    	// IOException.
    	if(err instanceof RuntimeException) throw (RuntimeException) err;
    	if(err instanceof IOException) throw (IOException) err;
    	if(err != null) throw new IOException("An error occurred", err);
	}
}
