package com.dorrelor.utility.packets.file;

import com.dorrelor.utility.format.TextFormatter;
import com.dorrelor.utility.tools.ByteTools;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class FileHeader {
    private static final String SEP_REPLACEMENT = "-";
    private static final String SPACE_REPLACEMENT = "_";

	public static final String PATH_SEP = File.separator != null ? File.separator : "/";

    /**
     * Small info class about the file type
     *
     * @see #type
     */
    public enum Type {
        /**
         * Any unknown type
         */
        UNDEFINED((short) 0),

        /**
         * Used for data files
         */
        DATA((short) 1),

        /**
         * Used for directories
         */
        HOLDER((short) 2);

        private final short id;

        private Type(short id) {
            this.id = id;
        }

        public static short getId(Type type) {
            return (type != null ? type : UNDEFINED).id;
        }

        public static Type getType(short id) {
            for (Type type : values()) {
                if (type.id == id)
                    return type;
            }

            return UNDEFINED;
        }

        public static Type getType(File file) {
            if (file == null)
                return UNDEFINED;

            try {
                if (file.isFile()) {
                    return DATA;

                } else if (file.isDirectory()) {
                    return HOLDER;
                }

            } catch (Throwable t) {
                t.printStackTrace();
            }

            return UNDEFINED;
        }
    }

    /**
     * In most cases, it can also be used as a relative file path
     */
    public final String path;
    /**
     * Needs to be a single file or directory name
     */
    public final String name;
    /**
     * Presents the type of the file
     */
    public final Type type;
    /**
     * Declared length of the sent data from this file
     */
    public final Long length;

    /**
     * Declared time of the last modification of the file<br>
     * Can be,
     * <li>null, if no declared date wanted -> the value is not used by the file accepter
     * <li>negative, if no specific date is declared -> the accepter ignores the value
     * <li>positive, if a specific date is wanted -> the accepter should try to use this exact date
     */
    public final Long lastModified;

    /**
     * Creates a new {@link FileHeader} of a file, saving the path, name, type, length and last modified date
     */
    public FileHeader(File file) {
        this(file, Type.getType(file), file != null ? file.length() : null, file != null ? file.lastModified() : null);
    }

    /**
     * Creates a new {@link FileHeader} of a file, managing the path and name extraction
     */
    public FileHeader(File f, Type type, Long length, Long lastModified) {
        this(f != null ? f.getParent() : null, f != null ? f.getName() : null, type, length, lastModified);
    }

    /**
     * Creates a new {@link FileHeader} with a given path, name, type, length and last modified date
     */
    public FileHeader(String path, String name, Type type, Long length, Long lastModified) {
        if (name == null || type == null)
            throw new IllegalArgumentException("Illegal arguments");

        name = name.trim();

        if (name.length() <= 0)
            throw new IllegalArgumentException("Invalid name");

        this.path = path;
        this.name = name;

        this.type = type;
        this.length = length != null ? Math.max(length, 0) : null;

        this.lastModified = lastModified;
    }

    public FileHeader(InputStream raw) throws IOException {
        //Reading the path
        int length = ByteTools.readInt(raw);
        String path = null;
        if (length >= 0) {
            byte[] data = readBytes(raw, length);
            path = new String(data, "UTF-8");
        }

        //Reading the name
        length = ByteTools.readInt(raw);
        byte[] data = readBytes(raw, length);
        String name = new String(data, "UTF-8");

        //Reading the type
        Type type = Type.getType((short) ByteTools.readShort(raw));

        //Reading the value for the declared file length
        Long declaredLength = ByteTools.readBoolean(raw) ? ByteTools.readLong(raw) : null;

        //Reading the time of the declared last modification
        Long lastModified = ByteTools.readBoolean(raw) ? ByteTools.readLong(raw) : null;

        if (path != null) path = TextFormatter.convertSep(path, SEP_REPLACEMENT, PATH_SEP, SPACE_REPLACEMENT, false, false);
        name = TextFormatter.convertSep(name, SEP_REPLACEMENT, PATH_SEP, SPACE_REPLACEMENT, false, false).trim();

        if (name.length() <= 0)
            throw new IllegalArgumentException("Invalid name");

        this.path = path;
        this.name = name;
        this.type = type;
        this.length = declaredLength != null ? Math.max(declaredLength, 0) : null;
        this.lastModified = lastModified;
    }

    private static byte[] readBytes(InputStream raw, int length) throws IOException {
        if (length < 0)
            throw new IOException("Invalid length");

        byte[] buf = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
        while (length > 0) {
            int n = raw.read(buf, 0, Math.min(buf.length, length));
            if (n < 0)
                throw new EOFException();
            out.write(buf, 0, n);
            length -= n;
        }
        return out.toByteArray();
    }

    /**
     * Indicates, whether this header includes a valid declared length
     */
    public final boolean hasLength() {
        return length != null;
    }

    /**
     * Indicates, whether this header includes a valid declared last modification date
     */
    public final boolean hasTimestamp() {
        return lastModified != null;
    }

    /**
     * Gets the path of the parent location of this file or an empty string if unavailable
     */
    public final String getParentPath() {
        String parentPath = path;

        if (parentPath == null)
            return "";

        parentPath = parentPath.trim();

        if (parentPath.length() > 0 && !parentPath.endsWith(PATH_SEP))
            parentPath += PATH_SEP;

        return parentPath;
    }

    /**
     * The full path of this file including {@link #name}
     */
    public final String getPath() {
        return getPath(null);
    }

    /**
     * The full path of the given file name using the path declaration of {@link #path}
     */
    public final String getPath(String fileName) {
        if (fileName != null) fileName = fileName.trim();

        String path = getParentPath();
        path += fileName != null && fileName.length() > 0 ? fileName : name;

        if (type == Type.HOLDER && !path.endsWith(PATH_SEP))
            path += PATH_SEP;

        return path;
    }

    /**
     * Writes the data of the structure to the given raw output
     */
    public void writeTo(OutputStream raw) throws IOException {
        String path = this.path;
        String name = this.name;

        if (path != null) path = TextFormatter.convertSep(path, PATH_SEP, SEP_REPLACEMENT, SPACE_REPLACEMENT, true, true);
        name = TextFormatter.convertSep(name, PATH_SEP, SEP_REPLACEMENT, SPACE_REPLACEMENT, true, true);

        //Writing the path
        final boolean hasPath = path != null;
        byte[] data;

        if (hasPath) {
            try {
                data = path.getBytes("UTF-8");

            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }

            ByteTools.writeInt(raw, data.length);
            raw.write(data);

        } else {
            ByteTools.writeInt(raw, -1);
        }

        //Writing the name
        try {
            data = name.getBytes("UTF-8");

        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        ByteTools.writeInt(raw, data.length);
        raw.write(data);

        //Writing the type
        ByteTools.writeShort(raw, Type.getId(type));

        //Writing the value for the declared file length
        final boolean hasDLength = length != null;

        ByteTools.writeBoolean(raw, hasDLength);
        if (hasDLength) ByteTools.writeLong(raw, length);

        //Writing the time of the declared last modification
        final boolean hasTimestamp = lastModified != null;

        ByteTools.writeBoolean(raw, hasTimestamp);
        if (hasTimestamp) ByteTools.writeLong(raw, lastModified);
    }
}
