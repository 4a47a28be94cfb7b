package com.dorrelor.utility.helper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;
import java.util.Stack;

/**
 * A helper class that is supposed to help in closing
 * multiple {@link Closeable}s or {@link AutoCloseable}s.
 * <p>
 * You can {@code add} a closable to this instance.
 * Once you want to close all of them, you can always finally call
 * {@link #close()} once to close all of the closables once.
 */
public final class SessionHelper {

    /**
     * The stack makes closing LIFO: the last closable added is closed first.
     */
    private final Stack<Closeable> closeables = new Stack<>();

    /**
     * Creates an instance, that helps to close closables.
     * @return the new created instance
     */
    @NonNull
    public static SessionHelper createSession() {
        return new SessionHelper();
    }

    private SessionHelper() {
    }

    /**
     * This command adds a closable to the queue of closables.
     * @param c the closable to close later
     */
    public synchronized void add(@Nullable Closeable c) {
        if (c == null)
            return;

        try {
            closeables.push(c);
        } catch (Exception e) {
        } catch (Throwable tt) {
            tt.printStackTrace();
        }
    }

    /**
     * This command adds a closable to the queue of closables.
     * @param c the closable to close later
     */
    public synchronized void add(@Nullable AutoCloseable c) {
        if (c == null)
            return;

        try {
            // Wrapping lets AutoCloseables share the Closeable stack. Any exception from close,
            // including an IOException, reaches callers as an IOException, so the session's
            // closeWithoutFail and closeQuietly swallow it.
            closeables.push(new Closeable() {
                @Override
                public void close() throws IOException {
                    try {
                        // Qualified with the class name because an unqualified close(c) would
                        // resolve against the anonymous Closeable's own close() and not compile.
                        SessionHelper.close(c);
                    } catch (Exception e) {
                        throw new IOException(e);
                    }
                }
            });
        } catch (Exception e) {
        } catch (Throwable tt) {
            tt.printStackTrace();
        }
    }

    /**
     * This function closes all closables.
     * <p>
     * {@link IOException}s are swallowed on spot, any other failure is printed.
     */
    public synchronized void closeWithoutFail() {
        // Each entry is popped before it is closed, so a failing entry is not retried. Failures
        // are caught per entry, so the loop always empties the stack.
        Closeable c;
        while (!closeables.isEmpty()) {
            c = closeables.pop();
            if (c == null)
                continue; // ignore null
            closeWithoutFail(c);
        }
    }

    /**
     * This function closes all closables without making any
     * noise, if wrong happens.
     * <p>
     * Catched exceptions are just ignored, which should handle
     * "probably" invalid closes.
     */
    public synchronized void closeQuietly() {
        Closeable c;
        while (!closeables.isEmpty()) {
            c = closeables.pop();
            if (c == null)
                continue; // ignore null
            // Only IOExceptions are caught per entry, so a runtime exception ends the loop and
            // leaves the remaining entries on the stack.
            closeQuietly(c);
        }
    }

    /**
     * This function closes all closables.
     * @throws IOException which by the way will interrupt
     * this function in the process.
     */
    public synchronized void close() throws IOException {
        // The first IOException ends the loop. The failing entry has already been popped, and the
        // rest stay on the stack for a later call.
        Closeable c;
        while (!closeables.isEmpty()) {
            c = closeables.pop();
            if (c == null)
                continue; // ignore null
            close(c);
        }
    }

    /**
     * This function closes a {@link Closeable}, ignoring {@link IOException}s
     * and printing any other failure.
     * @param c the closable to close
     * @see #closeQuietly(Closeable)
     */
    public static void closeWithoutFail(@Nullable Closeable c) {
        try {
            close(c);
        } catch (IOException e) {
            // swallow
        } catch (Throwable tt) {
            tt.printStackTrace();
        }
    }

    /**
     * This function closes a {@link Closeable} quietly without
     * making any noise.
     * @param c the closable to close
     * @see #closeWithoutFail(Closeable)
     */
    public static void closeQuietly(@Nullable Closeable c) {
        try {
            close(c);
        } catch (IOException e) {
            // swallow
        }
    }

    /**
     * This is a helper method for a simple null check.
     * @param c the Closeable to close
     */
    public static void close(@Nullable Closeable c) throws IOException  {
        if (c == null)
            return;

        c.close();
    }

    /**
     * This function closes a {@link AutoCloseable}, ignoring {@link IOException}s
     * and printing any other failure.
     * @param c the closable to close
     * @see #closeQuietly(AutoCloseable)
     */
    public static void closeWithoutFail(@Nullable AutoCloseable c) {
        // Because close(AutoCloseable) throws Exception, anything other than an IOException,
        // checked or unchecked, is printed rather than swallowed.
        try {
            close(c);
        } catch (IOException e) {
            // swallow
        } catch (Throwable tt) {
            tt.printStackTrace();
        }
    }

    /**
     * This function closes a {@link AutoCloseable} quietly without
     * making any noise.
     * @param c the closable to close
     * @see #closeWithoutFail(AutoCloseable)
     */
    public static void closeQuietly(@Nullable AutoCloseable c) {
        // Catches Exception, so unlike closeQuietly(Closeable), runtime failures are swallowed
        // too. Errors still propagate.
        try {
            close(c);
        } catch (Exception e) {
            // swallow
        }
    }

    /**
     * This is a helper method for a simple null check.
     * @param c the {@link AutoCloseable} to close
     */
    public static void close(@Nullable AutoCloseable c) throws Exception {
        if (c == null)
            return;

        c.close();
    }

}
