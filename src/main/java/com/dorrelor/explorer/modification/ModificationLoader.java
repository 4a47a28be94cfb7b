/*
 * Passes file events on to the per-type plug-ins in the Modifications enum, trying them in enum
 * order. Each public method walks that list and calls initModification on each shared instance. It
 * then stores the context and item on it and asks isModifiable whether it matches by extension,
 * exact folder path or a custom test. A match copies the modification's MIME type onto the item
 * before the event is passed on. Depending on the method, the first handling match wins or every
 * match contributes, and an exception from a modification is swallowed and counts as no match.
 */
package com.dorrelor.explorer.modification;

import android.content.Context;

import com.dorrelor.explorer.container.TableRow;
import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.interfaces.adapter.DrawableAdapter;

import java.io.File;
import java.util.ArrayList;

public class ModificationLoader {

    /**
     * Requests file loading from the matching modifications until one of them handles the file
     */
    public static boolean load(Context context, FileItem item){

        // Becomes true only when a matching modification's load returns true; a load that returns
        // false or throws lets the search go on to the next matching modification.
        boolean result = false;
        for(Modifications modification : Modifications.values()){
            try {

                // Each enum constant holds one shared instance, so context and item are
                // overwritten on every call and only describe the latest request; init runs once
                // per instance through initModification, before these fields are set.
                ModificationLoader.Modification m = modification.getModification();
                m.initModification();
                m.context = context;
                m.item = item;

                if(isModifiable(m, item)) {

                    // The MIME type is set on the item as soon as a modification matches, even if
                    // its load then returns false, so a later match can overwrite it.
                    if(m.hasMimeType()){
                        item.setMimeType(m.getMimeType());
                    }

                    if (m.load(item)) {
                        result = true;
                    }
                }
            }catch (Exception ignored){}

            // Breaking here makes enum order the priority: for an .apk item, AppModification's
            // load returns true and no later modification is asked.
            if(result){
                break;
            }

        }
        return result;
    }

    /**
     * Requests a second loading from the matching modifications until one of them handles the file
     */
    public static boolean postLoad(Context context, FileItem item, Runnable onFinishListener){

        // Same first-true search as load, for the second pass; the modifications shown start
        // background image requests here and get onFinishListener unchanged so they can report
        // when a result has been applied.
        boolean result = false;
        for(Modifications modification : Modifications.values()){
            try {

                ModificationLoader.Modification m = modification.getModification();
                m.initModification();
                m.context = context;
                m.item = item;

                if(isModifiable(m, item)) {

                    if(m.hasMimeType()){
                        item.setMimeType(m.getMimeType());
                    }

                    if (m.postLoad(item, onFinishListener)) {
                        result = true;
                    }
                }
            }catch (Exception ignored){}

            if(result){
                break;
            }

        }
        return result;
    }

    /**
     * Requests cancellation of all loadings for a matching file
     */
    public static void cancelLoading(Context context, FileItem item){

        // Unlike load there is no early exit: every matching modification gets cancelLoading, and
        // each one still sets its MIME type on the item along the way.
        for(Modifications modification : Modifications.values()){
            try {

                ModificationLoader.Modification m = modification.getModification();
                m.initModification();
                m.context = context;
                m.item = item;

                if(isModifiable(m, item)) {

                    if(m.hasMimeType()){
                        item.setMimeType(m.getMimeType());
                    }

                    m.cancelLoading(item);
                }
            }catch (Exception ignored){}
        }
    }

    /**
     * @return the first DrawableAdapter provided by a matching modification,
     * or null if no matching modification provides one
     */
    public static DrawableAdapter getDrawableAdapter(Context context, FileItem item){

        // The first non-null adapter from a matching modification ends the loop; matches that
        // return null, the default, are skipped.
        DrawableAdapter result = null;
        for(Modifications modification : Modifications.values()){
            try {

                ModificationLoader.Modification m = modification.getModification();
                m.initModification();
                m.context = context;
                m.item = item;

                if(isModifiable(m, item)) {

                    if(m.hasMimeType()){
                        item.setMimeType(m.getMimeType());
                    }

                    DrawableAdapter buf = m.getDrawableAdapter(item);
                    if(buf != null) {
                        result = buf;
                        break;
                    }
                }
            }catch (Exception ignored){}

        }
        return result;
    }

