package com.dorrelor.explorer.helper;

import android.content.Context;

import com.dorrelor.explorer.Config;
import com.dorrelor.explorer.ExplorerActivity;
import com.dorrelor.explorer.packets.AdvancedFileImplPacketHandler;
import com.dorrelor.explorer.requests.AdvancedFilePacketRequest;
import com.dorrelor.explorer.requests.AdvancedFileTaskRequest;
import com.dorrelor.explorer.requests.AdvancedIteratorTaskRequest;
import com.dorrelor.explorer.requests.AdvancedSimpleTaskRequest;
import com.dorrelor.explorer.requests.FilePacketRequest;
import com.dorrelor.explorer.requests.FileTaskRequest;
import com.dorrelor.explorer.requests.IteratorTaskRequest;
import com.dorrelor.explorer.requests.SimpleTaskRequest;
import com.dorrelor.explorer.tools.FileTools;
import com.dorrelor.general.registry.EventRegistry;
import com.dorrelor.handler.RequestHandler;
import com.dorrelor.handler.request.Request;
import com.dorrelor.utility.helper.ContextHelper;
import com.dorrelor.utility.packets.Packet;
import com.dorrelor.utility.packets.PacketHandler;
import com.dorrelor.utility.packets.file.FileHeader;
import com.dorrelor.utility.packets.file.FilePacketHandler;
import com.dorrelor.utility.task.Task;
import com.dorrelor.utility.task.file.FileDeleteTask;
import com.dorrelor.utility.task.iterator.Iterator2FileTask;
import com.dorrelor.utility.task.iterator.Iterator2OutputTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Static entry points that each build a request, apply the optional showResult flag, attach a
 * result callback that does its UI work through ContextHelper.runOnMain, start the request with
 * RequestHandler, and return the handler's id.
 */
public final class RequestActionHelper {


    /**
     * Passed as the fallback to RequestHelper.getContentCls by every method that does not receive
     * its own content class.
     */
    private static final Class<?> DEFAULT_CONTENT_CLS = ExplorerActivity.class;


    /**
     * Create a SimpleTaskRequest from given context and executes the request handler.
     *
     * @param context the activity
     * @param initialValue the initial value of the task
     * @param helper the task creator
     * @param onResultListener the result listener, called on the main thread
     * @param showResult true if the request should show its result
     * @param <T> the task type
     * @param <V> the initial value type
     * @return the request handler task id
     */
    public static <T extends Task<?,?>, V> int execute(Context context, V initialValue, RequestHelper.SimpleTaskCreator<T, V> helper, Request.OnResultListener<T> onResultListener, boolean showResult) {
        SimpleTaskRequest request = RequestHelper.simpleTaskRequest(context, RequestHelper.getContentCls(context, DEFAULT_CONTENT_CLS) ,helper);

        // Only the Advanced request subtype has the flag, so for any other request type showResult
        // is silently ignored.
        if(request instanceof AdvancedSimpleTaskRequest)
            ((AdvancedSimpleTaskRequest) request).showResult = showResult;

        //Set initial value
        request.setValue(initialValue);

        //Set result callback and start the request
        request.setOnResultListener((requestId, finishedTask) -> {
            // A null listener returns before anything is handed to run, so nothing is posted to
            // the main thread.
            if(onResultListener == null)
                return;
            // The raw cast lets the listener typed with T take whatever task the request reports.
            // This try guards only the call to run, so a listener exception reaches it only if
            // runOnMain executes the action inline.
            try {
                //noinspection unchecked
                run(context, () -> ((Request.OnResultListener) onResultListener).onResult(requestId, finishedTask));
            }catch (Throwable t) {
                t.printStackTrace();
            }
        });
        // The returned id is what showContentDelayed and the caller use to refer to this request.
        int id = RequestHandler.runRequest(context, request);

        // Shows the request's content 700 ms after starting. Every method except packetIterate
        // schedules this unconditionally.
        RequestHelper.showContentDelayed(context, id, Config.SHOW_CONTENT_DELAY);

        return id;
    }


