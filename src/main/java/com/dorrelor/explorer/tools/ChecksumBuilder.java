/*
 * Computes hex message digests of files or streams with MD5, SHA-1, SHA-256 or SHA-512, and checks
 * a given checksum against them. Every path ends in calculateChecksum(InputStream, Builder), which
 * feeds the stream in 8 KiB chunks into the MessageDigest named by the Builder and lets the
 * Builder render the result as text. PaddedHexBuilder and ByteHexBuilder are the two renderers.
 * The Checksum enum reaches the public calculate methods by reflection, so a caller can pick the
 * algorithm as a value.
 */
package com.dorrelor.explorer.tools;

import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ChecksumBuilder {
    /**
     * Tries each algorithm in turn and compares case-insensitively, so one call accepts a checksum
     * of any of the four kinds; the file is read again for each attempt. An empty checksum or a
     * null file gives false, but a file that cannot be opened throws from calculateChecksum
     * instead.
     */
    public static boolean check(String checksum, File file) {
        if (!TextUtils.isEmpty(checksum) && file != null) {
            String calculatedChecksum = calculateMD5(file);
            if (calculatedChecksum != null && calculatedChecksum.equalsIgnoreCase(checksum))
                return true;

            calculatedChecksum = calculateSHA1(file);
            if (calculatedChecksum != null && calculatedChecksum.equalsIgnoreCase(checksum))
                return true;

            calculatedChecksum = calculateSHA256(file);
            if (calculatedChecksum != null && calculatedChecksum.equalsIgnoreCase(checksum))
                return true;


            calculatedChecksum = calculateSHA512(file);
            if (calculatedChecksum != null && calculatedChecksum.equalsIgnoreCase(checksum))
                return true;
        }
        return false;
    }

    /**
     * 32 hex digits is 128 bits. PaddedHexBuilder left-pads to that width.
     */
    public static String calculateMD5(File file) {
        return calculateChecksum(file, new PaddedHexBuilder("MD5", 32));
    }
    public static String calculateMD5(InputStream inputStream) {
        return calculateChecksum(inputStream, new PaddedHexBuilder("MD5", 32));
    }

    /**
     * 40 hex digits are SHA-1's 160 bits, and the digest is requested under the name "SHA1".
     */
    public static String calculateSHA1(File file) {
        return calculateChecksum(file, new PaddedHexBuilder("SHA1", 40));
    }
    public static String calculateSHA1(InputStream inputStream) {
        return calculateChecksum(inputStream, new PaddedHexBuilder("SHA1", 40));
    }

    /**
     * ByteHexBuilder pads each byte to two digits, so no total width is needed: SHA-256 gives 64
     * characters.
     */
    public static String calculateSHA256(File file) {
        return calculateChecksum(file, new ByteHexBuilder("SHA-256"));
    }
    public static String calculateSHA256(InputStream inputStream) {
        return calculateChecksum(inputStream, new ByteHexBuilder("SHA-256"));
    }

    public static String calculateSHA512(File file) {
        return calculateChecksum(file, new ByteHexBuilder("SHA-512"));
    }
    public static String calculateSHA512(InputStream inputStream) {
        return calculateChecksum(inputStream, new ByteHexBuilder("SHA-512"));
    }


    /**
     * A file that cannot be opened surfaces as a RuntimeException, unlike the null returned for a
     * bad builder; the overload below closes the opened stream.
     */
    public static String calculateChecksum(File file, Builder builder) {
        try {
            return calculateChecksum(new FileInputStream(file), builder);
        } catch (final FileNotFoundException e) {
            throw new RuntimeException("File not found", e);
        }
    }
    /**
     * Returns null for a null stream or builder, an invalid builder or an algorithm MessageDigest
     * does not know, and turns read errors into a RuntimeException. The stream is closed on each
     * of these exits, so the caller gives up ownership of it.
     */
    public static String calculateChecksum(InputStream inputStream, Builder builder) {
        if(inputStream == null || builder == null) {
            closeWithoutFail(inputStream);
            return null;
        }
        try {
            if (!builder.isValid())
                return null;
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance(builder.getAlgorithm());
            } catch (NoSuchAlgorithmException e) {
                return null;
            }

            final byte[] bytes = new byte[8192];
            int byteCount;
            try {
                // read returns -1 at the end of the stream, which ends the loop, and only the
                // bytes actually read go into the digest.
                while ((byteCount = inputStream.read(bytes)) > 0) {
                    digest.update(bytes, 0, byteCount);
                }
                return builder.build(digest.digest());
            } catch (IOException e) {
                throw new RuntimeException("Unable to process file", e);
            }
        } finally {
            closeWithoutFail(inputStream);
        }
    }

    /**
     * An IOException on close is ignored; any other Throwable is printed and swallowed, so closing
     * never throws.
     */
    private static final void closeWithoutFail(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Each constant lists names of ChecksumBuilder methods to look up by reflection; the parameter
     * type then chooses between the File and InputStream overloads.
     */
    public enum Checksum {
        MD5("calculateMD5", "calculateMD5"),
        SHA1("calculateSHA1", "calculateSHA1"),
        SHA256("calculateSHA256", "calculateSHA256"),
        SHA512("calculateSHA512", "calculateSHA512");


        private String[] methods;

        private Checksum(String... methods) {
            this.methods = methods;
        }

        /**
         * Any reflection failure gives null, including a RuntimeException thrown inside the
         * invoked method, which arrives wrapped in InvocationTargetException. A missing file
         * therefore yields null here, while calculateMD5(File) would throw.
         */
        public String build(File file) {
            Method method = findMethodUsingFields(methods, File.class);
            if (method != null) {
                try {
                    return (String) method.invoke(null, file);
                } catch (Exception ignored) {
                }
            }
            return null;
        }
        public String build(InputStream inputStream) {
            try {
                Method method = findMethodUsingFields(methods, InputStream.class);
                if (method != null) {
                    try {
                        return (String) method.invoke(null, inputStream);
                    } catch (Exception ignored) {
                    }
                }
                return null;
            } finally {
                closeWithoutFail(inputStream);
            }
        }

        /**
         * Returns the first name that resolves to a public method with these parameter types,
         * because getMethod sees only public members; null means none matched.
         */
        private Method findMethodUsingFields(String[] names, Class<?>... args) {
            Method method;
            if (names != null && args != null) {
                for (String name : names) {
                    try {
                        method = ChecksumBuilder.class.getMethod(name, args);
                        if (method != null)
                            return method;
                    } catch (NoSuchMethodException ignored) {
                    }
                }
            }
            return null;
        }

    }

    /**
     * getAlgorithm is passed to MessageDigest.getInstance, isValid is checked before any digest is
     * made, and build renders the finished digest bytes.
     */
    public interface Builder {
        String getAlgorithm();
        boolean isValid();
        String build(byte[] digest);
    }

    public static class ByteHexBuilder implements Builder
    {
        private String algorithm;

        public ByteHexBuilder(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override
        public boolean isValid() {
            return algorithm != null && algorithm.length() > 0;
        }

        @Override
        public String getAlgorithm() {
            return algorithm;
        }

        @Override
        public String build(byte[] digest) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // Masking with 0xFF turns the signed byte into 0 to 255, so -1 prints as "ff"; a
                // one-digit result such as "a" for 10 gets a leading zero and becomes "0a".
                String h = Integer.toHexString(0xFF & digest[i]);
                if (h.length() == 1)
                    sb.append('0');
                sb.append(h);
            }
            return sb.toString();
        }
    }

    public static class PaddedHexBuilder implements Builder
    {
        private String algorithm;
        private int length;

        public PaddedHexBuilder(String algorithm, int length) {
            this.algorithm = algorithm;
            this.length = length;
        }

        @Override
        public boolean isValid() {
            return algorithm != null && algorithm.length() > 0 && length > 0;
        }

        @Override
        public String getAlgorithm() {
            return algorithm;
        }

        @Override
        public String build(byte[] digest) {
            // Signum 1 reads the digest as an unsigned number, but toString(16) drops leading
            // zeros, so a digest whose first byte is 0x00 loses two digits. The format pads the
            // text with spaces up to length, and the replace turns them into zeros.
            BigInteger bi = new BigInteger(1, digest);
            String hex = bi.toString(16);
            return String.format(
                        "%" + Integer.toString(length) + "s",
                        hex
                  ).replace(' ', '0');
        }
    }
}
