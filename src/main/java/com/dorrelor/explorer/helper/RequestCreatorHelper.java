/*
 * Builds request creators for file transfers: each factory returns an anonymous RequestHelper
 * creator that sets the request's title in setupRequest, rewrites its text with the current file
 * name in updateRequest, and builds the working task or iterator in createTask or createIterator.
 * Sending turns a packet iterator or a file collection into a FilePackets2StreamTask that writes
 * to an OutputStream. Receiving turns an InputStream or a ready iterator into file packets, or
 * feeds the parsed packets into a caller-supplied Iterator2OutputTask such as a zip file or zip
 * stream writer. The nested Helper picks how a stream is wrapped from its runtime type, and both
 * directions use it.
 */
package com.dorrelor.explorer.helper;

import android.content.Context;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.packets.FileImplPacketIterator;
import com.dorrelor.explorer.tasks.ImplIterator2ZipFileTask;
import com.dorrelor.handler.request.Request;
import com.dorrelor.utility.iterator.EmptyIterator;
import com.dorrelor.utility.packets.Packet;
import com.dorrelor.utility.packets.PacketIterator;
import com.dorrelor.utility.packets.converter.FilePackets2StreamTask;
import com.dorrelor.utility.packets.converter.FileStream2PacketsIterator;
import com.dorrelor.utility.packets.file.FileHeader;
import com.dorrelor.utility.packets.file.FilePacketHandler;
import com.dorrelor.utility.packets.file.iterator.FilePacketIterator;
import com.dorrelor.utility.streams.entry.BufferedEntryOutputStream;
import com.dorrelor.utility.streams.entry.EntryInputStream;
import com.dorrelor.utility.task.iterator.Iterator2OutputTask;
import com.dorrelor.utility.task.iterator.archive.Iterator2ZipFileTask;
import com.dorrelor.utility.task.iterator.archive.Iterator2ZipOutputTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.zip.ZipOutputStream;

public final class RequestCreatorHelper {


    /**
     * Throwing here, rather than leaving the body empty, also stops instantiation through
     * reflection; the same pattern guards Transfer and Helper.
     */
    private RequestCreatorHelper() {
        throw new UnsupportedOperationException();
    }



    public static final class Transfer {

        private Transfer() {
            throw new UnsupportedOperationException();
        }

        /**
         * Stream, moveIfPossible and postHandleHolders are captured when this is called but used
         * only when createTask runs, so the stream must still be usable at that point; null flags
         * leave the task's own defaults in place.
         */
        public static RequestHelper.IteratorTaskCreator<FilePackets2StreamTask, ? extends Packet<FileHeader>> requestIterator2Stream(final OutputStream stream, final Boolean moveIfPossible, final Boolean postHandleHolders) {

            return new RequestHelper.IteratorTaskCreator<FilePackets2StreamTask, Packet<FileHeader>>() {

                @Override
                public void setupRequest(Request<Iterator<? extends Packet<FileHeader>>, FilePackets2StreamTask> request) {
                    //setup title
                    request.taskTitle.textRes = R.string.action_file_send_title;
                }

                @Override
                public void updateRequest(Request<Iterator<? extends Packet<FileHeader>>, FilePackets2StreamTask> request, Float progress, FilePackets2StreamTask task) {

                    // Either the task's current packet or its header can be null; both cases fall
                    // through to the "Unknown" label instead of failing.
                    Packet<FileHeader> packet = task.getValue();

                    FileHeader header = null;
                    if (packet != null) header = packet.getHeader();

                    String filename = "Unknown";
                    if (header != null) filename = header.name;

                    //update text
                    request.taskText.setTextRes(R.string.action_file_send_text).getSuffix().setText(filename);
                }

                @Override
                public FilePackets2StreamTask createTask(Context appContext, Iterator<? extends Packet<FileHeader>> input, Long count) {

                    // The input iterator and count are passed on unchanged; Helper sets flags,
                    // then input, then output.
                    return Helper.createPackets2StreamTask(input, count, stream, moveIfPossible, postHandleHolders);
                }

            };
        }

