package com.dorrelor.viewer.utility.loader;

import com.dorrelor.utility.adapter.ItemPagerAdapter;
import com.dorrelor.viewer.utility.container.ContentFile;
import com.dorrelor.viewer.utility.container.ContentGroup;

import java.util.ArrayList;

/**
 * This class is used to load the files of a group into a pagerAdapter
 * Usage: create instance with new ContentGroupLoader(pagerAdapter), override required methods and call groupLoader.load(imageGroup)
 */
public class ContentGroupLoader implements Runnable, ItemPagerAdapter.SelectionListener {

    private ItemPagerAdapter<ContentFile> pagerAdapter; //field that holds the pagerAdapter which allows access to the pager to control which page is currently visible etc
    private ContentGroup currentGroup; //field that holds the currentGroup which is currently displayed

    /**
     * Constructor that initializes the ContentGroupLoader with a pagerAdapter and a imageGroup
     * @param pagerAdapter pagerAdapter to use to access the pager
     * @param contentGroup imageGroup to load
     */
    public ContentGroupLoader(ItemPagerAdapter<ContentFile> pagerAdapter, ContentGroup contentGroup){
        // The group is stored without registering a listener, selecting it or filling the adapter.
        // Because load() ignores the group it already holds, a later load() with this same group
        // does nothing.
        this.pagerAdapter = pagerAdapter;
        this.currentGroup = contentGroup;
    }

    /**
     * Constructor that initializes the ContentGroupLoader with only a pagerAdapter
     * @param pagerAdapter pagerAdapter to use to access the pager
     */
    public ContentGroupLoader(ItemPagerAdapter<ContentFile> pagerAdapter){
        // currentGroup starts as null here, so the first load() with any non-null group does the
        // full setup.
        this.pagerAdapter = pagerAdapter;
    }

    /**
     * Method that returns the current group that is loaded
     * @return current group
     */
    public ContentGroup getCurrentGroup(){
        return currentGroup;
    }

    /**
     * Method that sets teh new group to be loaded
     * @param group group to load
     */
    public void load(ContentGroup group){
        // This compares references, so loading the group already held is ignored. To refresh the
        // pager with the current group, call run() instead.
        if(currentGroup != group) {
            //Checking if the previous group is holding some informations
            if (currentGroup != null) {
                //if so, remove this GroupLoader from its update listeners
                currentGroup.getUpdateListener().removeListener(this);
                // closeGroup() runs while currentGroup still points to the old group, so the pager
                // position is written back to that group before the field is replaced. Any
                // exception it throws is dropped so the switch still happens.
                try {
                    //store the state of the previous group in the closeGroup method
                    closeGroup();
                } catch (Exception ignored) {
                }
            }

            //Set a new group
            currentGroup = group;
            //Checking if a new group has been set
            if (currentGroup != null) {
                //check if the new group is not selected
                if(!currentGroup.isSelected())
                    currentGroup.setSelected(true);
                //add this GroupLoader as a new update listener
                currentGroup.getUpdateListener().addListener(this);
            }
            //Notify about the new group in the onGroupSet method
            try {
                // onGroupSet also receives null when the loader is cleared.
                onGroupSet(currentGroup);
            } catch (Exception ignored) {
            }

            // With a null group the adapter list is set to null, which empties the pager. The
            // adapter step runs before onUpdate, so overrides see the new list already in place.
            try {
                //Check if the pager adapter has been set
                if (pagerAdapter != null) {
                    //set this GroupLoader as a selection listener
                    pagerAdapter.setSelectionListener(this);

                    //declare a new ArrayList to hold the image list
                    ArrayList<ContentFile> newList = null;
                    //Check if the current group is set
                    if(currentGroup != null) {
                        //Fetch the list of images from the current group
                        newList = currentGroup.getContentFiles();
                    }
                    //Set the list of images in the pager adapter
                    pagerAdapter.setList(newList);
                }
            } catch (Exception ignored) {
            }

            try {
                //Check if the current group is set
                if(currentGroup != null) {
                    //Update the loader
                    onUpdate(currentGroup);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Pushes the current group's file list into the adapter again and calls onUpdate. Nothing
     * happens when there is no group, and a missing adapter only skips the list step.
     */
    public void run() {
        try {
            //Check if the pager adapter has been set
            if (pagerAdapter != null && currentGroup != null) {
                //set the list of images in the pager adapter
                pagerAdapter.setList(currentGroup.getContentFiles());
            }
        } catch (Exception ignored) {
        }

        try {
            //Check if the current group is set
            if(currentGroup != null) {
                //Update the loader
                onUpdate(currentGroup);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns 0 when no group is set or when reading the position throws.
     */
    public int getSelectedItemPos() {
        try{
            //Checking if current group is set
            if(currentGroup != null){
                //Getting the position from the co urrent group
                return currentGroup.getSelectedPos();
            }
        }catch (Exception ignored){
        }
        return 0;
    }

    /**
     * Positions outside 0..count-1 are dropped silently. A null adapter throws here, which is
     * caught, so no callback is made.
     */
    public void onSelectionChangedTo(int newPos) {
        try{
            //Check if new pos is in bounds of the group
            if(newPos >= 0 && newPos < pagerAdapter.getCount()) {
                //Get the item at the pos and call the onPageChanges method
                ContentFile contentFile = pagerAdapter.get(newPos);
                onPageChanges(contentFile, newPos);
            }
        }catch (Exception ignored){
        }
    }

    /**
     * Method that can be overridden to provide custom events on image changes
     * @param image currently selected image
     * @param newIndex new position in the group
     */
    public void onPageChanges(ContentFile image, int newIndex){

    }

    /**
     * Method that can be overridden to provide custom events on group selection
     * @param group new group to be loaded
     */
    public void onGroupSet(ContentGroup group){

    }

    /**
     * Method that can be overridden to provide custom events on group update
     * @param group group that has been updated
     */
    public void onUpdate(ContentGroup group){

    }

    /**
     * Method that will be called before a new group is loaded to store the current state of the group
     */
    public void closeGroup(){
        // This is public and is also called by the manager. It does nothing without both a group
        // and an adapter.
        try{
            //Checking if current group is not null
            if(currentGroup != null){
                //Checking if the pagerAdapter is set
                if(pagerAdapter != null) {
                    //Setting the current group position to the pager positio nand update listeners in the group
                    currentGroup.setSelectedPos(pagerAdapter.getCurrentItem(), false);
                }
            }
        }catch (Exception ignored){
        }
    }
}
