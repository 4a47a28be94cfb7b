package com.dorrelor.utility.tools;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class for manipulating bytes or byte arrays and converting bytes into other primitive data types and vice versa.
 */

public final class ByteTools {
    /**
     * This buffer is used by writeLong and guarded by its own lock. readLong reads into a buffer of
     * its own, so a read that waits for its peer does not hold up the writers.
     */
    private static final byte[]
            longBuffer = new byte[8];

    //FLAGS
    /**
     * Packs booleans into flags contained in an integer.<br>
     * Note: The boolean array must not be bigger than 32.<br>
     * The element at index i is stored in bit i.
     *
     * @throws IndexOutOfBoundsException If the length of the array is  &gt; 32.
     *
     * @param    values   the boolean values to pack.
     * @return   the packed flags, or 0 if values is null
     */
    public static int packF(boolean... values){
        // Elements are shifted in from the end, so element 0 lands in bit 0. packF(true, false,
        // true) gives 0b101 = 5. A true at index 31 sets the sign bit, giving a negative result.
        if(values == null) return 0;
        final int length = values.length;
        if(length > 32) throw new IndexOutOfBoundsException();
        int flags = 0;
        for(int i = length-1; i >= 0; i--){
            flags <<= 1;
            if(values[i]){
                flags |= 1;
            }
        }
        return flags;
    }


    /**
     * Returns the value of the flag at the location specified.
     *
     * @throws IndexOutOfBoundsException If the index is invalid
     *
     * @param    flags   the flags from which the value is read.
     * @param    number   the bit/index of the flag.
     * @return  The flag's value
     *
     * @see      ByteTools#setF(int, int, boolean)
     * @see      ByteTools#packF(boolean...)
     */
    public static boolean getF(int flags, int number){
        // The range check matters because Java masks shift counts to 5 bits. Without it, number 32
        // would silently address bit 0.
        if(number < 0 || number >= 32) throw new IndexOutOfBoundsException();
        return ((flags >>> number) & 1) == 1;
    }


    /**
     * Sets the flag at the position specified in the given flags to the new value.
     *
     * @throws IndexOutOfBoundsException If the index is invalid
     *
     * @param    flags   the flags in which the value is set.
     * @param    number   the bit/index of the flag.
     * @param    newValue   the new value of the flag.
     * @return   The new values of the flags
     *
     * @see      ByteTools#getF(int, int)
     * @see      ByteTools#packF(boolean...)
     */
    public static int setF(int flags, int number, boolean newValue){
        if(number < 0 || number >= 32) throw new IndexOutOfBoundsException();
        boolean oldValue = ((flags >>> number) & 1) == 1;
        if(newValue != oldValue){
            // XOR flips the bit only when the stored value differs. Otherwise the flags are
            // returned unchanged.
            return flags ^ (1 << number);
        }
        return flags;
    }

    /**
     * Toggles the flag at the position specified in the given flags.
     *
     * @throws IndexOutOfBoundsException If the index is invalid
     *
     * @param    flags   the flags in which the value is toggled.
     * @param    number   the bit/index of the flag.
     * @return   The new values of the flags
     *
     * @see      ByteTools#getF(int, int)
     * @see      ByteTools#packF(boolean...)
     * @see      ByteTools#setF(int, int, boolean)
     */
    public static int togF(int flags, int number){
        if(number < 0 || number >= 32) throw new IndexOutOfBoundsException();
        return flags ^ (1 << number);
    }


    // INPUT

    /**
     * Reads a char value.<br>
     * This method will block until the char is available, end of the stream is detected, or an exception is thrown.
     *
     * @throws  EOFException  if this input stream reaches the end before reading the char.
     * @throws  IOException  the stream has been closed and the contained
     *                       input stream does not support reading after close, or
     *                       another I/O error occurs.
     * @return     the char read from this input stream.
     */
    public static char readChar(InputStream readStream) throws IOException {
        int ch1 = readStream.read();
        int ch2 = readStream.read();
        // read() returns -1 at end of stream, so the OR is negative if either byte is missing.
        if ((ch1 | ch2) < 0)
            throw new EOFException();
        // For example, the bytes 0x12, 0x34 give the char 0x1234.
        return (char)((ch1 << 8) + (ch2 << 0));
    }

