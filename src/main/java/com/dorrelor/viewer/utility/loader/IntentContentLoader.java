package com.dorrelor.viewer.utility.loader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.dorrelor.explorer.storages.SortStateStorage;
import com.dorrelor.explorer.tools.sorter.FileSorter;
import com.dorrelor.viewer.utility.container.ContentFile;
import com.dorrelor.viewer.utility.container.ContentGroup;
import com.zenvitec.tools.ImageTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class represents a image loader that loads images into a imageGroup asynchronous and provides method to control the 'end of the image load process' and 'image group updating' which will be called at a defined interval while the images are loaded
 *
 * Usage: create a new subclass of this class with new IntentContentLoader(context, intent), then start the process with .execute()
 *
 * Requires the class to override the isFileValid(context, uri) method
 *
 * To create a custom additional process on the end of the process override the onFinish() method
 *
 * To create a custom additional process on the end of a imageGroup update override the onUpdate() method
 */
public abstract class IntentContentLoader extends AsyncTask<Void, Void, Void> {

    /**
     * In milliseconds, because it is compared against System.currentTimeMillis().
     */
    private final static long UPDATE_INTERVAL = 500; //time between to group updates

    private Context context; //field to hold the context

    private ContentGroup group; //field to hold the imageGroup
    private Intent intent; //field to hold the intent

    /**
     * Set at the start of doInBackground, so an unforced update within the first interval is
     * skipped. Example: start at t=0, a progress update at t=120 is skipped, and one at t=600
     * runs.
     */
    private long lastUpdate; //field to hold the last group update

    /**
     * Constructor that initializes the class with a context and a intent
     * @param context context to work with
     * @param intent intent to work with
     */
    public IntentContentLoader(Context context, Intent intent){
        this(context, intent, null);
    }

    /**
     * Constructor that initializes the class with a context, intent and group to load
     * @param context context to work with
     * @param intent intent to work with
     * @param group imageGroup to fill
     */
    public IntentContentLoader(Context context, Intent intent, ContentGroup group){
        //store fields
        this.context = context;
        this.intent = intent;
        this.group = group;
    }

    /**
     * Method that returns the imageGroup that is loaded
     * @return current imageGroup
     */
    public ContentGroup getImageGroup() {
        return group;
    }

    /**
     * Runs before doInBackground, so a reused group does not keep entries from an earlier load.
     */
    protected void onPreExecute(){
        //Check if a imageGroup is associated with this class
        if(group != null)
            //Clear images in associated imageGroup
            group.getContentFiles().clear();
    }

