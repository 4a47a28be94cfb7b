package com.dorrelor.viewer.utility.manager;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.dorrelor.explorer.adapter.GroupAdapter;
import com.dorrelor.explorer.interfaces.Result;
import com.dorrelor.explorer.tools.DocumentFetcher;
import com.dorrelor.utility.tools.BackgroundTask;
import com.dorrelor.viewer.utility.container.ContentFile;
import com.dorrelor.viewer.utility.container.ContentGroup;
import com.dorrelor.viewer.utility.loader.ContentGroupLoader;

import java.io.File;
import java.util.ArrayList;

/**
 * This class is used to control images imageGroups and their changes
 *
 * Usage:
 *
 * This class is a abstract class so to use it use a anonymous class ore create a
 * subclass and override the load(), save() and isFileValid() method
 */
public abstract class ContentGroupManager {
    private Context context;
    /**
     * Created once and never reassigned. setGroupAdapter hands this same instance to the adapter.
     */
    private ArrayList<ContentGroup> groupList;

    private GroupAdapter<ContentGroup> groupAdapter;
    private ContentGroupLoader groupLoader;

    /**
     * Both tasks are created lazily on first use and reused afterwards.
     */
    private BackgroundTask<Void> loaderTask;
    private BackgroundTask<Void> saverTask;
    private volatile boolean loadFailed;


    public ContentGroupManager(Context context){
        this(context, null);
    }

    public ContentGroupManager(Context context, GroupAdapter<ContentGroup> groupAdapter){
        this(context, groupAdapter, null);
    }

    public ContentGroupManager(Context context, GroupAdapter<ContentGroup> groupAdapter, ContentGroupLoader groupLoader){
        this.context = context;
        this.groupList = new ArrayList<>();

        // The adapter is set before the loader. At construction the list is empty, so the loader
        // receives null.
        setGroupAdapter(groupAdapter, true);
        setGroupLoader(groupLoader);
    }

    public void setGroupAdapter(GroupAdapter<ContentGroup> groupAdapter){
        setGroupAdapter(groupAdapter, true);
    }

    public void setGroupAdapter(GroupAdapter<ContentGroup> groupAdapter, boolean updateGroups){
        try{
            this.groupAdapter = groupAdapter;

            if(groupAdapter != null){
                groupAdapter.setList(groupList, updateGroups);
            }
        }catch (Exception ignored){
        }
    }

    public void setGroupLoader(ContentGroupLoader imageGroupLoader) {
        try{
            this.groupLoader = imageGroupLoader;

            if(imageGroupLoader != null){
                // Passes the currently selected group, which is null when none is selected.
                imageGroupLoader.load(getSelectedGroup());
            }
        }catch (Exception ignored){
        }
    }

    public void postLoad(Runnable onFinish){
        postLoad(onFinish, false);
    }

    /**
     * The task is built only on the first call, together with the onFinish it captures. Later
     * calls reuse that task, so a different onFinish passed later is never run. override restarts
     * the task; otherwise start() is used.
     */
    public void postLoad(Runnable onFinish, boolean override){
        if(loaderTask == null){
            loaderTask = new BackgroundTask<Void>(new Void[0]) {
                @Override
                protected void onLoad(ArrayList<Void> arrayList) {
                    load();
                }

                @Override
                protected void onFinish(int state, ArrayList<Void> arrayList) {
                    try{
                        //posting a group save request to the same time the groups have been loaded
                        postSave();
                    }catch (Exception ignored){
                    }

                    try{
                        //calling the groups load callback
                        if(onFinish != null)
                            onFinish.run();
                    }catch (Exception ignored){
                    }

                    // The adapter is refreshed before the loader is pointed at the selected group,
                    // which may have changed while the groups loaded.
                    try{
                        if(groupAdapter != null)
                            groupAdapter.update();

                        if(groupLoader != null)
                            groupLoader.load(getSelectedGroup());
                    }catch (Exception ignored){
                    }

                    try{
                        //posting a group save request
                        postSave();
                    }catch (Exception ignored){
                    }
                }
            };
        }

        if(override)
            loaderTask.restart();
        else
            loaderTask.start();
    }