        /**
         * Same as requestIterator2Stream, except the packet iterator is built from the files only
         * inside createTask, where the application context is available.
         */
        public static RequestHelper.FileTaskCreator<FilePackets2StreamTask> requestFiles2Stream(final OutputStream stream, final Boolean moveIfPossible, final Boolean postHandleHolders) {

            return new RequestHelper.FileTaskCreator<FilePackets2StreamTask>() {

                @Override
                public void setupRequest(Request<Collection<? extends File>, FilePackets2StreamTask> request) {
                    //setup title
                    request.taskTitle.textRes = R.string.action_file_send_title;
                }

                @Override
                public void updateRequest(Request<Collection<? extends File>, FilePackets2StreamTask> request, Float progress, FilePackets2StreamTask task) {

                    Packet<FileHeader> packet = task.getValue();

                    FileHeader header = null;
                    if (packet != null) header = packet.getHeader();

                    String filename = "Unknown";
                    if (header != null) filename = header.name;

                    //update text
                    request.taskText.setTextRes(R.string.action_file_send_text).getSuffix().setText(filename);
                }

                @Override
                public FilePackets2StreamTask createTask(Context appContext, Collection<? extends File> input, Long count) {
                    // The expected count is given to the iterator here and again to the task
                    // through Helper, so both work with the same total.
                    FilePacketIterator iterator = FileImplPacketIterator.createIterator(appContext, input);
                    iterator.setExpectedCount(count);

                    return Helper.createPackets2StreamTask(iterator, count, stream, moveIfPossible, postHandleHolders);
                }

            };
        }


        /**
         * createIterator returns the captured iterator itself, so every call yields the same
         * instance and its position; finishHolders is ignored by every method here.
         */
        public static RequestHelper.PacketIteratorCreator requestStream2Files(final Iterator<Packet<FileHeader>> iterator) {

            return new RequestHelper.PacketIteratorCreator() {

                @Override
                public void setupRequest(Request<Iterator<Packet<FileHeader>>, FilePacketHandler> request, boolean finishHolders) {
                    //setup title
                    request.taskTitle.textRes = R.string.action_file_receive_title;
                }

                @Override
                public void updateRequest(Request<Iterator<Packet<FileHeader>>, FilePacketHandler> request, Float progress, FilePacketHandler task, boolean finishHolders) {
                    // Unlike the sending creators, the header comes directly from the
                    // FilePacketHandler rather than from a packet, but a null header still gives
                    // "Unknown".
                    FileHeader header = task.getHeader();

                    String filename = "Unknown";
                    if (header != null) filename = header.name;

                    //update text
                    request.taskText.setTextRes(R.string.action_file_receive_text).getSuffix().setText(filename);
                }

                @Override
                public Iterator<Packet<FileHeader>> createIterator(Context appContext) {
                    return iterator;
                }

            };
        }

        /**
         * The stream is parsed only when createIterator runs, not when the creator is made.
         */
        public static RequestHelper.PacketIteratorCreator requestStream2Files(final InputStream stream) {

            return new RequestHelper.PacketIteratorCreator() {

                @Override
                public void setupRequest(Request<Iterator<Packet<FileHeader>>, FilePacketHandler> request, boolean finishHolders) {
                    //setup title
                    request.taskTitle.textRes = R.string.action_file_receive_title;
                }

                @Override
                public void updateRequest(Request<Iterator<Packet<FileHeader>>, FilePacketHandler> request, Float progress, FilePacketHandler task, boolean finishHolders) {
                    FileHeader header = task.getHeader();

                    String filename = "Unknown";
                    if (header != null) filename = header.name;

                    //update text
                    request.taskText.setTextRes(R.string.action_file_receive_text).getSuffix().setText(filename);
                }

                @Override
                public Iterator<Packet<FileHeader>> createIterator(Context appContext) {

                    try {

                        // createIterator cannot throw checked exceptions, so the IOException is
                        // rethrown as an IllegalArgumentException with the original as its cause.
                        return Helper.createStream2PacketsIterator(stream);
                    } catch (IOException e) {
                        throw new IllegalArgumentException("Unable to read stream", e);
                    }
                }

            };
        }

