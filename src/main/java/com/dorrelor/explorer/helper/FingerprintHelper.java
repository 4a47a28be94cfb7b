/*
 * Checks fingerprint hardware and enrollment, builds a CryptoObject around a keystore cipher, and
 * wraps FingerprintManagerCompat authentication in a restartable handler. FingerprintHandler needs
 * a non-null CryptoObject before startAuth will authenticate. startAuth first calls stopAuth, then
 * runs the onStart hook, builds the restart Runnable and authenticates with a fresh
 * CancellationSignal. System callbacks are dropped unless running is true, and are otherwise
 * forwarded to an optional delegate callback. With autoRestart on, an error schedules a restart
 * after RESTART_DELAY and a success restarts at once; with it off, a success stops authentication.
 */
package com.dorrelor.explorer.helper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat.AuthenticationCallback;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat.AuthenticationResult;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat.CryptoObject;
import androidx.core.os.CancellationSignal;

import javax.crypto.Cipher;

public class FingerprintHelper {
    
    
    /**
     * Returns false for a null context, for API levels below 23 (M), when no hardware is detected,
     * or when any exception is thrown while querying; otherwise true.
     */
    public static final boolean isHardwareSupported(Context context) {
        if(context == null)
            return false;
    	try {
    	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        		return false;
        	if(!FingerprintManagerCompat.from(context).isHardwareDetected())
            	return false;
    	} catch (Exception xex) {
    		return false;
    	}
    	return true;
    }
    
    /**
     * Runs the same checks as isHardwareSupported and also needs at least one enrolled
     * fingerprint, so a device with a sensor but nothing enrolled gives false.
     */
    public static final boolean isFingerprintAvailable(Context context) {
        if(context == null)
            return false;
    	try {
    	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        		return false;
        	FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
        	if(!fingerprintManager.isHardwareDetected())
            	return false;
        	if(!fingerprintManager.hasEnrolledFingerprints())
            	return false;
    	} catch (Exception xex) {
    		return false;
    	}
    	return true;
    }
    
