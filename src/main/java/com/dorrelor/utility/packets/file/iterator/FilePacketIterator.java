/*
 * Walks a file tree and turns each visited file into a packet whose header holds its path relative
 * to the walk's source, its name, type, size and modification time. The base iterator calls handle
 * for each file. The first call at level zero fixes how many path sections belong to the source,
 * and later calls cut that prefix off. Only one packet stays open at a time, because each handle
 * call and close release the previous one.
 */
package com.dorrelor.utility.packets.file.iterator;

import com.dorrelor.utility.helper.FileHelper;
import com.dorrelor.utility.helper.SessionHelper;
import com.dorrelor.utility.iterator.FileIterator;
import com.dorrelor.utility.packets.Packet;
import com.dorrelor.utility.packets.PacketIterator;
import com.dorrelor.utility.packets.file.FileHeader;
import com.dorrelor.utility.packets.file.packet.LocalFilePacket;
import com.dorrelor.utility.tools.SectionUtils;
import com.dorrelor.utility.values.Section;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;

public class FilePacketIterator extends FileIterator<Packet<FileHeader>> implements PacketIterator<Packet<FileHeader>> {

    /**
     * Total set from outside and reported by getCount; stays null until setExpectedCount is
     * called.
     */
    private Long mExpectedCount;
    /**
     * The packet last returned by handle, kept so it can be closed before the next one is made or
     * on close.
     */
    private Packet<FileHeader> mPacket;

    /**
     * Number of path sections in the source's absolute path; -1 until a level-zero file has been
     * handled, or after counting failed, which makes handle throw.
     */
    private int mSecCount = -1;

    public FilePacketIterator() {
        super();
    }

    public FilePacketIterator(int capacity) {
        super(capacity);
    }

    public Long getExpectedCount() {
        return mExpectedCount;
    }
    public void setExpectedCount(Long expectedCount) {
        mExpectedCount = expectedCount;
    }

    /**
     * Closing goes through a helper meant to swallow failures, and the field is cleared so this
     * class does not close the same packet twice.
     */
    private void closePacket() {
        SessionHelper.closeWithoutFail(mPacket);
        mPacket = null;
    }

    @Override
    protected Packet<FileHeader> handle(File file, boolean holder) {
        // Releasing the previous packet first means a caller must finish with a packet before
        // advancing.
        closePacket();

        String absPath;
        FileHeader.Type type = null;
        String path = null;
        String name = null;

        // A level at or below zero marks the source itself, so its section count is taken afresh
        // here and reused for every file beneath it.
        if(level() <= 0) {//setup source
            mSecCount = 0;
            try {
                //count the sections of the source path
                Iterator<Section> itt = SectionUtils.sectionIterator(file.getAbsolutePath(), FileHelper.PATH_SEP, true, null);

                while (itt.hasNext() && itt.next() != null) {
                    mSecCount++;
                }
            } catch (Throwable e) {//ignored
                e.printStackTrace();

                // A failed count leaves -1, so this and every later file up to the next source
                // make the check below throw.
                mSecCount = -1;
            }
        }

        if(mSecCount < 0) {
            throw new IllegalStateException("No src found");
        }

        Long len, lastMod;
        try {
            // Holders get no length; a negative length or time becomes null rather than being
            // passed on, and any failure clears both.
            len = !holder ? length(file) : null;
            lastMod = lastModified(file);

            if (len != null && len < 0) {//eliminate invalid value
                len = null;
            }

            if (lastMod != null && lastMod < 0) {//eliminate invalid value
                lastMod = null;
            }
        } catch (Throwable e) {//ignored
            e.printStackTrace();

            len = null;
            lastMod = null;
        }

        absPath = file.getAbsolutePath();
        try {
            String sep = FileHelper.PATH_SEP;
            int sepLen = sep.length();

            Iterator<Section> itt = SectionUtils.sectionIterator(absPath, sep, true, null);
            Section sec = null;

            // Example: a source with sections a and b gives mSecCount 2; for a/b/c/d.txt one
            // section is skipped, psr is where b starts, the last section is d.txt, so path spans
            // b/c (ending before the separator) and name is d.txt.
            for (int i = 1; i < mSecCount; i++) {//skip the sections before the source's last section
                itt.next();
            }

            sec = itt.next();
            int psr = sec.s;
            while (itt.hasNext()) {//reach until last
                sec = itt.next();
            }

            //sec = last section, where the name starts
            int s = sec.s;
            int spt = s - sepLen;

            // For the source itself its last section is also the file's last, so spt falls before
            // psr and path is null.
            path = psr < spt ? absPath.substring(psr, spt) : null;
            name = absPath.substring(s, sec.e);
        } catch (Throwable e) {//ignored
            e.printStackTrace();

            // When the path cannot be split, the header falls back to the plain file name with no
            // path and an UNDEFINED type.
            type = FileHeader.Type.UNDEFINED;
            path = null;
            name = file.getName();
        }

        if(type == null && holder) {
            type = FileHeader.Type.HOLDER;
        }

        // Any type not already set to UNDEFINED or HOLDER defaults to DATA.
        while(true) {
            if(type != null) {//valid -> break here
                break;
            }

            type = FileHeader.Type.DATA;
            break;
        }

        //overwrite name by custom name
        try {
            String name1 = name(file);
            // Only a non-blank custom name replaces the one taken from the path.
            if(name1 != null && name1.trim().length() > 0) {
                name = name1;
            }
        } catch (Throwable e) {//ignored
            e.printStackTrace();
        }

        FileHeader header = new FileHeader(path, name, type, len, lastMod);

        try {//try opening packet -> if failed => type => undefined
            return mPacket = openPacket(header, file);
        } catch (Throwable e) {
            e.printStackTrace();

            // If opening fails, a second packet is opened with an UNDEFINED type, for which the
            // default packet opens no stream; an exception from this retry is not caught.
            return mPacket = openPacket(new FileHeader(path, name, FileHeader.Type.UNDEFINED, len, lastMod), file);
        }
    }

    @Override
    public Long getCount() {
        // Reports the externally set expected count, not the number of files handled.
        return mExpectedCount;
    }

    @Override
    public void close() {
        closePacket();
    }

    /**
     * Overridable sources for size and modification time; handle treats negative results as
     * unknown.
     */
    protected Long length(File file) {
        return file.length();
    }
    protected Long lastModified(File file) {
        return file.lastModified();
    }

    //can be overwritten by sub-classes
    protected Packet<FileHeader> openPacket(FileHeader header, File file) {
        // The default packet reads the file directly and marks the stream as closable by the
        // packet.
        return new LocalFilePacket(header, file) {
            @Override
            protected InputStream openInputStream(/*simply open file*/) throws Exception {
                return new FileInputStream(file);
            }

            @Override
            protected boolean isStreamClosable() {
                return true;
            }
        };
    }

    //can be overwritten by sub-classes
    protected String name(File file) {
        // Returning null keeps the name derived from the path; handle ignores null or blank
        // results.
        return null;
    }
}
