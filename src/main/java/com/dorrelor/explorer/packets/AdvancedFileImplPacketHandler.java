/*
 * Records the target file of the first packet that finishes during an iteration, for callers to
 * read afterwards. The record is reset at the start of each iterate run. Everything else is
 * inherited behaviour.
 */
package com.dorrelor.explorer.packets;

import android.content.Context;

import com.dorrelor.utility.interfaces.Update;
import com.dorrelor.utility.packets.Packet;
import com.dorrelor.utility.packets.file.FileHeader;

import java.io.File;
import java.util.Iterator;

public class AdvancedFileImplPacketHandler extends FileImplPacketHandler {

    /**
     * Stays null until a packet finishes during a run, and stays null if none does.
     */
    public File firstTarget;

    public AdvancedFileImplPacketHandler(Context context) {
        super(context);
    }

    public AdvancedFileImplPacketHandler(Context context, File targetDir) {
        super(context, targetDir);
    }

    public AdvancedFileImplPacketHandler(Context context, Iterator<Packet<FileHeader>> packetIterator) {
        super(context, packetIterator);
    }

    public AdvancedFileImplPacketHandler(Context context, Iterator<Packet<FileHeader>> packetIterator, File targetDir) {
        super(context, packetIterator, targetDir);
    }

    @Override
    public boolean iterate(Update beforeStart) {
        // Resetting before delegating stops a reused handler from reporting the target of an
        // earlier run.
        firstTarget = null;
        return super.iterate(beforeStart);
    }

    @Override
    protected void onPacketFinished(Packet<FileHeader> packet, FileHeader header, File target, int resultCode) {
        // The first finished target is kept whatever its resultCode. Later packets never overwrite
        // it.
        if (firstTarget==null) {
            firstTarget = target;
        }

        super.onPacketFinished(packet, header, target, resultCode);
    }

    @Override
    protected boolean onPacketFailed(Packet<FileHeader> packet, FileHeader header, int counter, Throwable t) {
        return super.onPacketFailed(packet, header, counter, t);
    }
}
