/*
 * Builds background-task requests for deleting, compressing, copying and moving files, and opens
 * whatever component belongs to a running request. Each factory wraps a creator callback in an
 * anonymous request subclass. The creator builds the task, and the factory attaches capped success
 * and failed lists to it. The factory clears the title, text and message holders, lets the creator
 * fill them in setupRequest, then sets the default context, the content class and an update rate
 * of 10 per second. While a task or handler exists, each update lets the creator rewrite the
 * request text from the current item before the superclass handles progress. showContent finds a
 * request by id in RequestHandler and sends its content intent as an activity start, a broadcast
 * or a service start, chosen by the content class.
 */
package com.dorrelor.explorer.helper;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorrelor.explorer.Config;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.packets.FileImplPacketIterator;
import com.dorrelor.explorer.requests.AdvancedFilePacketRequest;
import com.dorrelor.explorer.requests.AdvancedFileTaskRequest;
import com.dorrelor.explorer.requests.AdvancedIteratorTaskRequest;
import com.dorrelor.explorer.requests.AdvancedSimpleTaskRequest;
import com.dorrelor.explorer.requests.FilePacketRequest;
import com.dorrelor.explorer.requests.FileTaskRequest;
import com.dorrelor.explorer.requests.IteratorTaskRequest;
import com.dorrelor.explorer.requests.SimpleTaskRequest;
import com.dorrelor.general.activities.GlobalActivity;
import com.dorrelor.handler.RequestHandler;
import com.dorrelor.handler.request.AdvancedRequest;
import com.dorrelor.handler.request.Request;
import com.dorrelor.utility.collection.BoundDeque;
import com.dorrelor.utility.helper.counter.FileCounter;
import com.dorrelor.utility.packets.Packet;
import com.dorrelor.utility.packets.PacketHandler;
import com.dorrelor.utility.packets.file.FileHeader;
import com.dorrelor.utility.packets.file.FilePacketHandler;
import com.dorrelor.utility.packets.file.iterator.FilePacketIterator;
import com.dorrelor.utility.task.Task;
import com.dorrelor.utility.task.file.FileDeleteTask;
import com.dorrelor.utility.task.iterator.Iterator2OutputTask;
import com.zenvitec.holder.TextHolder;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

@SuppressWarnings("unused")
public final class RequestHelper {