    /**
     * Create a IteratorTaskRequest and execute it.<br>
     * The task creator will be given the {@link Iterator#next()} objects as values.
     *
     * @param context the context
     * @param iterator the object iterator
     * @param totalAmount the iterator's total amount
     * @param helper the task creator
     * @param <T> the task type
     * @param <V> the input object
     * @return the requestHandler task id
     */
    public static <T extends Task<?,?>, V> int iterate(Context context, Iterator<? extends V> iterator, Long totalAmount, RequestHelper.IteratorTaskCreator<T,V> helper, Request.OnResultListener<T> onResultListener, boolean showResult) {
        IteratorTaskRequest request = RequestHelper.iteratorTaskRequest(context, RequestHelper.getContentCls(context, DEFAULT_CONTENT_CLS),helper);

        if(request instanceof AdvancedIteratorTaskRequest)
            ((AdvancedIteratorTaskRequest) request).showResult = showResult;

        // totalAmount is a boxed Long and is passed through unchanged, including null.
        request.setIterator(iterator, totalAmount);

        request.setOnResultListener((requestId, finishedTask) -> {
            if(onResultListener == null)
                return;
            try {
                //noinspection unchecked
                run(context, () -> ((Request.OnResultListener) onResultListener).onResult(requestId, finishedTask));
            }catch (Throwable t) {
                t.printStackTrace();
            }
        });

        int id = RequestHandler.runRequest(context, request);

        RequestHelper.showContentDelayed(context, id, Config.SHOW_CONTENT_DELAY);

        return id;
    }


    /**
     * Create a FileTaskRequest and execute it.
     *
     * @param context the context
     * @param files the files
     * @param helper the file task creator
     * @param <T> the task type
     * @return the request handler task id
     */
    public static <T extends Task<?,?>> int iterateFiles(Context context, Collection<? extends File> files, RequestHelper.FileTaskCreator<T> helper, Request.OnResultListener<T> onResultListener, boolean showResult) {

        FileTaskRequest request = RequestHelper.fileTaskRequest(context, RequestHelper.getContentCls(context, DEFAULT_CONTENT_CLS),helper);

        if(request instanceof AdvancedFileTaskRequest)
            ((AdvancedFileTaskRequest) request).showResult = showResult;

        request.setFiles(files);

        request.setOnResultListener((requestId, finishedTask) -> {
            if(onResultListener == null)
                return;
            try {
                //noinspection unchecked
                run(context, () -> ((Request.OnResultListener) onResultListener).onResult(requestId, finishedTask));
            }catch (Throwable t) {
                t.printStackTrace();
            }
        });

        int id = RequestHandler.runRequest(context, request);

        RequestHelper.showContentDelayed(context, id, Config.SHOW_CONTENT_DELAY);

        return id;
    }


