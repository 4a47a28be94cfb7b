/*
 * Provides AES helpers that turn arbitrary key bytes into an AES key, create random IVs, and wrap
 * byte streams with cipher streams. On encryption the 16-byte IV is written in the clear ahead of
 * the ciphertext, and on decryption it is read back from the start of the stream, so both sides
 * must use the same layout. The byte-array overloads hash the key and delegate to the SecretKey
 * overloads, which check arguments, initialise the cipher and then wrap the stream. The "Safely"
 * variants turn any checked failure into an IllegalStateException.
 */
package com.dorrelor.utility.tools;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A simple AES encrypt/decrypt helper class.
 */
public final class CryptUtils{

    /**
     * Matches the 16-byte AES block size and fixes both how many IV bytes are written or read and
     * the size of generated IVs.
     */
    public static final int IV_LENGTH = 16;

    /**
     * Turns the null that genKey returns when SHA-256 is unavailable into a checked exception, so
     * the byte-array overloads never pass a null key on.
     */
    public static SecretKey genKeyOrThrow(byte[] key) throws InvalidKeyException{
        SecretKey k;
        k = genKey(key);
        if(k == null)
            throw new InvalidKeyException("Unable to create key");
        return k;
    }

    /**
     * Hashes the key bytes with SHA-256, so input of any length, for example a 5-byte password,
     * becomes a 32-byte AES-256 key. The same input always gives the same key.
     */
    public static SecretKey genKey(byte[] key){
        if(key == null)
            throw new NullPointerException("No key bytes attached");
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(key, 0, key.length);
            key = sha.digest();
            return new SecretKeySpec(key, "AES");
        } catch (NoSuchAlgorithmException e) {
            // Returns null only when the platform lacks SHA-256; null key bytes throw before this
            // point.
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] genIvBytes(byte[] seed){
        return genBytes(seed, IV_LENGTH);
    }

    public static byte[] genIvBytes(){
        return genBytes(IV_LENGTH);
    }

    public static byte[] genBytes(byte[] seed, int length){
        return genBytes(seed, new byte[length]);
    }

    public static byte[] genBytes(int length){
        return genBytes(new byte[length]);
    }

    /**
     * Fills out in place and returns that same array. If SecureRandom fails, the failure is only
     * printed and the array comes back unfilled.
     */
    public static byte[] genBytes(byte[] seed, byte[] out){
        try {
            (new SecureRandom(seed)).nextBytes(out);
        }catch(Throwable t){
            t.printStackTrace();
        }
        return out;
    }

    public static byte[] genBytes(byte[] out){
        try {
            (new SecureRandom()).nextBytes(out);
        }catch(Throwable t){
            t.printStackTrace();
        }
        return out;
    }

    public static void writeIvBytes(OutputStream out, byte[] iv) throws IOException{
        // Writes exactly the first 16 bytes, so iv must hold at least that many. Extra bytes are
        // not written.
        out.write(iv, 0, IV_LENGTH);
    }

    public static byte[] readIvBytes(InputStream in) throws IOException{
        return readIvBytes(in, null);
    }

    /**
     * A caller-supplied buffer must hold at least 16 bytes. The IV is read into its start and the
     * same buffer is returned.
     */
    public static byte[] readIvBytes(InputStream in, byte[] buffer) throws IOException{
        if(buffer == null)
            buffer = new byte[IV_LENGTH];
        return readBytes(in, buffer, 0, IV_LENGTH);
    }

    /**
     * Loops because a single read may return fewer bytes than asked for. It ends only once len
     * bytes are stored from start, or throws EOFException when the stream ends first.
     */
    public static byte[] readBytes(InputStream in, byte[] buffer, int start, int len) throws IOException{
        int i;
        int pos = 0;
        while(pos < len){
            i = in.read(buffer, start + pos, len - pos);
            pos += i;
            if(i < 0)
                throw new EOFException("Sudden end of stream");
        }
        return buffer;
    }

    public static Cipher initEncryptionCipher(Cipher cipher, OutputStream out, byte[] key, byte[] iv) throws InvalidKeyException, IOException{
        return initEncryptionCipher(cipher, out, genKeyOrThrow(key), iv);
    }

    public static Cipher initEncryptionCipher(Cipher cipher, OutputStream out, SecretKey key, byte[] iv) throws InvalidKeyException, IOException{
        if(cipher == null)
            throw new NullPointerException("No cipher attached");
        if(key == null)
            throw new NullPointerException("No key attached");
        // The IV is written to out only when a stream is given. Without one, the cipher is
        // initialised with no IV and out is never touched.
        if(out != null){
            if(iv == null)
                iv = genIvBytes();
            // The IV goes into the stream before any encrypted data, which is the header that
            // initDecryptionCipher reads back.
            writeIvBytes(out, iv);
            try {
                cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
                // If the cipher rejects the IV, it is initialised without one, but the IV bytes
                // already written stay in the stream.
                cipher.init(Cipher.ENCRYPT_MODE, key);
            }
        }else
            cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher;
    }

