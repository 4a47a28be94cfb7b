package com.dorrelor.utility.packets;

import com.dorrelor.utility.flags.ErrorResult;
import com.dorrelor.utility.flags.Result;
import com.dorrelor.utility.interfaces.Update;
import com.dorrelor.utility.task.TaskException;
import com.dorrelor.utility.task.task.PacketTask;

import java.util.Collection;
import java.util.Iterator;

/**
 * Writes each packet to the target createTarget gives for its header. When that target already
 * exists, the mode decides: SKIP and REPLACE decide alone, ASK hands a Request to handleRequest
 * and waits until it is decided or published (at most packetTimeout ms, if given). An undecided
 * or skipped packet is reported failed with ErrorResult.ALREADY_EXISTS and nothing is written, but
 * it does not fail the run: skipping is what was asked for.
 *
 * @param <P> Packet type
 * @param <H> Header type
 * @param <T> Target type
 */
public abstract class PacketHandler<P extends Packet<H>, H, T> extends PacketTask<P> {

    public enum Mode { ASK, SKIP, REPLACE }

    /**
     * Results are added here when the lists are set; they hide the value lists of Task.
     */
    public Collection<PacketResult> successList;
    public Collection<PacketResult> failedList;

    private final Long packetTimeout;
    private volatile Mode mode = Mode.ASK;
    /** Target of the packet being handled, reported to onPacketFinished */
    private T mTarget;
    private boolean mSkipped;

    public PacketHandler() {
        this.packetTimeout = null;
    }

    public PacketHandler(Iterator<P> iterator) {
        this(iterator, null);
    }

    /**
     * @param packetTimeout Longest wait in ms for a request to be decided, null for no limit
     */
    public PacketHandler(Iterator<P> iterator, Long packetTimeout) {
        super(iterator, null);
        this.packetTimeout = packetTimeout;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * Runs through all packets.
     *
     * @return False if a failed packet failed the whole run
     */
    public boolean iterate(Update update) {
        return execute(update);
    }

    /**
     * @return The header of the packet being handled, or null
     */
    public H getHeader() {
        P packet = getValue();
        return packet != null ? packet.getHeader() : null;
    }

    @Override
    protected final int handle(P packet) throws Throwable {
        mTarget = null;
        mSkipped = false;
        H header = packet.getHeader();
        T target = createTarget(header, null);
        boolean requested = false;
        if (hasTarget(target)) {
            boolean replace = mode == Mode.REPLACE;
            if (mode == Mode.ASK) {
                Request request = new Request(header, target);
                lock.lock(packetTimeout != null ? packetTimeout : -1);
                try {
                    handleRequest(request);
                    // close() unlocks after it marks the handler closed, so no wake-up is missed
                    if (!request.hasResult() && !isClosed()) lock.waitFor();
                } finally {
                    request.publish();
                }
                if (isClosed()) return ErrorResult.CLOSED;
                replace = request.isReplaced();
                target = changeTarget(request.target);
            }
            if (!replace) {
                mSkipped = true;
                return ErrorResult.ALREADY_EXISTS;
            }
            requested = true;
        }
        mTarget = target;
        try {
            return handle(packet, header, target, requested);
        } catch (PacketHandleException e) {
            // Keeps the code of the exception, which IteratorTask would replace by a plain error
            throw new TaskException(e.resultCode, e.getMessage(), e);
        }
    }

    @Override
    protected final void onValueFinished(P packet, int resultCode) {
        onPacketFinished(packet, packet.getHeader(), mTarget, resultCode);
    }

    @Override
    protected final boolean onValueFailed(P packet, int resultCode, Throwable throwable) {
        return onPacketFailed(packet, packet.getHeader(), resultCode, throwable) && !mSkipped;
    }

    /**
     * Called for each packet handled with success.
     */
    protected void onPacketFinished(P packet, H header, T target, int result) {
        add(successList, new PacketResult(header, result, null));
    }

    /**
     * Called for each failed packet.
     *
     * @return True if the failure fails the whole run, which it does unless closed
     */
    protected boolean onPacketFailed(P packet, H header, int result, Throwable t) {
        add(failedList, new PacketResult(header, result, t));
        return !isClosed();
    }

    private void add(Collection<PacketResult> list, PacketResult result) {
        if (list == null) return;
        synchronized (list) {
            list.add(result);
        }
    }

    /**
     * Builds the target of a header.
     *
     * @param name A name used instead of the header's name, or null
     */
    protected abstract T createTarget(H header, String name) throws Exception;

    protected abstract boolean hasTarget(T target);

    /**
     * Maps the target a request settled on to a target of this handler.
     */
    protected abstract T changeTarget(T previousTarget) throws Exception;

    /**
     * Decides an existing target in mode ASK by calling skip or replace, now or later from another
     * thread, and publish once no decision will follow.
     */
    protected abstract void handleRequest(Request request) throws Exception;

    /**
     * Writes the packet to its target.
     *
     * @param requested If the target existed and is to be replaced
     * @return The result code, see Result
     */
    protected abstract int handle(P packet, H header, T target, boolean requested) throws Throwable;

    /**
     * The question what to do with an existing target. The last decision before publish counts.
     */
    public class Request {
        public final H packetHeader;
        public final T target;

        private Boolean replace;
        private boolean published;

        private Request(H packetHeader, T target) {
            this.packetHeader = packetHeader;
            this.target = target;
        }

        public void skip() {
            decide(false);
        }

        public void replace() {
            decide(true);
        }

        private void decide(boolean replace) {
            synchronized (this) {
                if (published) return;
                this.replace = replace;
            }
            lock.unlock();
        }

        public synchronized boolean hasResult() {
            return replace != null;
        }

        private synchronized boolean isReplaced() {
            return replace != null && replace;
        }

        /**
         * Ends the request: later decisions are ignored and an undecided request counts as skipped.
         */
        public void publish() {
            synchronized (this) {
                published = true;
            }
            lock.unlock();
        }
    }

    public class PacketResult {
        public final H header;
        public final int resultCode;
        /** The cause of a failure; null on success */
        public final Throwable throwable;

        public PacketResult(H header, int resultCode, Throwable throwable) {
            this.header = header;
            this.resultCode = resultCode;
            this.throwable = Result.isSuccess(resultCode) ? null : throwable;
        }
    }
}