    protected Void doInBackground(Void... voids) {
        // When any input is missing, the background work is skipped. onPostExecute still runs the
        // forced update and onFinish.
        if(context == null || intent == null || group == null)
            return null;

        lastUpdate = System.currentTimeMillis();

        ContentFile loaded = null;

        //Attempting to load the image directly from the intent in this try
        try {
            // A missing data uri skips this step, so only the "path" folder scan below can fill
            // the group.
            Uri uri = intent.getData();

            boolean isUriValid = false;
            if(uri != null)
                try{
                    // An exception from isFileValid counts as an invalid uri.
                    isUriValid = isFileValid(context, uri);
                }catch (Exception ignored){
                }

            //Check if the uri is valid
            if(uri != null && isUriValid) {
                loaded = new ContentFile(uri);
                group.getContentFiles().add(loaded);

                // The name comes from the uri path first. If the document name can be read, it
                // overwrites that. Each attempt fails on its own without affecting the other.
                try{
                    File uriFile = new File(uri.getPath());
                    group.setName(uriFile.getName());
                }catch (Exception ignored){
                }
                try{
                    group.setName(loaded.getAsDocumentFile(context).getName());
                }catch (Exception ignored){
                }
            }

            //Update the imageGroup
            publishProgress();
        } catch (Exception ignored) {
        }

        //Attempting to load all images from the parent folder into imageGroup in this try
        try {
            //Create a File from the path that was provided through the intent
            String path = intent.getStringExtra("path");
            // The "path" extra may name a folder, which is scanned directly, or a file, in which
            // case its parent folder is scanned. It is used only if it exists and can be read.
            File startFile = null;
            //Checking if the path was valid
            if(path != null && path.length() > 0){
                //Create a file from the path
                File pathFile = new File(path);
                //Check if the path file exists and can be read, it needs to to preserve better performance and prevent application failures
                if(pathFile.exists() && pathFile.canRead()){
                    //Check if the path is a directory
                    if(pathFile.isDirectory()){
                        //Set the file to be the starting file
                        startFile = pathFile;
                    }else{
                        //Set the parent directory as start file
                        startFile = pathFile.getParentFile();
                    }
                }
            }

            //Check if the start file was set, it is also needed to continue this process
            if(startFile != null && startFile.exists() && startFile.isDirectory()){

                //Set the name of the imagegroup to group name
                group.setName(startFile.getName());

                //Check if the image has been successfully loaded
                String imageName = "";
                // The name is read so the intent's file can be matched below even when its
                // ContentFile does not equal the one built from the folder's File.
                if(loaded != null){
                    //Fetch the image name
                    try{
                        imageName = loaded.getAsDocumentFile(context).getName();
                    }catch (Exception ignored){
                    }
                }

                //fetch all files from the start directory
                ArrayList<File> startFileList = new ArrayList<>();
                // If listing the folder throws, the outer catch ends the whole folder step. The
                // group then keeps only the intent's file.
                startFileList.addAll(Arrays.asList(startFile.listFiles()));
                if(startFileList.size() > 0) {
                    // Sorting happens only when SortStateStorage.init returns non-null. Otherwise
                    // the order from listFiles is kept.
                    if((context != null ? SortStateStorage.init(context) : null) != null){
                        String rootPath = startFile.getAbsolutePath();
                        if(rootPath != null){
                            //sort the files inside this folder
                            FileSorter fileSorter = new FileSorter(context);
                            fileSorter.setType(rootPath);
                            fileSorter.setFileList(startFileList);
                            // The loop below iterates startFileList, so only the order that sort()
                            // leaves in that list takes effect.
                            fileSorter.sort();
                        }
                    }
                }

                //iterate over every file
                for(File file : startFileList){
                    //check if the file is valid
                    if(file != null){
                        ContentFile newLoaded;
                        // Each file has its own try, so one bad file does not stop the scan.
                        try{
                            //check if the file is a image file
                            if(ImageTools.isImageFile(file)){
                                //turn file into image
                                newLoaded = new ContentFile(file);
                                //check if the image is the same like the loaded image
                                if(newLoaded.equals(loaded) || file.getName().equals(imageName)){
                                    //remove old loaded image
                                    group.getContentFiles().remove(loaded);
                                    // The intent's entry is removed and replaced by the folder's
                                    // copy, so the file appears once, at its sorted position.
                                    // Example: the intent gives b, the folder gives a,b,c, and the
                                    // result is [a,b,c] with loaded = b.
                                    loaded = newLoaded;
                                }
                                //adding image to group
                                group.getContentFiles().add(newLoaded);
                            }
                        }catch (Exception ignored){
                        }
                    }
                }
            }
        }catch (Exception ignored){
        }

        // Selects the position where the intent's file ended up: 1 in the example above. With no
        // folder match it stays first, at index 0.
        try{
            //checking if the group and the eventually loaded image exists
            if(group != null && loaded != null){
                //fetching the new index of the image
                int index = group.getContentFiles().indexOf(loaded);
                //checking if the index is valid
                if(index >= 0 && index < group.getContentFiles().size()){
                    //switching images
                    group.setSelectedPos(index, false);
                }
            }
        }catch (Exception ignored){
        }

        // publishProgress above is the only unforced update, so the group may show no intermediate
        // state at all.
        return null;
    }

    /**
     * This update is throttled by UPDATE_INTERVAL.
     */
    protected void onProgressUpdate(Void... values) {
        update(false);
    }

    /**
     * Forced so the final contents are always delivered whatever the interval. onFinish runs after
     * that update.
     */
    protected void onPostExecute(Void aVoid){
        update(true);
        finish();
    }

    //Method that controls the process of image group updating
    private void update(boolean force) {
        // Exceptions from group.load() or onUpdate() are swallowed, and lastUpdate is already
        // advanced by then.
        try {
            //getting the current time
            long now = System.currentTimeMillis();
            //checking if the update interval time has come
            if (now >= lastUpdate + UPDATE_INTERVAL || force) {
                //storing the last update time
                lastUpdate = now;

                //Loading the images to the imagestate
                if(group != null)
                    group.load();

                //calling the update function for class that uses this class
                onUpdate();
            }
        }catch (Exception ignored){
        }
    }

    //Method that controls the process of ending the image group loading
    private void finish() {
        try{
            //calling the finish function for class that uses this class
            onFinish();
        }catch (Exception ignored){
        }
    }

    /**
     * Method that can be overridden to provide custom actions on group updates
     */
    public void onUpdate(){

    }

    /**
     * Method that can be overridden to provide custom actions on group loading end
     */
    public void onFinish(){

    }

    /**
     * Method that needs to be overridden to check if a provided uri is a valid image uri
     * @param context context to use
     * @param uri uri to check
     * @return result of the check that is if the uri is a valid image uri
     */
    public abstract boolean isFileValid(Context context, Uri uri);

}