    /**
     * @return a list of TableRows, than include all properties from matching modifications for a file
     * @return an empty list if the file has no modifications
     */
    public static ArrayList<TableRow> getProperties(Context context, FileItem item){

        // Every matching modification contributes, in enum order, so rows from several
        // modifications follow one another in the result.
        ArrayList<TableRow> result = new ArrayList<>();
        for(Modifications modification : Modifications.values()){
            try {

                ModificationLoader.Modification m = modification.getModification();
                m.initModification();
                m.context = context;
                m.item = item;

                if(isModifiable(m, item)) {

                    if(m.hasMimeType()){
                        item.setMimeType(m.getMimeType());
                    }

                    // A failing loadProperties does not stop collection: the rows the instance
                    // already holds are still added. They stay on the shared instance across items
                    // unless the modification removes them with clearProperties or replaces them
                    // through putProperty.
                    try{m.loadProperties(item);}catch (Exception ignored){}

                    // addAll copies the row references into the result, so later changes to the
                    // modification's own list do not change what was returned.
                    result.addAll(m.getProperties());
                }
            }catch (Exception ignored){}

        }
        return result;
    }

    /**
     * Requests all modifications to handle a click onto the file
     *
     * Only the first matching modification will be used as handler
     *
     * @param openDialogListener An indicator for the modification, if its allowed to open a dialog
     * @return True if the default handler should still be called
     */
    public static boolean handleClick(Context context, FileItem item, Runnable openDialogListener){

        // The first matching modification decides, and its return value is passed straight back,
        // true letting the caller run its default click handling. If that modification throws, the
        // next matching one is tried; with no match, true is returned.
        for(Modifications modification : Modifications.values()){
            try {

                ModificationLoader.Modification m = modification.getModification();
                m.initModification();
                m.context = context;
                m.item = item;

                if(isModifiable(m, item)) {

                    if(m.hasMimeType()){
                        item.setMimeType(m.getMimeType());
                    }

                    return m.handleClick(item, openDialogListener);
                }
            }catch (Exception ignored){}

        }
        return true;
    }

    /**
     * Requests all modifications to handle opening the file
     *
     * Only the first matching modification will be used as handler
     *
     * @param openDialogListener An indicator for the modification, if its allowed to open a dialog
     * @param openFileListener Called by the modification to continue opening the file
     * @return True if the default handler should still be called
     */
    public static boolean handleFileOpening(Context context, FileItem item, Runnable openDialogListener, Runnable openFileListener){

        // Same first-match rule as handleClick; openFileListener lets the modification resume
        // normal opening later, for example from a dialog button, after it has returned false.
        for(Modifications modification : Modifications.values()){
            try {

                ModificationLoader.Modification m = modification.getModification();
                m.initModification();
                m.context = context;
                m.item = item;

                if(isModifiable(m, item)) {

                    if(m.hasMimeType()){
                        item.setMimeType(m.getMimeType());
                    }

                    return m.handleFileOpening(item, openDialogListener, openFileListener);
                }
            }catch (Exception ignored){}

        }
        return true;
    }