    //Method used to load the group information from the local storage
    public void load(){
        // Without a context the current list is left untouched.
        if(context == null)
            return;

        // The list is cleared only after loading succeeds. If loading throws, the current groups stay.
        try{
            //creating a new array list to hold the loaded groups
            ArrayList<ContentGroup> loadedGroups = new ArrayList<>();

            //trying to load the groups
            loadFailed = false;
            try{
                //its important to use the try catch method here because sometimes the groups could not be loaded and throw an error
                load(context, loadedGroups);
            }catch (Exception ignored){
                loadFailed = true;
                return;
            }

            //clearing the pre allocated array list
            groupList.clear();

            //importing loaded groups
            for(ContentGroup group : loadedGroups){
                if(group != null){
                    //checking if this group has the same name like a currently existing group
                    ContentGroup reference = findGroupByName(group.getName(context), true);
                    // A savable group whose name is already taken is merged: its files are added
                    // without duplicates and the group itself is dropped. A non-savable group is
                    // always added as a separate entry, even under a taken name.
                    if(reference != null && group.isSavable()){
                        //appending all image files of this group to the already existing group
                        for(ContentFile image : group.getContentFiles()){
                            if(!reference.getContentFiles().contains(image))
                                reference.getContentFiles().add(image);
                        }

                        //calling the loading method for the existing group
                        reference.setContext(context);
                        reference.load();
                    }else {
                        //adding the loaded group to the exported list
                        group.setContext(context);
                        group.load();
                        groupList.add(group);
                    }
                }
            }
        }catch (Exception ignored){
        }

        try{
            //Showing the current group to the user if no group has been selected
            if(getSelectedGroup() == null && groupList.size() > 0){
                // Ensures something is shown after a load: the first group is selected when none
                // is.
                groupList.get(0).setSelected(true);
            }
        }catch (Exception ignored){
        }
    }

    public abstract void load(Context context, ArrayList<ContentGroup> targetList);



    //method that is used to save the current imageGroups asynchronous to the local storage
    public void postSave(){
        postSave(false);
    }

    /**
     * The task is reused across calls. override restarts it; otherwise start() is used.
     */
    public void postSave(boolean override){
        //Checking if the saver task has already been created
        if(saverTask == null){
            //Creating a background task
            saverTask = new BackgroundTask<Void>(new Void[0]) {
                @Override
                protected void onLoad(ArrayList<Void> arrayList) {
                    //Saving the current groups
                    save();
                }

                @Override
                protected void onFinish(int state, ArrayList<Void> arrayList) {

                }
            };
        }

        //Restarting the save process if override is true or start it if not
        if(override){
            saverTask.restart();
        }else{
            saverTask.start();
        }
    }


