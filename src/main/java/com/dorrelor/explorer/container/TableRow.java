/*
 * Models one row of a table: either a header and text pair or a separator, with an optional id
 * matched without regard to case, and a list of menu items shown through a lazily created
 * ButtonAdapter. Callers edit the items and then call updateMenuItems, or call update to run the
 * row's listener.
 */
package com.dorrelor.explorer.container;

import com.dorrelor.explorer.adapter.ButtonAdapter;
import com.zenvitec.container.SimpleMenuItem;

import java.util.ArrayList;

public class TableRow {

    private String id;
    private String header;
    private String text;
    private boolean isSeparator;

    private ArrayList<SimpleMenuItem> menuItems;
    private ButtonAdapter adapter;

    private Runnable updateListener;

    public TableRow(){
        header = "";
        text = "";
        menuItems = new ArrayList<>();
    }

    /**
     * Unlike the other constructors, this one passes header and text through as given, so either
     * may be null.
     */
    public TableRow(String header, String text){
        this.header = header;
        this.text = text;
        menuItems = new ArrayList<>();
    }

    public TableRow(boolean isSeparator){
        this.isSeparator = isSeparator;
        header = "";
        text = "";
        menuItems = new ArrayList<>();
    }

    public boolean isSeparator() {
        return isSeparator;
    }

    public void setIsSeparator(boolean isSeparator) {
        this.isSeparator = isSeparator;
    }

    public String getId() {
        return id;
    }

    public void setId(String _id) {
        id = _id;
    }

    public boolean isId(String _id) {
        // Case is ignored: an id "Size" matches "size". A null argument or an unset id gives
        // false.
        return hasId() && _id != null && id.equalsIgnoreCase(_id);
    }

    public boolean hasId(){
        return id != null;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void update(){
        // Exceptions thrown by the listener are swallowed.
        try{
            if(updateListener != null){
                updateListener.run();
            }
        }catch (Exception e){}
    }

    public void setUpdateListener(Runnable r) {
        updateListener = r;
    }

    /*
        Menu Items
     */

    public int getMenuItemCount(){
        return menuItems.size();
    }

    public ArrayList<SimpleMenuItem> getMenuItems() {
        // Returns the live list, so edits made through it bypass the null and duplicate checks of
        // addMenuItem.
        return menuItems;
    }

    public void addMenuItem(SimpleMenuItem smi){
        // Duplicates are detected through contains, which uses equals.
        if(smi == null || menuItems.contains(smi))
            return;
        menuItems.add(smi);
    }

    public void removeMenuItem(SimpleMenuItem smi){
        if(smi == null || !menuItems.contains(smi))
            return;
        menuItems.remove(smi);
    }

    public void clearMenuItems() {
        menuItems.clear();
    }

    public ButtonAdapter getMenuItemAdapter() {
        return getMenuItemAdapter(false);
    }

    public ButtonAdapter getMenuItemAdapter(boolean replace) {
        try{
            // The adapter is created once and then given the current list, with the replace flag,
            // on every call. If an exception occurs, the result may be null or the previous
            // adapter.
            if(adapter == null)
                adapter = new ButtonAdapter(menuItems);

            adapter.setList(menuItems, replace);
        }catch (Exception e){}
        return adapter;
    }

    public void updateMenuItems() {
        try{
            // Does nothing until getMenuItemAdapter has created the adapter.
            if(adapter != null)
                adapter.update();
        }catch (Exception e){}
    }

}