    /**
     * Writes a char value as two bytes, high byte first.<br>
     *
     * @param      v   a char value to be written.
     * @exception  IOException  if an I/O error occurs.
     */
    public static void writeChar(OutputStream writeStream, char v) throws IOException {
        writeStream.write((v >>> 8) & 0xFF);
        writeStream.write((v >>> 0) & 0xFF);
    }

    /**
     * See the general contract of the {@code readBoolean}
     * method of {@code DataInput}.
     *
     * @return     the {@code boolean} value read.
     * @throws     EOFException  if this input stream has reached the end.
     * @throws     IOException   the stream has been closed and the contained
     *             input stream does not support reading after close, or
     *             another I/O error occurs.
     */
    public static boolean readBoolean(InputStream readStream) throws IOException {
        int ch = readStream.read();
        if (ch < 0)
            throw new EOFException();
        // Any nonzero byte reads as true, not just 1.
        return (ch != 0);
    }

    /**
     * Writes a {@code boolean} to the underlying output stream as
     * a 1-byte value. The value {@code true} is written out as the
     * value {@code (byte)1}; the value {@code false} is
     * written out as the value {@code (byte)0}.
     *
     * @param      v   a {@code boolean} value to be written.
     * @exception  IOException  if an I/O error occurs.
     */
    public static void writeBoolean(OutputStream writeStream, boolean v) throws IOException {
        writeStream.write(v ? 1 : 0);
    }

    /**
     * Reads two bytes, high byte first.
     *
     * @return     the next two bytes of the readStream, interpreted as an unsigned
     *             16-bit number.
     * @throws     EOFException  if this input stream reaches the end before
     *               reading two bytes.
     * @throws     IOException  the stream has been closed and the contained
     *             input stream does not support reading after close, or
     *             another I/O error occurs.
     */
    public static int readShort(InputStream readStream) throws IOException {
        int ch1 = readStream.read();
        int ch2 = readStream.read();
        if ((ch1 | ch2) < 0)
            throw new EOFException();
        // The result is unsigned, from 0 to 65535. The bytes 0xFF, 0xFE give 65534, not -2.
        return (ch1 << 8) + (ch2 << 0);
    }

    /**
     * Writes a {@code short} to the underlying output stream as
     * two bytes, high byte first.
     *
     * @param      v   a {@code short} to be written.
     * @exception  IOException  if an I/O error occurs.
     */
    public static void writeShort(OutputStream writeStream, int v) throws IOException {
        // Only the low 16 bits of v are written. 70000 (0x11170) is written as 0x11, 0x70 and
        // reads back as 4464.
        writeStream.write((v >>> 8) & 0xFF);
        writeStream.write((v >>> 0) & 0xFF);
    }

    /**
     * See the general contract of the {@code readInt}
     * method of {@code DataInput}.
     *
     * @return     the next four bytes of the readStream, interpreted as an
     *             {@code int}.
     * @throws     EOFException  if this input stream reaches the end before
     *               reading four bytes.
     * @throws     IOException   the stream has been closed and the contained
     *             input stream does not support reading after close, or
     *             another I/O error occurs.
     */
    public static int readInt(InputStream readStream) throws IOException {
        int ch1 = readStream.read();
        int ch2 = readStream.read();
        int ch3 = readStream.read();
        int ch4 = readStream.read();
        if ((ch1 | ch2 | ch3 | ch4) < 0)
            throw new EOFException();
        // A first byte of 0x80 or more shifts into the sign bit, so negative ints round-trip with
        // writeInt.
        return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
    }

    /**
     * Writes an {@code int} to the underlying output stream as four
     * bytes, high byte first.
     *
     * @param      v   an {@code int} to be written.
     * @exception  IOException  if an I/O error occurs.
     */
    public static void writeInt(OutputStream writeStream, int v) throws IOException {
        writeStream.write((v >>> 24) & 0xFF);
        writeStream.write((v >>> 16) & 0xFF);
        writeStream.write((v >>>  8) & 0xFF);
        writeStream.write((v >>>  0) & 0xFF);
    }

