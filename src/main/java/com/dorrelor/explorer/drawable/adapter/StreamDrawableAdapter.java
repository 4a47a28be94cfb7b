package com.dorrelor.explorer.drawable.adapter;

import com.dorrelor.explorer.interfaces.fetcher.InputStreamFetcher;

/**
 * Base for adapters that load from a stream opened on demand through a fetcher.
 */
public abstract class StreamDrawableAdapter extends BaseDrawableAdapter {
    /**The input stream fetcher to get the input stream which will be used to load the image.*/
    protected final InputStreamFetcher inputStreamFetcher;

    /**
     * Constructor to create a new StreamDrawableAdapter with a stream.
     * @param inputStreamFetcher InputStreamFetcher to open the InputStream
     * to load the image drawable later on.
     */
    public StreamDrawableAdapter(InputStreamFetcher inputStreamFetcher) {
        // Fails at construction rather than later inside the background load.
        if(inputStreamFetcher == null) throw new NullPointerException("Input stream fetcher cannot be null");
        this.inputStreamFetcher = inputStreamFetcher;
    }
}
