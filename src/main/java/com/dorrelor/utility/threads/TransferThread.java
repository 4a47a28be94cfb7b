/*
 * Copies everything from one input stream into one output stream on its own thread, then closes
 * both. with() only builds the thread, while transfer() also starts it and returns it so callers
 * can join it. run() does the copy once and reports failures only through the Android log, never
 * to the caller.
 */
package com.dorrelor.utility.threads;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;

public final class TransferThread
        extends Thread
{
    public static final TransferThread with(InputStream is, OutputStream os) {
        return new TransferThread(is, os);
    }

    public static final TransferThread transfer(InputStream is, OutputStream os) {
        TransferThread t = TransferThread.with(is, os);
        t.start();
        return t;
    }


    private final InputStream is;
    private final OutputStream os;
    private boolean used;

    /**
     * Both streams are required up front, so a null one fails here with NullPointerException
     * instead of later inside run().
     */
    public TransferThread(InputStream is, OutputStream os) {
        if(is == null) throw new NullPointerException("No input stream attached");
        if(os == null) throw new NullPointerException("No output stream attached");
        this.is = is;
        this.os = os;
        used = false;
    }

    public boolean isUsed() {
        return used;
    }


    @Override
    public void run() {
        // Guards against a second direct call to run(), since the streams are already closed after
        // the first copy.
        if(used){
            Log.w(getClass().getSimpleName(), "Already used");
            return;
        }
        used = true;
        byte[] buffer = new byte[1024];
        int n;
        try{
            // Copies chunks of at most 1024 bytes until read returns -1. For example, a 2500-byte
            // source might arrive as 1024, 1024 and 452 bytes.
            while((n = is.read(buffer)) >= 0){
                os.write(buffer, 0, n);
            }
            os.flush();
        }catch(Exception e){
            Log.e(getClass().getSimpleName(), "Exception transferring file", e);
        }catch(Throwable t){
            Log.e(getClass().getSimpleName(), "Error transferring file", t);
            try{
                System.gc();
            }catch(Throwable ignore){}
        }finally{
            try{
                is.close();
            }catch(Throwable ignore){}
            try{
                os.close();
            }catch(Throwable ignore){}
        }
    }
}