    /**
     * Uses a null default, so any context that is not a GlobalActivity gives null.
     */
    @Nullable
    public static Class<?> getContentCls(Context ctx){
        return getContentCls(ctx, null);
    }
    @Nullable
    public static Class<?> getContentCls(Context ctx, @Nullable Class<?> defaultCls){
        // Returns the context's own class only when it is GlobalActivity or a subclass of it;
        // otherwise it returns defaultCls. A null ctx fails at getClass, is logged, and also gives
        // defaultCls.
        try {
            Class<?> activityCls = GlobalActivity.class;
            Class<?> ctxCls = ctx.getClass();
            return activityCls.isAssignableFrom(ctxCls) ? ctxCls : defaultCls;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return defaultCls;
    }

    /**
     * Builds a request whose task is made by the creator from a single input value; cls may be
     * null, and the other two arguments may not.
     */
    @NonNull
    public static <T extends Task<?, ?>, V> SimpleTaskRequest<T, V> simpleTaskRequest(Context def_ctx, @Nullable Class<?> cls, final @NonNull SimpleTaskCreator<T, V> taskCreator){
        // Fails before any request object is built, so a half-configured request is never
        // returned.
        if(def_ctx == null || taskCreator == null) throw new NullPointerException();
        SimpleTaskRequest<T, V> request = new AdvancedSimpleTaskRequest<T, V>() {
            @Override
            protected T createTask(Context context, V input) {
                // The creator decides the task type and its input; the lines below only add the
                // result lists to the returned task.
                T task = taskCreator.createTask(context, input);
                try{
                    // Each list is capped at its configured count; a count of zero or less leaves
                    // that list as the creator set it.
                    if(Config.FILE_SUCCESS_STORE_COUNT > 0) task.successList = new BoundDeque<>(Config.FILE_SUCCESS_STORE_COUNT);
                    if(Config.FILE_FAILED_STORE_COUNT > 0) task.failedList = new BoundDeque<>(Config.FILE_FAILED_STORE_COUNT);
                }catch (Throwable e){
                    e.printStackTrace();
                    task.successList = null;
                    task.failedList = null;
                }
                return task;
            }

            @Override
            protected void onUpdate(Float progress) {
                try{
                    // task is the request's current task, which is null until createTask has run,
                    // so updates before that only reach the superclass.
                    if(task != null)
                        taskCreator.updateRequest(this, progress, task);
                }catch (Throwable e){
                    e.printStackTrace();
                }
                // Runs after the creator has refreshed the text, and also when the creator throws,
                // so progress handling never depends on the creator succeeding.
                super.onUpdate(progress);
            }
        };
        // The holders are cleared before setupRequest, so only what the creator sets remains; a
        // failure here is logged and building goes on.
        try {
            request.taskTitle.clear();
            request.taskText.clear();
            request.taskMessage.clear();
        }catch (Throwable e){
            e.printStackTrace();
        }
        // If setupRequest throws, the request is still returned, with whatever text was set before
        // the failure.
        try {
            taskCreator.setupRequest(request);
        }catch (Throwable e){
            e.printStackTrace();
        }
        request.setDefContext(def_ctx);
        request.setContentCls(cls);
        // update may be null, in which case the rate is left as it is.
        if(request.update!=null) request.update.setInvokePerSecond(10d);
        return request;
    }
    /**
     * Same construction as simpleTaskRequest, except that the task is built from an iterator and
     * an optional expected item count passed on by the request.
     */
    @NonNull
    public static <T extends Task<?, ?>, V> IteratorTaskRequest<T, V> iteratorTaskRequest(Context def_ctx, @Nullable Class<?> cls, final @NonNull IteratorTaskCreator<T, V> taskCreator){
        if(def_ctx == null || taskCreator == null) throw new NullPointerException();
        IteratorTaskRequest<T, V> request = new AdvancedIteratorTaskRequest<T, V>() {
            @Override
            protected T createTask(Context context, Iterator<? extends V> iterator, Long expectedCount) {
                T task = taskCreator.createTask(context, iterator, expectedCount);
                try{
                    if(Config.FILE_SUCCESS_STORE_COUNT > 0) task.successList = new BoundDeque<>(Config.FILE_SUCCESS_STORE_COUNT);
                    if(Config.FILE_FAILED_STORE_COUNT > 0) task.failedList = new BoundDeque<>(Config.FILE_FAILED_STORE_COUNT);
                }catch (Throwable e){
                    e.printStackTrace();
                    task.successList = null;
                    task.failedList = null;
                }
                return task;
            }

            @Override
            protected void onUpdate(Float progress) {
                try{
                    if(task != null)
                        taskCreator.updateRequest(this, progress, task);
                }catch (Throwable e){
                    e.printStackTrace();
                }
                super.onUpdate(progress);
            }
        };
        try {
            request.taskTitle.clear();
            request.taskText.clear();
            request.taskMessage.clear();
        }catch (Throwable e){
            e.printStackTrace();
        }
        try {
            taskCreator.setupRequest(request);
        }catch (Throwable e){
            e.printStackTrace();
        }
        request.setDefContext(def_ctx);
        request.setContentCls(cls);
        if(request.update!=null) request.update.setInvokePerSecond(10d);
        return request;
    }

    /**
     * Turns a list of files into input for one task that was built in advance. Each createTask
     * call wraps the files in a new packet iterator, hands it to that same task and returns it, so
     * every call yields the same instance.
     */
    @NonNull
    public static <T extends Iterator2OutputTask<?>> FileTaskRequest<T> files2OutputTaskRequest(Context ctx, @Nullable Class<?> cls, final @NonNull T task){
        if(ctx == null || task == null)  throw new NullPointerException();
        return fileTaskRequest(ctx, cls, new FileTaskCreator<T>() {
            @Override
            public void setupRequest(@NonNull Request<Collection<? extends File>, T> request) {
                request.taskTitle.textRes = R.string.action_file_compress_title;
            }

            @Override
            public void updateRequest(@NonNull Request<Collection<? extends File>, T> request, @Nullable final Float progress, @NonNull final T task) {
                final Packet<?> packet = task.getValue();
                // The current packet's header is read as a FileHeader; "Unknown" is shown while no
                // packet is current.
                String name = packet != null ? ((FileHeader)packet.getHeader()).name : "Unknown";
                // The message resource gets the current item's name as its suffix.
                request.taskText.setTextRes(R.string.action_file_compress_text).getSuffix().setText(name);
            }

            @NonNull
            @Override
            public T createTask(Context context, @NonNull Collection<? extends File> input, @Nullable Long expectedCount) {
                FilePacketIterator iterator = FileImplPacketIterator.createIterator(context, input);
                // The expected count is set on both the iterator and the task, so both see the
                // same total, including null when the count is not known.
                iterator.setExpectedCount(expectedCount);
                task.setInput(iterator, expectedCount);
                return task;
            }
        });
    }

    /**
     * Has no null checks of its own; fileTaskRequest rejects a null ctx.
     */
    @NonNull
    public static FileTaskRequest<FileDeleteTask> deleteTaskRequest(Context ctx, @Nullable Class<?> cls){
        return fileTaskRequest(ctx, cls, new FileTaskCreator<FileDeleteTask>() {
            @Override
            public void setupRequest(@NonNull Request<Collection<? extends File>, FileDeleteTask> request) {
                request.taskTitle.textRes = R.string.action_file_delete_title;
            }

            @Override
            public void updateRequest(@NonNull Request<Collection<? extends File>, FileDeleteTask> request, @Nullable final Float progress, @NonNull final FileDeleteTask task) {
                final File value = task.getValue();
                String name = value != null ? value.getName() : "Unknown";
                request.taskText.setTextRes(R.string.action_file_delete_text).getSuffix().setText(name);
            }

            @NonNull
            @Override
            public FileDeleteTask createTask(Context context, @NonNull Collection<? extends File> input, @Nullable Long expectedCount) {
                // A new delete task is built for each createTask call, unlike
                // files2OutputTaskRequest, which reuses one task.
                return new FileDeleteTask(input, expectedCount);
            }
        });
    }
    /**
     * Same construction as the other factories, and it also supplies countFiles. That method
     * counts the input natively within Config.FILE_COUNTER_TIMEOUT and lets any exception reach
     * the code that calls countFiles.
     */
    @NonNull
    public static <T extends Task<?, ?>> FileTaskRequest<T> fileTaskRequest(Context def_ctx, @Nullable Class<?> cls, final @NonNull FileTaskCreator<T> taskCreator){
        if(def_ctx == null || taskCreator == null) throw new NullPointerException();
        FileTaskRequest<T> request = new AdvancedFileTaskRequest<T>() {
            @Override
            protected Long countFiles(@NonNull Collection<? extends File> input) throws Exception {
                return FileCounter.countFilesNatively(input, Config.FILE_COUNTER_TIMEOUT);
            }

            @Override
            protected T createTask(Context context, @NonNull Collection<? extends File> input, @Nullable Long expectedCount) {
                T task = taskCreator.createTask(context, input, expectedCount);
                try{
                    if(Config.FILE_SUCCESS_STORE_COUNT > 0) task.successList = new BoundDeque<>(Config.FILE_SUCCESS_STORE_COUNT);
                    if(Config.FILE_FAILED_STORE_COUNT > 0) task.failedList = new BoundDeque<>(Config.FILE_FAILED_STORE_COUNT);
                }catch (Throwable e){
                    e.printStackTrace();
                    task.successList = null;
                    task.failedList = null;
                }
                return task;
            }

            @Override
            protected void onUpdate(Float progress) {
                try{
                    if(task != null)
                        taskCreator.updateRequest(this, progress, task);
                }catch (Throwable e){
                    e.printStackTrace();
                }
                super.onUpdate(progress);
            }
        };
        try {
            request.taskTitle.clear();
            request.taskText.clear();
            request.taskMessage.clear();
        }catch (Throwable e){
            e.printStackTrace();
        }
        try {
            taskCreator.setupRequest(request);
        }catch (Throwable e){
            e.printStackTrace();
        }
        request.setDefContext(def_ctx);
        request.setContentCls(cls);
        if(request.update!=null) request.update.setInvokePerSecond(10d);
        return request;
    }

    /**
     * Copy and move differ only in the move flag passed to filePacketRequest.
     */
    @NonNull
    public static Request<?, FilePacketHandler> copyRequest(Context ctx, @Nullable Class<?> cls, final @NonNull Collection<? extends File> files, @NonNull File targetFolder){
        return filePacketRequest(ctx, cls, files, targetFolder, false);
    }
    @NonNull
    public static Request<?, FilePacketHandler> moveRequest(Context ctx, @Nullable Class<?> cls, final @NonNull Collection<? extends File> files, @NonNull File targetFolder){
        return filePacketRequest(ctx, cls, files, targetFolder, true);
    }
    /**
     * Builds a copy or move request whose packet iterator is created from the files only when the
     * request asks for it.
     */
    @NonNull
    public static Request<?, FilePacketHandler> filePacketRequest(Context ctx, @Nullable Class<?> cls, final @NonNull Collection<? extends File> files, @NonNull File targetFolder, final boolean move){
        if(ctx == null || files == null) throw new NullPointerException();
        // The operation label is read once here, so each progress update reuses this text instead
        // of looking up the resource again; a failed lookup is logged.
        TextHolder holder = new TextHolder();
        try {
            if(!move)   //Copy
                holder.text = ctx.getText(R.string.action_file_copy_text);
            else        //Move
                holder.text = ctx.getText(R.string.action_file_move_text);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        final CharSequence operation = holder.getText(ctx);
        return packetRequest(ctx, cls, new PacketIteratorCreator() {
            @Override
            public void setupRequest(@NonNull Request<Iterator<Packet<FileHeader>>, FilePacketHandler> request, boolean move) {
                // move here is the parameter, not the captured flag; packetRequest passes the same
                // value, so the title always matches the operation.
                if(!move)   //Copy
                    request.taskTitle.text = ctx.getText(R.string.action_file_copy_title);
                else        //Move
                    request.taskTitle.text = ctx.getText(R.string.action_file_move_title);
            }

            @Override
            public void updateRequest(@NonNull Request<Iterator<Packet<FileHeader>>, FilePacketHandler> request, @Nullable final Float progress, @NonNull final FilePacketHandler task, boolean move) {
                final FileHeader header = task.getHeader();
                String name = header != null ? header.name : "Unknown";
                // The text is the operation label followed by the name of the file currently being
                // handled, or "Unknown" while there is none.
                request.taskText.setText(operation).getSuffix().setText(name);
            }

            @NonNull
            @Override
            public Iterator<Packet<FileHeader>> createIterator(Context context) {

                // Uses the request's context when it has one and falls back to the factory's ctx;
                // the iterator is built natively with the counter timeout.
                return FileImplPacketIterator.createIteratorNatively(context != null ? context : ctx, files, Config.FILE_COUNTER_TIMEOUT);
            }
        }, targetFolder, move);
    }
    /**
     * Like filePacketRequest but with an iterator from the caller. createIterator returns that
     * same object on each call, so a second call gets it in whatever state the first use left it.
     */
    @NonNull
    public static Request<?, FilePacketHandler> iteratorPacketRequest(Context ctx, @Nullable Class<?> cls, final @NonNull Iterator<Packet<FileHeader>> iterator, @NonNull File targetFolder, final boolean move){
        if(ctx == null || iterator == null) throw new NullPointerException();
        TextHolder holder = new TextHolder();
        try {
            if(!move)   //Copy
                holder.text = ctx.getText(R.string.action_file_copy_text);
            else        //Move
                holder.text = ctx.getText(R.string.action_file_move_text);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        final CharSequence operation = holder.getText(ctx);
        return packetRequest(ctx, cls, new PacketIteratorCreator() {
            @Override
            public void setupRequest(@NonNull Request<Iterator<Packet<FileHeader>>, FilePacketHandler> request, boolean move) {
                if(!move)   //Copy
                    request.taskTitle.text = ctx.getText(R.string.action_file_copy_title);
                else        //Move
                    request.taskTitle.text = ctx.getText(R.string.action_file_move_title);
            }

            @Override
            public void updateRequest(@NonNull Request<Iterator<Packet<FileHeader>>, FilePacketHandler> request, @Nullable final Float progress, @NonNull final FilePacketHandler task, boolean move) {
                final FileHeader header = task.getHeader();
                String name = header != null ? header.name : "Unknown";
                request.taskText.setText(operation).getSuffix().setText(name);
            }

            @NonNull
            @Override
            public Iterator<Packet<FileHeader>> createIterator(Context context) {

                return iterator;
            }
        }, targetFolder, move);
    }
    /**
     * Common base for all packet copy and move requests. It sets the target directory, the move
     * flag, post-handling of holders and ASK mode, and records failed items in a capped list.
     */
    @NonNull
    public static Request<?, FilePacketHandler> packetRequest(Context ctx, @Nullable Class<?> cls, final @NonNull PacketIteratorCreator iteratorCreator, @NonNull File targetFolder, final boolean move){
        // targetFolder is checked only here; the copy and move wrappers pass it through unchecked.
        if(ctx == null || iteratorCreator == null || targetFolder == null) throw new NullPointerException();
        FilePacketRequest request = new AdvancedFilePacketRequest() {
            @Override
            protected Iterator<Packet<FileHeader>> createIterator() {
                Context context = null;
                try {
                    // Prefers the request's own context; if getContext throws or returns null, the
                    // factory's ctx is used instead.
                    context = getContext(ctx);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return iteratorCreator.createIterator(context != null ? context : ctx);
            }

            @Override
            protected void onUpdate(Float progress) {
                try{
                    // handler is the request's current packet handler and is null until handling
                    // starts, so updates before that skip the text refresh.
                    if(handler != null)
                        iteratorCreator.updateRequest(this, progress, handler, move);
                }catch (Throwable e){
                    e.printStackTrace();
                }
                super.onUpdate(progress);
            }
        };
        try {
            request.taskTitle.clear();
            request.taskText.clear();
            request.taskMessage.clear();
        }catch (Throwable e){
            e.printStackTrace();
        }
        try {
            iteratorCreator.setupRequest(request, move);
        }catch (Throwable e){
            e.printStackTrace();
        }
        request.setDefContext(ctx);
        request.setContentCls(cls);
        request.setTargetDir(targetFolder);
        request.setMoveIfPossible(move);
        request.setPostHandleHolders(true);
        request.setMode(PacketHandler.Mode.ASK);
        try {
            // Only the failed list is assigned here; the catch clears both lists so neither is
            // left half set.
            request.failedList = new BoundDeque<>(Config.FILE_FAILED_STORE_COUNT);
        }catch (Throwable e){
            e.printStackTrace();
            request.successList = null;
            request.failedList = null;
        }
        if(request.update!=null) request.update.setInvokePerSecond(10d);
        return request;
    }


    /**
     * Returns true only when an intent was actually sent. Returns false for a null ctx, a missing
     * request or failed lookup, an id of -1, a request that is not an AdvancedRequest, a null
     * intent, a content class of any other kind, and any exception.
     */
    public static boolean showContent(Context ctx, int id){
        if(ctx == null) return false;
        Request<?, ?> request = null;
        try {
            request = RequestHandler.getRequest(id);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if(request == null) return false;
        // Only an AdvancedRequest can build a content intent, so every other request type falls
        // through to false.
        if(id != -1 && request instanceof AdvancedRequest) {
            AdvancedRequest advancedRequest = (AdvancedRequest) request;
            try {
                Intent intent = advancedRequest.getContentIntent(ctx, id);
                if (intent == null) return false;

                Class<?> cls = null;
                try {
                    cls = advancedRequest.getContentCls();
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // A null content class defaults to starting an activity. Otherwise the class is
                // checked as Activity first, then BroadcastReceiver, then Service; for example, a
                // GlobalActivity subclass set by getContentCls starts an activity.
                if (cls == null) {
                    ctx.startActivity(intent);
                    return true;
                }else if (Activity.class.isAssignableFrom(cls)) {
                    ctx.startActivity(intent);
                    return true;
                }else if (BroadcastReceiver.class.isAssignableFrom(cls)) {
                    ctx.sendBroadcast(intent);
                    return true;
                }else if (Service.class.isAssignableFrom(cls)) {
                    ctx.startService(intent);
                    return true;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Runs showContent after millis on the calling thread's looper, and on the main looper when
     * the thread has none. If scheduling throws, it runs at once on the calling thread with no
     * delay. The boolean result is discarded in both cases.
     */
    public static void showContentDelayed(final Context ctx, final int id, long millis){
        Runnable task = () -> {
            try {
                showContent(ctx, id);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        };
        try {
            Looper looper = Looper.myLooper();
            if(looper == null)
                looper = Looper.getMainLooper();

            Handler handler = new Handler(looper);
            handler.postDelayed(task, millis);
        } catch (Throwable e) {
            e.printStackTrace();
            task.run();
        }
    }


    /**
     * Throws as well as being private, so even a reflective call cannot create an instance of this
     * static-only class.
     */
    private RequestHelper(){
        throw new UnsupportedOperationException();
    }

    /**
     * The factories call setupRequest once while building the request, updateRequest on updates
     * once a task exists, and createTask when the request needs its task.
     */
    public interface SimpleTaskCreator<T extends Task<?, ?>, V> {
        void setupRequest(@NonNull Request<? extends V, T> request);
        void updateRequest(@NonNull Request<? extends V, T> request, @Nullable Float progress, @NonNull T task);
        T createTask(Context context, V input);
    }
    public interface IteratorTaskCreator<T extends Task<?, ?>, V> {
        void setupRequest(@NonNull Request<Iterator<? extends V>, T> request);
        void updateRequest(@NonNull Request<Iterator<? extends V>, T> request, @Nullable Float progress, @NonNull T task);
        T createTask(Context context, Iterator<? extends V> input, @Nullable Long expectedCount);
    }
    public interface FileTaskCreator<T extends Task<?, ?>> {
        void setupRequest(@NonNull Request<Collection<? extends File>, T> request);
        void updateRequest(@NonNull Request<Collection<? extends File>, T> request, @Nullable Float progress, @NonNull T task);
        T createTask(Context context, @NonNull Collection<? extends File> input, @Nullable Long expectedCount);
    }
    /**
     * Receives the copy or move flag in both setup and update, so one implementation can serve
     * both operations.
     */
    public interface PacketIteratorCreator {
        void setupRequest(@NonNull Request<Iterator<Packet<FileHeader>>, FilePacketHandler> request, boolean move);
        void updateRequest(@NonNull Request<Iterator<Packet<FileHeader>>, FilePacketHandler> request, @Nullable Float progress, @NonNull FilePacketHandler task, boolean move);
        Iterator<Packet<FileHeader>> createIterator(Context ctx);
    }
}