    /**
     * Create a packet request from given parameters and starts the request handler
     * with it.
     *
     * @param context the activity
     * @param contentCls the content class or null for default
     * @param showNotifications true if the content should be shown
     * @param helper the packet iterator creator
     * @param targetDir the target directory
     * @param mode the packet handler mode or null for default
     * @param verify passed to the packet request
     * @return the request handler task id
     */
    public static int packetIterate(Context context, Class<?> contentCls, boolean showNotifications, RequestHelper.PacketIteratorCreator helper, File targetDir, PacketHandler.Mode mode, boolean verify, Request.OnResultListener<FilePacketHandler> onResultListener, boolean showResult) {

        // A null contentCls falls back to the default content class. A non-null one is used as
        // given.
        Request request = RequestHelper.packetRequest(context, contentCls == null ? RequestHelper.getContentCls(context, DEFAULT_CONTENT_CLS) : contentCls,helper, targetDir, verify);

        // Mode is applied only when it is non-null and the request is a FilePacketRequest.
        // Otherwise the request keeps whatever mode it was built with.
        if(request instanceof FilePacketRequest && mode != null)
            ((FilePacketRequest)request).setMode(mode);

        if(request instanceof AdvancedFilePacketRequest)
            ((AdvancedFilePacketRequest)request).showResult = showResult;

        request.setOnResultListener((Request.OnResultListener<FilePacketHandler>) (requestId, finishedTask) -> {

            // The scroll target is resolved on the callback's thread, before anything is posted.
            // Any failure, or a handler that is not AdvancedFileImplPacketHandler, leaves it null
            // and only disables scrolling.
            File scrollTarget;
            try {
                scrollTarget = finishedTask instanceof AdvancedFileImplPacketHandler ?
                        FileTools.getNext(targetDir, ((AdvancedFileImplPacketHandler) finishedTask).firstTarget) :
                        null;
            }catch (Throwable ignored) {
                scrollTarget = null;
            }
            // scrollTarget is assigned in both the try and the catch, so it is not effectively
            // final. This copy is what the lambda captures.
            File resolvedTarget = scrollTarget;

            try {
                //noinspection unchecked
                run(context, () -> {

                    // The listener has its own try, so a throwing listener does not skip the
                    // refresh and scroll that follow it.
                    if(onResultListener != null) {
                        try {
                            //noinspection unchecked
                            onResultListener.onResult(requestId, finishedTask);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }

                    // The order is listener, then refresh of targetDir, then scroll. Each step is
                    // caught separately so one failing never skips the next.
                    try {
                        EventRegistry.Explorer.refresh(true, true, targetDir);
                    }catch (Throwable ignored) { }

                    if(resolvedTarget != null) {
                        try {
                            scrollToTarget(resolvedTarget);
                        }catch (Throwable ignored) { }
                    }
                });
            }catch (Throwable t) {
                t.printStackTrace();
            }
        });

        int id = RequestHandler.runRequest(context, request);
        // Unlike the other methods, the delayed content display here depends on showNotifications.
        if(showNotifications)
            RequestHelper.showContentDelayed(context, id, Config.SHOW_CONTENT_DELAY);
        return id;
    }


    /**
     * Create a packet request from iterator input and starts the request handler with it.
     *
     * @param context the context
     * @param contentCls the content class or null for default
     * @param showNotifications true if the content should be shown
     * @param iterator the packet iterator
     * @param targetDir the target directory
     * @param mode the packet handler mode or null for default
     * @param keepPackets passed to the packet request
     * @return the requestHandler task id
     */
    public static int packetIterate(Context context, Class<?> contentCls, boolean showNotifications,
                             Iterator<Packet<FileHeader>> iterator, File targetDir, PacketHandler.Mode mode, boolean keepPackets, Request.OnResultListener<FilePacketHandler> onResultListener, boolean showResult) {

        // Same flow as the creator-based overload, except the packets come from the given iterator
        // and keepPackets is forwarded.
        Request request = RequestHelper.iteratorPacketRequest(context, contentCls == null ? RequestHelper.getContentCls(context, DEFAULT_CONTENT_CLS) : contentCls, iterator, targetDir, keepPackets);

        if(request instanceof FilePacketRequest && mode != null)
            ((FilePacketRequest)request).setMode(mode);

        if(request instanceof AdvancedFilePacketRequest)
            ((AdvancedFilePacketRequest)request).showResult = showResult;

        request.setOnResultListener((Request.OnResultListener<FilePacketHandler>) (requestId, finishedTask) -> {

            File scrollTarget;
            try {
                scrollTarget = finishedTask instanceof AdvancedFileImplPacketHandler ?
                        FileTools.getNext(targetDir, ((AdvancedFileImplPacketHandler) finishedTask).firstTarget) :
                        null;
            }catch (Throwable ignored) {
                scrollTarget = null;
            }
            File resolvedTarget = scrollTarget;

            try {
                //noinspection unchecked
                run(context, () -> {

                    if(onResultListener != null) {
                        try {
                            //noinspection unchecked
                            onResultListener.onResult(requestId, finishedTask);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }

                    try {
                        EventRegistry.Explorer.refresh(true, true, targetDir);
                    }catch (Throwable ignored) { }

                    if(resolvedTarget != null) {
                        try {
                            scrollToTarget(resolvedTarget);
                        }catch (Throwable ignored) { }
                    }
                });
            }catch (Throwable t) {
                t.printStackTrace();
            }
        });

        int id = RequestHandler.runRequest(context, request);

        if(showNotifications)
            RequestHelper.showContentDelayed(context, id, Config.SHOW_CONTENT_DELAY);

        return id;
    }


    /**
     * Create a files-to-output task request and execute it, which copies files to an
     * output path.
     *
     * @param activity the activity
     * @param files the files to copy
     * @param creator the files2output task
     * @param <T> the type
     * @return the request handler task id
     */
    public static <T extends Iterator2OutputTask<?>> int copyToOutput(Context activity, Collection<? extends File> files, T creator, boolean showResult) {

        // Must be set before the request is built from the creator. moveToOutput sets the same
        // flag to true, and that is the only difference between the two paths.
        creator.setMoveIfPossible(false);

        FileTaskRequest request = RequestHelper.files2OutputTaskRequest(activity, RequestHelper.getContentCls(activity, DEFAULT_CONTENT_CLS),creator);

        if(request instanceof AdvancedFileTaskRequest)
            ((AdvancedFileTaskRequest) request).showResult = showResult;

        // The second argument is passed as null, the same as in moveToOutput and delete.
        request.setFiles(files, null);

        // No user listener is accepted here. The callback only refreshes and scrolls.
        request.setOnResultListener((requestId, finishedTask) -> {
            try {
                //noinspection unchecked
                run(activity, () -> {

                    File targetFile = null;

                    try {
                        // The output file is known only for Iterator2FileTask creators. For any
                        // other creator, both the refresh and the scroll are skipped.
                        if (creator instanceof Iterator2FileTask) {
                            targetFile = ((Iterator2FileTask) creator).getOutputFile();
                        }
                    }catch (Throwable ignored) { }

                    //Refresh the parent dir of the target path
                    if(targetFile != null) {
                        try {
                            // getParent returns null for a path with no parent component. The
                            // refresh is then skipped, but the scroll below is still attempted.
                            String parent = targetFile.getParent();
                            if(parent != null)
                                EventRegistry.Explorer.refresh(false, true, parent);
                        }catch (Throwable ignored) { }
                    }

                    if(targetFile != null) {
                        try {
                            scrollToTarget(targetFile);
                        }catch (Throwable ignored) { }
                    }
                });
            }catch (Throwable t) {
                t.printStackTrace();
            }
        });

        int id = RequestHandler.runRequest(activity, request);
        RequestHelper.showContentDelayed(activity, id, Config.SHOW_CONTENT_DELAY);
        return id;
    }


    /**
     * Create a files-to-output task request and execute it, which moves files to an output file.
     *
     * @param activity the activity
     * @param files the files to move
     * @param creator the files2output task
     * @param <T> the type
     * @return the task id
     */
    public static <T extends Iterator2OutputTask<?>> int moveToOutput(Context activity, Collection<? extends File> files, T creator, boolean showResult) {

        creator.setMoveIfPossible(true);

        FileTaskRequest request = RequestHelper.files2OutputTaskRequest(activity, RequestHelper.getContentCls(activity, DEFAULT_CONTENT_CLS),creator);

        if(request instanceof AdvancedFileTaskRequest)
            ((AdvancedFileTaskRequest) request).showResult = showResult;

        request.setFiles(files, null);

        request.setOnResultListener((requestId, finishedTask) -> {
            try {
                //noinspection unchecked
                run(activity, () -> {

                    // Sized for all source files plus the output file. files is read here, when
                    // the callback runs, so changes the caller makes to the collection after this
                    // call change what gets refreshed.
                    List<File> targets = new ArrayList<>(files.size() + 1);

                    targets.addAll(files);

                    File target = null;
                    try {
                        if (creator instanceof Iterator2FileTask) {

                            target = ((Iterator2FileTask) creator).getOutputFile();

                            // The output file is refreshed only when it has a parent. Scrolling to
                            // it does not depend on that check.
                            if(target != null && target.getParentFile() != null)
                                targets.add(target);
                        }
                    }catch (Throwable ignored) { }

                    // Refresh and scroll share one try here, so a failing refresh also skips the
                    // scroll, unlike in the other callbacks.
                    try {
                        EventRegistry.Explorer.refresh(false, true, targets.toArray(new File[0]));

                        if(target != null)
                            scrollToTarget(target);
                    }catch (Throwable ignored) { }
                });
            }catch (Throwable t) {
                t.printStackTrace();
            }
        });

        int id = RequestHandler.runRequest(activity, request);
        RequestHelper.showContentDelayed(activity, id, Config.SHOW_CONTENT_DELAY);
        return id;
    }



    /**
     * Create a FileDeleteTaskRequest and start it by request handler. On result (on UI-Thread)
     * the given files will be refreshed.
     *
     * @param activity the activity
     * @param files the files which will be deleted
     * @return the request handler task id
     */
    public static int delete(Context activity, Collection<? extends File> files, boolean showResult) {
        // A delete request takes no creator. Its task is supplied by RequestHelper.
        FileTaskRequest request = RequestHelper.deleteTaskRequest(activity,RequestHelper.getContentCls(activity, DEFAULT_CONTENT_CLS));

        if(request instanceof AdvancedFileTaskRequest)
            ((AdvancedFileTaskRequest) request).showResult = showResult;

        //Set target files
        request.setFiles(files, null);

        request.setOnResultListener((requestId, finishedTask) -> {
            try {
                //noinspection unchecked
                run(activity, () -> {

                    //Refresh files
                    try {
                        // Refreshes the deleted paths themselves, using the collection as it
                        // stands when the callback runs.
                        EventRegistry.Explorer.refresh(false, true, files.toArray(new File[0]));
                    }catch (Throwable ignored) { }

                });
            }catch (Throwable t) {
                t.printStackTrace();
            }
        });

        //Start the request handler
        int id = RequestHandler.runRequest(activity, request);
        RequestHelper.showContentDelayed(activity, id, Config.SHOW_CONTENT_DELAY);
        return id;
    }


    /**
     * Create a PacketRequest which copies files to given output directory.<br>
     * On result the target directory will be refreshed (UI-Task).
     *
     * @param activity the activity
     * @param files the files which will be copied
     * @param target the target directory
     * @return the request handler task id
     */
    public static int copy(Context activity, Collection<? extends File> files, File target, boolean showResult) {
        // A null mode leaves the request's own mode in place.
        return copy(activity, files, target, null, showResult);
    }

    /**
     * Create a PacketRequest which copies files to given output directory.<br>
     * On result the target directory will be refreshed (UI-Task).
     *
     * @param activity the activity
     * @param files the files which will be copied
     * @param target the target directory
     * @param mode the packet handler mode or null for default
     * @return the request handler task id
     */
    public static int copy(Context activity, Collection<? extends File> files, File target, PacketHandler.Mode mode, boolean showResult) {

        Request request = RequestHelper.copyRequest(activity, RequestHelper.getContentCls(activity, DEFAULT_CONTENT_CLS),files, target);

        if(request instanceof FilePacketRequest && mode != null)
            ((FilePacketRequest)request).setMode(mode);

        if(request instanceof AdvancedFilePacketRequest)
            ((AdvancedFilePacketRequest)request).showResult = showResult;

        //Set result callback and start the request
        request.setOnResultListener((requestId, finishedTask) -> {

            File scrollTarget;
            try {
                // firstTarget is resolved against the target directory through FileTools.getNext.
                // If it cannot be resolved, the view is refreshed but not scrolled.
                scrollTarget = finishedTask instanceof AdvancedFileImplPacketHandler ?
                        FileTools.getNext(target, ((AdvancedFileImplPacketHandler) finishedTask).firstTarget) :
                        null;
            }catch (Throwable ignored) {
                scrollTarget = null;
            }
            File resolvedTarget = scrollTarget;

            try {
                //noinspection unchecked
                run(activity, () -> {

                    //Update file system information
                    try {
                        // This overload takes no user listener, so refresh and scroll are the only
                        // result actions.
                        EventRegistry.Explorer.refresh(true, true, target);
                    }catch (Throwable ignored) { }

                    if(resolvedTarget != null) {
                        try {
                            scrollToTarget(resolvedTarget);
                        }catch (Throwable ignored) { }
                    }
                });
            }catch (Throwable t) {
                t.printStackTrace();
            }
        });

        //Start request handler
        int id = RequestHandler.runRequest(activity, request);
        RequestHelper.showContentDelayed(activity, id, Config.SHOW_CONTENT_DELAY);
        return id;
    }


    /**
     * Create a PacketRequest which moves files to given output directory.<br>
     * On result the target directory and all moved files will be refreshed (UI-Task).
     *
     * @param activity the activity
     * @param files the files which will be moved
     * @param target the target directory
     */
    public static int move(Context activity, Collection<? extends File> files, File target, boolean showResult) {
        return move(activity, files, target, null, showResult);
    }

    /**
     * Create a PacketRequest which moves files to given output directory.<br>
     * On result the target directory and all moved files will be refreshed (UI-Task).
     *
     * @param activity the activity
     * @param files the files which will be moved
     * @param target the target directory
     * @param mode the packet handler mode or null for default
     */
    public static int move(Context activity, Collection<? extends File> files, File target, PacketHandler.Mode mode, boolean showResult) {

        Request request = RequestHelper.moveRequest(activity, RequestHelper.getContentCls(activity, DEFAULT_CONTENT_CLS),files, target);

        if(request instanceof FilePacketRequest && mode != null)
            ((FilePacketRequest)request).setMode(mode);

        if(request instanceof AdvancedFilePacketRequest)
            ((AdvancedFilePacketRequest)request).showResult = showResult;

        //Set the result callback and start the request
        request.setOnResultListener((requestId, finishedTask) -> {

            File scrollTarget;
            try {
                scrollTarget = finishedTask instanceof AdvancedFileImplPacketHandler ?
                        FileTools.getNext(target, ((AdvancedFileImplPacketHandler) finishedTask).firstTarget) :
                        null;
            }catch (Throwable ignored) {
                scrollTarget = null;
            }
            File resolvedTarget = scrollTarget;

            try {
                //noinspection unchecked
                run(activity, () -> {
                    //Refresh files
                    try {
                        // The target directory is refreshed together with the moved source paths.
                        // The sources are read from the caller's collection when the callback
                        // runs.
                        List<File> files_ = new ArrayList<>();
                        files_.add(target);
                        files_.addAll(files);

                        EventRegistry.Explorer.refresh(true, true, files_.toArray(new File[0]));
                    }catch (Throwable ignored) { }

                    if(resolvedTarget != null) {
                        try {
                            scrollToTarget(resolvedTarget);
                        }catch (Throwable ignored) { }
                    }
                });
            }catch (Throwable t) {
                t.printStackTrace();
            }
        });

        int id = RequestHandler.runRequest(activity, request);
        RequestHelper.showContentDelayed(activity, id, Config.SHOW_CONTENT_DELAY);
        return id;
    }





    /**
     * The boolean from runOnMain is discarded by every caller in this class.
     */
    private static boolean run(Context context, Runnable action) {
        return ContextHelper.runOnMain(context, action);
    }






    /**
     * Catches Exception only, so an Error still propagates. The callers in this class wrap the
     * call in their own Throwable catch.
     */
    public static void scrollToTarget(File target) {
        try {
            EventRegistry.Explorer.scroll(target, false);
        }catch (Exception ignored) { }
    }




    /**
     * Throwing here, rather than only making the constructor private, also blocks instantiation
     * through reflection.
     */
    private RequestActionHelper() {
        throw new UnsupportedOperationException();
    }

}