    /**
     * @return True if this modification matches a file
     */
    private static boolean isModifiable(ModificationLoader.Modification m, FileItem item){

        // Three tests run in order, each in its own try so an exception skips only that test. Here
        // the item's extension is trimmed and compared ignoring case, so " APK " matches an "apk"
        // entry, and the modification can still refuse it through isExtensionModifiable.
        try {
            String extension = item.getExtension();
            if(extension != null){
                extension = extension.trim();
            }

            // A missing or blank extension skips straight to the folder test.
            if(extension != null && extension.length() > 0) {
                for (String e : m.extensions) {
                    if (e != null && e.equalsIgnoreCase(extension) && m.isExtensionModifiable(item, e)) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {}

        try {
            // The item's whole absolute path is compared, ignoring case, with each registered
            // folder string, so only the folder itself matches and not the files inside it;
            // isFolderModifiable can still refuse it.
            String absFile = item.getAbsolutePath();
            if (absFile != null && absFile.length() > 0) {
                for (String f : m.folders) {
                    if (f != null && f.equalsIgnoreCase(absFile) && m.isFolderModifiable(item, f)) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {}

        try {
            // Last test is the modification's own isModifiable, which returns false unless a
            // subclass overrides it.
            if (m.isModifiable(item)) {
                return true;
            }
        } catch (Exception ignored) {}

        return false;
    }

    /**
     * Base class for the plug-ins. Subclasses register extensions, folders, a MIME type and
     * property rows in init or in the hooks, and override only the event hooks they need. The
     * default hooks handle no loading and do not block the default click or open handling.
     */
    public static abstract class Modification {

        /**
         * Written directly by ModificationLoader before every hook call; it stays null until this
         * instance is first dispatched.
         */
        private Context context;
        private FileItem item;

        private ArrayList<String> extensions = new ArrayList<>();
        private ArrayList<String> folders = new ArrayList<>();
        private String mimeType = null;
        private ArrayList<TableRow> properties = new ArrayList<>();

        /**
         * Guards init, so registrations run only on the first initModification call of this shared
         * instance.
         */
        private boolean initialized;

        public Modification(){super();}

        public Context getContext(){
            return context;
        }

        protected FileItem getItem(){return item;}

        public void initModification(){
            // The flag is set before init runs, so a call to initModification from inside init
            // does not run init a second time.
            if(!initialized){
                initialized = true;
                init();
            }
        }
        protected abstract void init();

        /**
         * The extension and folder checks accept every registered match by default, while the
         * general isModifiable matches nothing unless overridden.
         */
        protected boolean isExtensionModifiable(FileItem item, String extension){return true;}
        protected boolean isFolderModifiable(FileItem item, String folder){return true;}
        protected boolean isModifiable(FileItem item){return false;}

        /**
         * Duplicates are dropped by a case-sensitive check, so "apk" and "APK" can both be stored
         * even though matching ignores case.
         */
        protected void addExtension(String extension){
            if(extension != null && !extensions.contains(extension)){
                extensions.add(extension);
            }
        }
        protected void removeExtension(String extension){
            if(extension != null && extensions.contains(extension)) {
                extensions.remove(extension);
            }
        }

        /**
         * Stores the File's getPath form, which is later compared with the item's absolute path,
         * so only an absolute path can ever equal it.
         */
        protected void addFolder(File folder){
            addFolder(folder.getPath());
        }
        protected void addFolder(String folder){
            if(folder!= null && !folders.contains(folder)){
                folders.add(folder);
            }
        }
        protected void removeFolder(File folder){
            removeFolder(folder.getPath());
        }

        protected void removeFolder(String folder){
            if(folder != null && folders.contains(folder)) {
                folders.remove(folder);
            }
        }


        public String getMimeType(){return mimeType;}
        protected void setMimeType(String mimeType){
            this.mimeType = mimeType;
        }
        /**
         * A null MIME type means the loader leaves the item's MIME type unchanged.
         */
        public boolean hasMimeType(){return mimeType != null;}

        /**
         * Returns the live list, not a copy; ModificationLoader.getProperties copies its elements
         * out.
         */
        public ArrayList<TableRow> getProperties(){
            return properties;
        }
        protected void clearProperties(){
            try{properties.clear();}catch (Exception ignored){}
        }
        protected void putProperty(String header, String text){
            putProperty(new TableRow(header, text));
        }
        /**
         * Replaces every existing row whose header equals the new row's header, and appends only
         * if none matched; a row with a null header is always appended. Example: with rows Size
         * and Date, putting a new Size row replaces the first row and the list keeps two rows.
         */
        protected void putProperty(TableRow row){

            if(row == null){
                return;
            }

            boolean updated = false;
            try {
                if (row.getHeader() != null) {

                    for (int i = 0; i < properties.size(); i++) {
                        TableRow tmp = properties.get(i);
                        if(tmp != null && tmp.getHeader() != null
                                && tmp.getHeader().equals(row.getHeader())){
                            properties.set(i, row);
                            updated = true;
                        }
                    }
                }
            }catch (Exception ignored){}

            if(!updated){
                try {
                    properties.add(row);
                }catch (Exception ignored){}
            }
        }
        protected void addProperty(String header, String text){
            addProperty(new TableRow(header, text));
        }
        /**
         * Always appends, so repeated headers are kept, unlike putProperty.
         */
        protected void addProperty(TableRow row){
            try {
                properties.add(row);
            }catch (Exception ignored){}
        }

        protected void loadProperties(FileItem item){}

        /**
         * Returning true from load or postLoad stops ModificationLoader from asking later
         * modifications; both defaults return false.
         */
        protected boolean load(FileItem item){return false;}
        protected boolean postLoad(FileItem item, Runnable onFinishListener){return false;}
        protected void cancelLoading(FileItem item){}

        protected DrawableAdapter getDrawableAdapter(FileItem item){return null;}

        /**
         * Returning true lets the caller run its default handling, so the defaults intercept
         * nothing.
         */
        protected boolean handleClick(FileItem item, Runnable openDialogListener){return true;}
        protected boolean handleFileOpening(FileItem item, Runnable openDialogListener, Runnable openFileListener){return true;}

    }
}
