package com.dorrelor.utility.threads.network;

import java.io.IOException;

// Static form of the fetcher's default method.
public final class SocketThread$SocketFetcher$_CC {
    /**
     * Delegates to the instance's fetch() and returns the result typed as Object.
     */
    public static Object $default$fetch(SocketThread.SocketFetcher fetcher) throws IOException {
        return fetcher.fetch();
    }


}