    /**
     * Passes the fixed alias "fingerprint_key" to both generateKey and initCipher, so every call
     * runs generateKey on that same alias before the cipher is built; any exception is printed and
     * turns into null.
     */
    public static final Cipher createCipher() {
        String KeystoreName = "fingerprint_key";
        try {
            KeystoreHelper keystoreHelper = new KeystoreHelper();
            keystoreHelper.generateKey(KeystoreName);
            return keystoreHelper.initCipher(KeystoreName);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Returns null when createCipher gave null or the CryptoObject constructor threw, so callers
     * must check the result before handing it to FingerprintHandler.
     */
    public static final CryptoObject createCryptoObject() {
        Cipher cipher = createCipher();
        if(cipher != null) {
            try {
                return new CryptoObject(cipher);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }
    
    public static class FingerprintHandler extends FingerprintManagerCompat.AuthenticationCallback {
        
        /**
         * Milliseconds that onAuthenticationError waits before the posted runnable restarts
         * authentication.
         */
        private static final long RESTART_DELAY = 5000; //5 Sec
        /**
         * A new signal is made by each startAuth; while it is still null (before the first start),
         * stopAuth does nothing and returns false.
         */
        private CancellationSignal cancellationSignal;
        private AuthenticationCallback callback;
        private FingerprintManagerCompat manager;
        private Context context;
        private CryptoObject cryptoObject;
        private boolean autoRestart;
        private Handler handler;
        private Runnable runnable;
        /**
         * Every callback checks this flag, so events that arrive after stopAuth are ignored.
         */
        private boolean running;
        
        public FingerprintHandler(Context context) {
            this(context, null);
        }
    	
    	/**
    	 * A null context throws NullPointerException; a null cryptoObject is accepted here, but
    	 * startAuth returns false until setCryptoObject supplies one.
    	 */
    	public FingerprintHandler(Context context, CryptoObject cryptoObject) {
    	    if(context == null)
    	        throw new NullPointerException("No context attached");
    	    this.context = context;
    	    this.manager = FingerprintManagerCompat.from(context);
    	    this.cryptoObject = cryptoObject;
    	}
    	
    	public void setCryptoObject(CryptoObject cryptoObject) {
    	    this.cryptoObject = cryptoObject;
    	}
    	
    	public void setAutoRestart(boolean restart) {
    	    this.autoRestart = restart;
    	}
    	
        public boolean isRunning() {
            return running;
        }
        
    	public FingerprintHandler setCallback(AuthenticationCallback callback) {
            this.callback = callback;
            return this;
    	}
    	
        /**
         * Steps run in order: stop any previous session, validate, run the onStart hook, set
         * running, build the runnable, then authenticate. When cryptoObject is null or
         * USE_FINGERPRINT is not granted it returns false, and stopAuth has already run by then.
         */
        public boolean startAuth() {
            stopAuth();
            if(cryptoObject == null)
                return false;
            if(ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
                return false;
            try {
                onStart();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            running = true;
            try {
                // The Handler is created lazily with the no-argument constructor, so it binds to
                // the Looper of the thread that first calls startAuth.
                if(handler == null)
                    handler = new Handler();
                // Each start replaces the runnable, and stopAuth can only remove the latest one.
                // When it fires while running and autoRestart are both true, it calls onRestart
                // and then startAuth; otherwise it stops.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(running && autoRestart) {
                                try {
                                    onRestart();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                startAuth();
                            } else {
                                stopAuth();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };
            } catch (Exception ex) {
                ex.printStackTrace();
            }
    	    try {
    	        cancellationSignal = new CancellationSignal();
    	        // Called with flags 0 and a null Handler, and this object receives the results. If
    	        // authenticate throws, running is reset so later callbacks are ignored, and false
    	        // is returned.
    	        manager.authenticate(cryptoObject, 0, cancellationSignal, this, null);
    	        return true;
            } catch (Exception ex) {
    	        ex.printStackTrace();
                running = false;
    	        return false;
            }
        }
        
    	/**
    	 * Returns false only if no session was ever started. Otherwise it calls onStop, clears
    	 * running, removes any pending restart and cancels the signal; the signal is kept
    	 * afterwards, so repeated calls run onStop and cancel again.
    	 */
    	public boolean stopAuth() {
    	    if(cancellationSignal == null)
    	        return false;
            try {
                onStop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            running = false;
    	    try {
    	        if(handler != null && runnable != null)
    	            handler.removeCallbacks(runnable);
            } catch (Exception ignored) { }
            try {
                cancellationSignal.cancel();
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        
        /**
         * Empty hooks for subclasses: onRestart runs before an automatic restart, onStart at each
         * start and onStop at each stop; callers print any exception from them and do not
         * propagate it.
         */
        public void onRestart() {
        
        }
        
        public void onStart() {
        
        }
        
    	public void onStop() {
    	
        }
        
        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
    	    // The restart is scheduled before the delegate is told. Example: with autoRestart on,
    	    // an error at time t posts the runnable for t+5000 ms, and it restarts only if running
    	    // is still true then.
    	    if(!running) return;
    	    try {
                if(autoRestart && handler != null && runnable != null)
                    handler.postDelayed(runnable, RESTART_DELAY);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
    	    try {
                if(callback != null) callback.onAuthenticationError(errMsgId, errString);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            if(!running) return;
            try {
                if(callback != null) callback.onAuthenticationHelp(helpMsgId, helpString);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
        @Override
        public void onAuthenticationFailed() {
            if(!running) return;
            try {
                if(callback != null) callback.onAuthenticationFailed();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
        @Override
        public void onAuthenticationSucceeded(AuthenticationResult result) {
            // With autoRestart on, startAuth stops the current session and starts a new one, so
            // running stays true; with it off, running becomes false. In both cases the delegate
            // is notified afterwards.
            if(!running) return;
            try {
                if(!autoRestart)
                    stopAuth(); //stop on successful login
                else
                    startAuth(); //restart on successful login
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                if(callback != null) callback.onAuthenticationSucceeded(result);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
    }
    
}