        /**
         * The caller's task object is captured, and createTask configures and returns that same
         * instance, so every request built from this creator shares one task.
         */
        public static <T extends Iterator2OutputTask<?>> RequestHelper.SimpleTaskCreator<T, InputStream> requestStream2OutputTask(final T task) {

            return new RequestHelper.SimpleTaskCreator<T, InputStream>() {

                @Override
                public void setupRequest(Request<? extends InputStream, T> request) {
                    //setup title
                    request.taskTitle.textRes = R.string.action_file_receive_title;
                }

                @Override
                public void updateRequest(Request<? extends InputStream, T> requestHolder, Float progress, T task) {
                    String filename;

                    final Packet<?> packet = task.getValue();

                    FileHeader header = null;
                    // The packet's header type is unknown here, so the cast is unchecked; a packet
                    // whose header is not a FileHeader throws ClassCastException.
                    if (packet != null) header = (FileHeader) packet.getHeader();

                    filename = "Unknown";
                    if (header != null) filename = header.name;

                    requestHolder.taskText.setTextRes(R.string.action_file_receive_text).getSuffix().setText(filename);
                }

                @Override
                public T createTask(Context appContext, InputStream input) {
                    Iterator<Packet<FileHeader>> iterator;
                    // A null input is not an error: it becomes an EmptyIterator, so the task
                    // receives an input with no packets.
                    if (input != null) {
                        try {
                            iterator = Helper.createStream2PacketsIterator(input);
                        } catch (IOException e) {
                            throw new IllegalArgumentException("Unable to read stream", e);
                        }
                    } else {
                        iterator = new EmptyIterator<>();
                    }

                    // The count stays null unless the iterator is a PacketIterator and getCount
                    // succeeds; any Throwable from getCount is printed and swallowed, leaving the
                    // total unknown rather than aborting task creation.
                    Long count = null;
                    try {
                        if (iterator instanceof PacketIterator) count = ((PacketIterator) iterator).getCount();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                    // Moving is switched off unconditionally, overriding whatever the caller set
                    // on the task beforehand.
                    task.setMoveIfPossible(false);
                    task.setInput(iterator, count);

                    return task;
                }
            };
        }

        /**
         * The zip task is created and configured immediately with the given context, not later in
         * createTask; null override or postHandleHolders keep the task's defaults, while the
         * output file is always set.
         */
        public static RequestHelper.SimpleTaskCreator<Iterator2ZipFileTask, InputStream> requestStream2ZipFileTask(Context appContext, File zipFile, Boolean override, Boolean postHandleHolders) {

            Iterator2ZipFileTask task = new ImplIterator2ZipFileTask(appContext);

            if (override != null) task.setOverride(override);
            if (postHandleHolders != null) task.setPostHandleHolders(postHandleHolders);
            task.setOutputFile(zipFile);

            return requestStream2OutputTask(task);
        }

        /**
         * An existing ZipOutputStream is handed over as is; otherwise the second argument of
         * setOutputStream is false only for a BufferedOutputStream and true for anything else,
         * including a null stream, which no instanceof test matches.
         */
        public static RequestHelper.SimpleTaskCreator<Iterator2ZipOutputTask, InputStream> requestStream2ZipOutputTask(OutputStream stream, Boolean postHandleHolders) {

            Iterator2ZipOutputTask task = new Iterator2ZipOutputTask();

            if (postHandleHolders != null) task.setPostHandleHolders(postHandleHolders);
            if (stream instanceof ZipOutputStream) {
                task.setOutput((ZipOutputStream) stream);
            }
            else if (stream instanceof BufferedOutputStream) {
                task.setOutputStream(stream, false);
            }
            else {
                task.setOutputStream(stream, true);
            }

            return requestStream2OutputTask(task);
        }



        /**
         * Stream wiring shared by the sending and receiving factories, so both directions treat
         * stream types the same way.
         */
        public static final class Helper {

            private Helper() {
                throw new UnsupportedOperationException();
            }

            public static FilePackets2StreamTask createPackets2StreamTask(Iterator<? extends Packet<FileHeader>> input, Long count, OutputStream stream, Boolean moveIfPossible, Boolean postHandleHolders) {

                // A fresh task is created on every call, so each invocation of a sending creator's
                // createTask gets its own task.
                FilePackets2StreamTask task = new FilePackets2StreamTask();

                if (moveIfPossible != null) task.setMoveIfPossible(moveIfPossible);
                if (postHandleHolders != null) task.setPostHandleHolders(postHandleHolders);

                task.setInput(input, count);

                // A BufferedEntryOutputStream goes straight to setOutput; other
                // BufferedOutputStreams pass false, and every other stream, null included, passes
                // true.
                if (stream instanceof BufferedEntryOutputStream) {
                    task.setOutput((BufferedEntryOutputStream) stream);
                }
                else if (stream instanceof BufferedOutputStream) {
                    task.setOutputStream(stream, false);
                }
                else {
                    task.setOutputStream(stream, true);
                }

                return task;
            }

            public static FileStream2PacketsIterator createStream2PacketsIterator(final InputStream stream) throws IOException {

                // Mirrors createPackets2StreamTask for input: an EntryInputStream is used
                // directly, a BufferedInputStream passes false, and any other stream, null
                // included, passes true.
                if (stream instanceof EntryInputStream) return FileStream2PacketsIterator.withStream((EntryInputStream) stream);
                else if (stream instanceof BufferedInputStream) return FileStream2PacketsIterator.withStream(stream, false);
                else return FileStream2PacketsIterator.withStream(stream, true);
            }

        }

    }

}
