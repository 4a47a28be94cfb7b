/*
 * Lists the archive formats the explorer can create; ZIP is the only constant. Each constant pairs
 * a label with an ArchiveCreator that cleans a user-typed name, turns it into a file name with the
 * format's extension, and builds the task that writes the archive. The enum's public methods
 * delegate to that creator, and they return null instead of throwing when it is missing or fails.
 */
package com.dorrelor.explorer.states;

import android.content.Context;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.tasks.ImplIterator2ZipFileTask;
import com.dorrelor.utility.task.iterator.Iterator2OutputTask;
import com.zenvitec.container.SimpleMenuItem;

import java.io.File;

public enum ArchiveState {
    ZIP(R.string.archive_zip, new ArchiveCreator() {
        private static final String FILE_EXTENSION = ".zip";

        @Override
        public String normalizeName(String name) {
            if(name != null) name = name.trim();

            // Strips a trailing extension of any case, so " Photos.ZIP " becomes "Photos"; null
            // input yields "".
            if(name != null && name.toLowerCase().endsWith(FILE_EXTENSION.toLowerCase())) name = name.substring(0, name.length() - FILE_EXTENSION.length());

            return name == null ? "" : name;
        }

        @Override
        public String parseFileName(String name) {
            // Normalizing first avoids doubling the extension: "a.zip" and "a" both become
            // "a.zip", and null becomes ".zip".
            name = normalizeName(name);

            name = (name == null ? "" : name) + FILE_EXTENSION;

            return name == null ? "" : name;
        }

        @Override
        public Iterator2OutputTask<?> buildTask(Context context, File output) {
            return new ImplIterator2ZipFileTask(context, output);
        }
    });

    public interface ArchiveCreator{
        String normalizeName(String name);

        String parseFileName(String name);

        /**
         * Creators that do not override this produce no task, and callers get null.
         */
        default Iterator2OutputTask<?> buildTask(Context context, File output){
            return null;
        }
    }

    private int textId;
    private String text;

    private ArchiveCreator archiveCreator;

    ArchiveState(int textId, ArchiveCreator archiveCreator){
        this.textId = textId;
        this.archiveCreator = archiveCreator;
    }

    ArchiveState(String text, ArchiveCreator archiveCreator){
        this.text = text;
        this.archiveCreator = archiveCreator;
    }

    /**
     * Prefers a literal text, then the string resource, and falls back to the generic library
     * label; a failed lookup yields null.
     */
    public String getText(Context context){
        try{
            if(text != null) return text;

            else if(textId != 0) return context.getString(textId);

            else return context.getString(R.string.library);

        }catch (Exception e){
            return null;
        }
    }

    public String normalizeName(String name){
        try{
            if(archiveCreator != null) return archiveCreator.normalizeName(name);

        }catch (Exception e){
            return null;
        }

        return null;
    }
    public String parseFileName(String name){
        try{
            if(archiveCreator != null) return archiveCreator.parseFileName(name);

        }catch (Exception e){
            return null;
        }

        return null;
    }

    public SimpleMenuItem getAsMenuItem(Context context){
        return new SimpleMenuItem(getText(context));
    }

    /**
     * Unlike the name methods, this catches Throwable and prints it before returning null.
     */
    public Iterator2OutputTask<?> buildTask(Context context, File output){
        try{
            if(archiveCreator != null) return archiveCreator.buildTask(context, output);
        }catch (Throwable e){
            e.printStackTrace();
        }

        return null;
    }
}
