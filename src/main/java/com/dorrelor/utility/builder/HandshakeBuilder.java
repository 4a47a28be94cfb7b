/*
 * Writes and checks a connection preamble over a pair of streams. The writer sends a version flag,
 * an optional version, and an encryption flag. When encryption is on, it sets up the cipher, sends
 * a readiness flag, then sends the key through the cipher, and ends with a fixed short marker. The
 * reader consumes the same fields in the same order and throws HandshakeException when versions,
 * encryption settings, key or marker do not match. Both methods return the stream to use after the
 * handshake, which is the cipher-wrapped stream when encryption was set up.
 */
package com.dorrelor.utility.builder;

import com.dorrelor.utility.tools.ByteTools;
import com.dorrelor.utility.tools.CryptUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public final class HandshakeBuilder {

    public static final String DEFAULT_TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * The mode constants let callers tell failure causes apart through getMode, without parsing
     * the message.
     */
    public static class HandshakeException extends Exception {

        public static final int
            MODE_UNSPECIFIED = 0,
            MODE_UNEQUAL_VERSION = 1,
            MODE_INSUFFICIENT_ARGUMENTS = 2,
            MODE_INVALID_KEY = 3;

        private final int mMode;

        public HandshakeException(int mode) {
            super();
            mMode = mode;
        }

        public HandshakeException(int mode, String message) {
            super(message);
            mMode = mode;
        }

        public HandshakeException(int mode, String message, Throwable cause) {
            super(message, cause);
            mMode = mode;
        }

        public int getMode() {
            return mMode;
        }

    }

    public static HandshakeBuilder create() {
        return new HandshakeBuilder(null);
    }

    public static HandshakeBuilder create(Long version) {
        return new HandshakeBuilder(version);
    }

    /**
     * This marker is written last and must be read back unchanged. When encryption is on, it
     * passes through the cipher, so a mismatch also catches a wrong cipher setup.
     */
    private static final short POS_KEY = 12266;
    /**
     * Limits how many key bytes are sent, and how many bytes the reader accepts as the declared
     * key length.
     */
    private static final int MAX_KEY_LEN = 128;

    private final Long mVersion;
    private Cipher mCipher;
    private byte[] mKey;
    private boolean mCrypt;

    private HandshakeBuilder(Long version) {
        mVersion = version;
        mCipher = null;
        mKey = null;
        // Encryption is requested by default but takes effect only once both a cipher and a key
        // are set.
        mCrypt = true;
    }

    public HandshakeBuilder setCrypt(boolean crypt) {
        mCrypt = crypt;
        return this;
    }

    public HandshakeBuilder setCipher(Cipher cipher) {
        mCipher = cipher;
        return this;
    }

    /**
     * On failure, the error is printed and the previous cipher is kept.
     */
    public HandshakeBuilder setDefaultCipher() {
        try {
            mCipher = Cipher.getInstance(DEFAULT_TRANSFORMATION);
        }catch(Throwable t) {
            t.printStackTrace();
        }
        return this;
    }

    public HandshakeBuilder setCipherTransformation(String transformation) throws NoSuchPaddingException, NoSuchAlgorithmException {
        if(transformation != null) {
            mCipher = Cipher.getInstance(transformation);
        }else{
            mCipher = null;
        }
        return this;
    }

    /**
     * Unlike setCipherTransformation, a failure is printed instead of thrown, and the previous
     * cipher stays in place.
     */
    public HandshakeBuilder setCipherTransformationSafely(String transformation) {
        try {
            if (transformation != null) {
                mCipher = Cipher.getInstance(transformation);
            } else {
                mCipher = null;
            }
        }catch(Throwable t) {
            t.printStackTrace();
        }
        return this;
    }

    public HandshakeBuilder setKey(byte[] key) {
        // The array is kept by reference, so changing it later changes what the handshake sends
        // and compares.
        mKey = key;
        return this;
    }

    public OutputStream makeHandshake(OutputStream os) throws IOException {
        if(os == null)
            throw new NullPointerException("No stream attached");

        Long version = mVersion;
        // Encryption is used only when it is enabled and both a cipher and a key are present.
        boolean crypt = mCrypt & (mCipher != null && mKey != null);

        ByteTools.writeBoolean(os, version != null);
        if(version != null)
            ByteTools.writeLong(os, version);

        ByteTools.writeBoolean(os, crypt);

        if(crypt){
            try{
                CryptUtils.initEncryptionCipher(mCipher, os, mKey, null);
            }catch(IOException e){
                throw e;
            }catch(Throwable t){
                t.printStackTrace();
                crypt = false;
            }
            // Tells the reader whether cipher setup worked. If it failed, false is sent and the
            // handshake goes on in plain form, which the reader will reject.
            ByteTools.writeBoolean(os, crypt);
        }

        if(crypt){
            // From here on, the key and the marker are written through the cipher.
            os = CryptUtils.getEncryptionStream(os, mCipher);

            int len = Math.min(mKey.length, MAX_KEY_LEN);
            ByteTools.writeInt(os, len);
            os.write(mKey, 0, len);
        }

        ByteTools.writeShort(os, POS_KEY);

        return os;
    }

    /**
     * It must be configured like the writer: the same version rule, and encryption on or off on
     * both sides.
     */
    public InputStream makeHandshake(InputStream is) throws IOException, HandshakeException {
        if(is == null)
            throw new NullPointerException("No stream attached");

        Long version = mVersion;
        boolean crypt = mCrypt & (mCipher != null && mKey != null);

        if(ByteTools.readBoolean(is)) {
            long remoteVersion = ByteTools.readLong(is);
            // The Long is unboxed here, so values are compared, not references. The versions are
            // checked only when both sides set one.
            if(version != null && version != remoteVersion)
                throw new HandshakeException(HandshakeException.MODE_UNEQUAL_VERSION, "Unequal versions");
        }

        boolean target = ByteTools.readBoolean(is);
        // The remote side encrypts but this side lacks a cipher or key, or has encryption turned
        // off.
        if(target && !crypt)
            throw new HandshakeException(HandshakeException.MODE_INSUFFICIENT_ARGUMENTS, "Insufficient arguments");

        if(crypt && !target)
            throw new HandshakeException(HandshakeException.MODE_UNSPECIFIED, "Encryption required");

        if(crypt){
            boolean ready = true;
            try{
                CryptUtils.initDecryptionCipher(mCipher, is, mKey, null);
            }catch(IOException e){
                throw e;
            }catch(Throwable t){
                t.printStackTrace();
                ready = false;
            }
            // Fails if either local decryption setup or the writer's readiness flag failed.
            ready &= ByteTools.readBoolean(is);
            if(!ready)
                throw new HandshakeException(HandshakeException.MODE_UNSPECIFIED, "Encryption required");
        }

        if(crypt){
            is = CryptUtils.getDecryptionStream(is, mCipher);

            // A negative declared length is rejected. Larger lengths are capped at MAX_KEY_LEN
            // before the key bytes are read and compared with the local key.
            int len = Math.min(ByteTools.readInt(is), MAX_KEY_LEN);
            if(len >= 0) {
                byte[] buffer = new byte[len];
                ByteTools.readFully(is, buffer, 0, len);
                if(!Arrays.equals(mKey, buffer))
                    throw new HandshakeException(HandshakeException.MODE_INVALID_KEY, "Invalid key");
            }else{
                throw new HandshakeException(HandshakeException.MODE_INVALID_KEY, "Invalid key");
            }
        }

        // The marker is read from the decrypting stream when encryption is on, just as it was
        // written.
        target = POS_KEY == ByteTools.readShort(is);
        if(!target)
            throw new HandshakeException(HandshakeException.MODE_UNSPECIFIED, "Invalid position");

        return is;
    }

}