    public static Cipher initDecryptionCipher(Cipher cipher, InputStream in, byte[] key, byte[] iv) throws InvalidKeyException, IOException{
        return initDecryptionCipher(cipher, in, genKeyOrThrow(key), iv);
    }

    public static Cipher initDecryptionCipher(Cipher cipher, InputStream in, SecretKey key, byte[] iv) throws InvalidKeyException, IOException{
        if(cipher == null)
            throw new NullPointerException("No cipher attached");
        if(key == null)
            throw new NullPointerException("No key attached");
        // A given iv is used as is and nothing is read from in. The IV is read from the stream
        // only when iv is null, so callers must match how the encrypting side stored it.
        if(in != null){
            if(iv == null){
                iv = new byte[IV_LENGTH];
                iv = readIvBytes(in, iv);
            }
            try {
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
                cipher.init(Cipher.DECRYPT_MODE, key);
            }
        }else
            cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher;
    }

    public static CipherOutputStream getEncryptionStream(OutputStream out, Cipher cipher, byte[] key, byte[] iv) throws IOException, InvalidKeyException{
        return getEncryptionStream(out, cipher, genKeyOrThrow(key), iv);
    }

    public static CipherOutputStream getEncryptionStream(OutputStream out, Cipher cipher, SecretKey key, byte[] iv) throws IOException, InvalidKeyException{
        if(out == null)
            throw new NullPointerException("No stream attached");
        if(cipher == null)
            throw new NullPointerException("No cipher attached");
        if(key == null)
            throw new NullPointerException("No key attached");
        // Writes the IV header to out before the wrapping stream exists, so everything written
        // through the returned stream follows the IV.
        cipher = initEncryptionCipher(cipher, out, key, iv);
        return getEncryptionStream(out, cipher);
    }

    public static CipherOutputStream getEncryptionStream(OutputStream out, Cipher cipher){
        return new CipherOutputStream(out, cipher);
    }

    public static CipherInputStream getDecryptionStream(InputStream in, Cipher cipher, byte[] key, byte[] iv) throws IOException, InvalidKeyException{
        return getDecryptionStream(in, cipher, genKeyOrThrow(key), iv);
    }

    public static CipherInputStream getDecryptionStream(InputStream in, Cipher cipher, SecretKey key, byte[] iv) throws IOException, InvalidKeyException{
        if(in == null)
            throw new NullPointerException("No stream attached");
        if(cipher == null)
            throw new NullPointerException("No cipher attached");
        if(key == null)
            throw new NullPointerException("No key attached");
        // Consumes the 16 IV bytes from in when iv is null, so the returned stream starts reading
        // at the ciphertext.
        cipher = initDecryptionCipher(cipher, in, key, iv);
        return getDecryptionStream(in, cipher);
    }

    public static CipherInputStream getDecryptionStream(InputStream in, Cipher cipher){
        return new CipherInputStream(in, cipher);
    }

    public static OutputStream getEncryptionStreamSafely(OutputStream out, Cipher cipher, byte[] key, byte[] iv){
        // Checked outside the try, so a null stream surfaces as a plain NullPointerException
        // rather than being wrapped.
        if(out == null)
            throw new NullPointerException("No stream attached");
        try {
            return getEncryptionStream(out, cipher, key, iv);
        }catch(Throwable t){
            t.printStackTrace();
            // Any failure, including a key that could not be built or an I/O error while writing
            // the IV, is rethrown unchecked with the cause attached.
            throw new IllegalStateException("Unable to create encryption stream", t);
        }
    }

    public static OutputStream getEncryptionStreamSafely(OutputStream out, Cipher cipher, SecretKey key, byte[] iv){
        if(out == null)
            throw new NullPointerException("No stream attached");
        try {
            return getEncryptionStream(out, cipher, key, iv);
        }catch(Throwable t){
            t.printStackTrace();
            throw new IllegalStateException("Unable to create encryption stream", t);
        }
    }

    public static InputStream getDecryptionStreamSafely(InputStream in, Cipher cipher, byte[] key, byte[] iv){
        if(in == null)
            throw new NullPointerException("No stream attached");
        try {
            return getDecryptionStream(in, cipher, key, iv);
        }catch(Throwable t){
            t.printStackTrace();
            throw new IllegalStateException("Unable to create decryption stream", t);
        }
    }

    public static InputStream getDecryptionStreamSafely(InputStream in, Cipher cipher, SecretKey key, byte[] iv){
        if(in == null)
            throw new NullPointerException("No stream attached");
        try {
            return getDecryptionStream(in, cipher, key, iv);
        }catch(Throwable t){
            t.printStackTrace();
            throw new IllegalStateException("Unable to create decryption stream", t);
        }
    }

    private CryptUtils(){
        // Throws so the class cannot be instantiated even through reflection.
        throw new UnsupportedOperationException();
    }

}//CryptUtils