    //method that saves the current imageGroups to the local storage
    public void save(){
        // Only copies from copySavable() are handed to save(), and non-savable groups are left
        // out. A copy that throws skips just that group.
        try{
            //ensuring the classcontext is set and the stored groups have been loaded
            if(context != null && !loadFailed) {
                //creating new ArrayList to hold all imageGroups to save
                ArrayList<ContentGroup> savable = new ArrayList<>();

                //iterating over every single loaded group
                for (ContentGroup group : new ArrayList<>(groupList)) {
                    if (group != null) {
                        try {
                            //ensuring that the imageGroup is able to save
                            if (group.isSavable()) {
                                //adding the imageGroup copy to a savable list
                                savable.add(group.copySavable());
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }

                //saving the savable groups
                save(context, savable);
            }
        }catch (Exception ignored){
        }
    }

    public abstract void save(Context context, ArrayList<ContentGroup> saveableGroups);



    /**
     * Returns the first selected group in list order, or null.
     */
    public ContentGroup getSelectedGroup(){
        try {
            //iterating over every group
            for (ContentGroup group : groupList) {
                //check if this group is selected
                if (group.isSelected()) {
                    //return the selected group
                    return group;
                }
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    public ArrayList<ContentGroup> getGroupList(){
        //returning the imageGroup list
        return groupList;
    }

    public ContentGroup findGroupByName(String groupName){
        //method to find a imageGroup by its name
        return findGroupByName(groupName, true);
    }

    /**
     * With cloudGroups true, only savable groups match. With false, any group matches. A null name
     * on a group throws, which ends the search with null.
     */
    public ContentGroup findGroupByName(String groupName, boolean cloudGroups){
        try {
            //iterating over every imageGroup
            for (ContentGroup group : groupList) {
                //checking if the names match and if the group is add needed
                if (group.getName(context).equalsIgnoreCase(groupName) && (group.isSavable() || !group.isSavable() && !cloudGroups)) {
                    //return the searched group
                    return group;
                }
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    public boolean groupExists(ContentGroup group){
        return groupExists(group, true);
    }

    public boolean groupExists(ContentGroup group, boolean cloudGroups){
        //Method that can check if a provided group exists in the manager
        return findGroupByName(group.getName(context), cloudGroups) != null;
    }

    //Method to unselect every group
    public void unselectAllGroups(){
        try {
            //iterating over every saved group
            for (ContentGroup group : groupList) {
                //setting the selection state of the group to false
                group.setSelected(false);
            }
        } catch (Exception ignored) {
        }
    }

    //Method to unselect all but a provided group
    public void unselectAllOtherGroups(ContentGroup ignore){
        try {
            //iterating over every saved group
            for (ContentGroup group : groupList) {
                //setting the selection state of the group to false if the selected group and the other group are different
                if(group != null && !group.equals(ignore))
                    group.setSelected(false);
            }
        } catch (Exception ignored) {
        }
    }

    //method to check if more than one group is selected and unselect if this is the case
    public void updateGroups(boolean doReload) {
        // Keeps the first selected group and clears the selection on any later ones.
        try {
            //iterating over every saved group
            boolean found = false;
            for (ContentGroup group : groupList) {
                //setting the selection state of the later groups to false
                if(found && group.isSelected())
                    group.setSelected(false);

                //marking that the first selected group has been found
                if(!found && group.isSelected()) {
                    found = true;
                }
            }
        } catch (Exception ignored) {
        }

        try {
            //Checking if the group adapter and the reload variable is set
            if(groupAdapter != null && doReload) {
                //Reloading the group adapter
                groupAdapter.reload();
            }

            //Checking if the group loader and the reload variable is set
            if(groupLoader != null && doReload) {
                //Reloading the group loader
                groupLoader.load(getSelectedGroup());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Groups not in the list are ignored. The save is posted before the loader switches groups.
     */
    public void selectGroup(ContentGroup selectedGroup) {
        try{
            //Checking if the group has been set and if the group is saved in the group list
            if(selectedGroup != null && groupList.contains(selectedGroup)) {
                //unselect all other groups
                for(ContentGroup group : groupList){
                    if(group != null && !group.equals(selectedGroup)) {
                        group.setSelected(false);
                    }
                }

                //select the current group
                selectedGroup.setSelected(true);

                //posting a group save request
                postSave();

                //loading the selected group into the group loader to update the pager
                if(groupLoader != null){
                    groupLoader.load(selectedGroup);
                }
            }
        }catch (Exception ignored){
        }
    }

    public boolean addGroup(ContentGroup newGroup){
        return addGroup(newGroup, true);
    }

    public boolean addGroup(int index, ContentGroup newGroup){
        return addGroup(index, newGroup, true);
    }

    public boolean addGroup(ContentGroup newGroup, boolean doPostSave){
        return addGroup(-1, newGroup, doPostSave);
    }

    //method to add a group to the saved groups
    public boolean addGroup(int index, ContentGroup newGroup, boolean doPostSave){
        try{
            //checking if the imageGroup does already exists
            if(newGroup != null && !groupExists(newGroup, true)) {
                //adding the group to the group list
                if(index < 0 || index >= groupList.size())
                    groupList.add(newGroup);
                else
                    groupList.add(index, newGroup);

                //posting a group save request
                postSave();

                //Checking if the group adapter is available and reloading it to show the new group
                if(groupAdapter != null) {
                    groupAdapter.update();

                    //Scrolling to the added group after the next adapter update
                    groupAdapter.runAfterUpdate(new Runnable() {
                        @Override
                        public void run() {
                            groupAdapter.scrollToPosition(newGroup);
                        }
                    });
                }

                //calling the loading method for this group
                newGroup.load();
                return true;
            }
        }catch (Exception ignored){
        }

        return false;
    }

    //method to delete a image from a imageGroup
    public void closeImage(ContentGroup group, ContentFile image){
        try {
            //Check if both group and image have been provided
            if (group != null && image != null) {
                //Fetching the image index
                int index = group.getContentFiles().indexOf(image);
                //checking if the index is within the filled area of the group
                if (index >= 0 && index < group.getContentFiles().size()){
                    //removing the image from the imageGroup
                    group.getContentFiles().remove(index);

                    //calculating the index of the next visible image
                    int size = group.getContentFiles().size();
                    int nextIndex = index;
                    if (index >= size)
                        nextIndex = size - 1;
                    
                    if (nextIndex < 0)
                        nextIndex = 0;
                    
                    //displaying the next visible image
                    group.setSelectedPos(nextIndex, false);

                    //loading the group into the group state
                    group.load();

                    //posting a group save request
                    postSave();
                }
            }
        }catch (Exception ignored){
        }
    }

    //method to delete a imageGroup from the group list
    public void closeGroup(ContentGroup group){
        // A null group skips removal but still posts a save below.
        if(group != null){
            try{
                //getting the imageGroup index
                int index = groupList.indexOf(group);
                // Returns before the save at the end, so nothing is saved for a group that is not
                // in the list.
                if(index < 0) //the group has already been deleted
                    return;

                //removing the imagegroup
                groupList.remove(index);

                try{
                    //reloading the imagegroup adapter
                    if(groupAdapter != null)
                        groupAdapter.update();
                }catch (Exception ignored){
                }

                try{
                    // Called after removal. It stores the pager position into whichever group the
                    // loader holds at that point.
                    if(groupLoader != null)
                        groupLoader.closeGroup();
                }catch (Exception ignored){
                }

                //checking if the current selected group is available
                if(getSelectedGroup() == null){
                    //checking if the new selected imagegroup index is valid
                    int size = groupList.size();
                    // Only runs when no group is selected after the removal. It picks the
                    // neighbour the same way closeImage does. Example: removing index 2 of 3
                    // leaves size 2 and selects index 1.
                    if (size > 0) {
                        if (index >= size)
                            index = size - 1;

                        if (index < 0)
                            index = 0;

                        //displaying the new group
                        ContentGroup nextGroup = groupList.get(index);
                        if (nextGroup != null) {
                            nextGroup.setSelected(true);

                            //loading the group into the group state
                            if(groupLoader != null)
                                groupLoader.load(nextGroup);
                        }
                    }else{
                        // With no groups left, the loader is cleared, which empties the pager.
                        if(groupLoader != null)
                            groupLoader.load(null);
                    }
                }
            }catch (Exception ignored){
            }
        }

        try {
            //posting a group save request
            postSave();
        } catch (Exception ignored) {
        }
    }

    //method that posts a request to save the current groups and calls the reference group to update its group loader(s)
    public void notifyGroupChanged(ContentGroup reference){
        try{
            //ensuring that the group has been provided
            if(reference != null && groupList.contains(reference)) {
                //unselect all other groups if the reference group is selected
                if(reference.isSelected())
                    unselectAllOtherGroups(reference);

                //loading the group to the group loaders
                reference.load();

                //posting a group save request
                postSave();
            }
        }catch (Exception ignored){
        }
    }

    public void loadFilesInto(ArrayList<File> files, ContentGroup target){
        loadFilesInto(files, target, null);
    }

    public void loadFilesInto(ArrayList<File> files, ContentGroup target, final Result<ContentGroup> onResultListener){
        //ensuring that both file list and imagegroup has been provided
        if(files != null && target != null) {
            try{
                // The task is seeded with the target's own list, which may or may not be the same
                // instance passed to onLoad. onFinish handles both cases.
                new BackgroundTask<ContentFile>(target.getContentFiles()) {
                    @Override
                    protected void onLoad(ArrayList<ContentFile> arrayList) {
                        //iterating over every imagefile
                        for (File file : files) {
                            if (file != null) {

                                boolean valid = false;
                                try {
                                    // Validity is checked on the DocumentFile's uri, not on the
                                    // raw file uri. Any failure counts as invalid.
                                    Uri uri = Uri.fromFile(file);
                                    DocumentFile documentFile = DocumentFetcher.fetchDocument(context, uri);
                                    if (documentFile != null)
                                        valid = isFileValid(context, documentFile.getUri());
                                } catch (Exception ignored) {
                                }

                                if (valid) {
                                    try {
                                        //creating a imagewrapper for the imagefile
                                        ContentFile wrapper = new ContentFile(file);

                                        //removing the wrapper if it does already exist in the list
                                        int index = arrayList.indexOf(wrapper);
                                        if (index >= 0 && index < arrayList.size())
                                            arrayList.remove(index);

                                        //adding the wrapper to the end of the list
                                        arrayList.add(wrapper);
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    protected void onFinish(int state, ArrayList<ContentFile> arrayList) {
                        // Results are applied only when the task reports state 2. Any other state
                        // leaves the target unchanged.
                        if(state == 2){
                            //adding files to the imagegroup
                            if(target.getContentFiles() != arrayList) {
                                target.getContentFiles().clear();
                                target.getContentFiles().addAll(arrayList);
                            }

                            //Loading the group into the group loader
                            target.load();

                            try{
                                if(onResultListener != null)
                                    onResultListener.onResult(target);
                            }catch (Exception ignored){
                            }
                        }
                    }
                }.start();
            }catch (Exception ignored){
            }
        }
    }

    /**
     * Only the load and save tasks are stopped. Tasks started by loadFilesInto are not tracked
     * here.
     */
    public void cancel(){
        try{
            if(loaderTask != null)
                loaderTask.stop();

            if(saverTask != null)
                saverTask.stop();
        }catch (Exception ignored){
        }
    }

    public abstract boolean isFileValid(Context context, Uri uri);
}