    /**
     * See the general contract of the {@code readLong}
     * method of {@code DataInput}.
     *
     * @return     the next eight bytes of the readStream, interpreted as a
     *             {@code long}.
     * @throws     EOFException  if this input stream reaches the end before
     *               reading eight bytes.
     * @throws     IOException  the stream has been closed and the contained
     *             input stream does not support reading after close, or
     *             another I/O error occurs.
     */
    public static long readLong(InputStream readStream) throws IOException {
        byte[] longBuffer = new byte[8];
        { // Throws IOException
            readFully(readStream, longBuffer, 0, 8);
            // Byte 0 is left unmasked so its sign extends into the top bits. The other bytes are
            // masked with 255 to stop their sign extension from corrupting the higher bytes.
            return (((long)longBuffer[0]) << 56) +
                    (((long)(longBuffer[1] & 255)) << 48) +
                    (((long)(longBuffer[2] & 255)) << 40) +
                    (((long)(longBuffer[3] & 255)) << 32) +
                    (((long)(longBuffer[4] & 255)) << 24) +
                    (((long)(longBuffer[5] & 255)) << 16) +
                    (((longBuffer[6] & 255)) <<  8) +
                    (((longBuffer[7] & 255)) <<  0);
        }
    }

    /**
     * Writes a {@code long} to the underlying output stream as eight
     * bytes, high byte first.
     *
     * @param      v   a {@code long} to be written.
     * @exception  IOException  if an I/O error occurs.
     */
    public static void writeLong(OutputStream writeStream, long v) throws IOException {
        synchronized (longBuffer) {
            longBuffer[0] = (byte)(v >>> 56);
            longBuffer[1] = (byte)(v >>> 48);
            longBuffer[2] = (byte)(v >>> 40);
            longBuffer[3] = (byte)(v >>> 32);
            longBuffer[4] = (byte)(v >>> 24);
            longBuffer[5] = (byte)(v >>> 16);
            longBuffer[6] = (byte)(v >>>  8);
            longBuffer[7] = (byte)(v >>>  0);
            // All eight bytes go to the stream in one write call.
            writeStream.write(longBuffer,0,8);
        }
    }

    /**
     * Reads exactly {@code len} bytes from the readStream
     * and stores them into the buffer array {@code b}.
     *
     * @param      b   the buffer into which the data is read.
     * @param      off  an int specifying the offset into the data.
     * @param      len  an int specifying the number of bytes to read.
     * @throws     IndexOutOfBoundsException  if off or len are negative or exceed the buffer.
     * @throws     EOFException  if this input stream reaches the end before
     *               reading all the bytes.
     * @throws     IOException   the stream has been closed and the contained
     *             input stream does not support reading after close, or
     *             another I/O error occurs.
     */

    public static void readFully(InputStream readStream, byte b[], int off, int len) throws IOException {
        int end = off + len;
        // The OR is negative if off or len is negative, or if off + len overflows past
        // Integer.MAX_VALUE. b.length - end is negative when the range runs past the array. For
        // example, off = Integer.MAX_VALUE with len = 1 wraps end negative and throws.
        if ((off | len | end | (b.length - end)) < 0)
            throw new IndexOutOfBoundsException();
        int n = 0;
        // A single read may return fewer bytes than asked for, so this loops until len bytes have
        // arrived.
        while (n < len) {
            int count = readStream.read(b, off + n, len - n);
            if (count < 0)
                throw new EOFException();
            n += count;
        }
    }

    /**
     * Reads up to {@code len} bytes, stopping early at the end of the stream.
     *
     * @return the number of bytes read.
     */
    public static int readBytes(InputStream readStream, byte b[], int off, int len) throws IOException {
        // The result is less than len only when the stream ended first. It is 0, not -1, if the
        // stream was already at its end.
        int end = off + len;
        if ((off | len | end | (b.length - end)) < 0)
            throw new IndexOutOfBoundsException();
        int n = 0;
        while (n < len) {
            int count = readStream.read(b, off + n, len - n);
            if (count < 0)
                break;
            n += count;
        }
        return n;
    }

    private ByteTools(){
        // Throwing here also blocks instantiation through reflection.
        throw new UnsupportedOperationException();
    }
}
