/*
 * Keeps one shared map from a directory path to the list of file items selected in that directory,
 * and keeps each item's checked flag in step with those lists. Callers get the single instance
 * through get(), then add or remove items per directory, replace or intersect a whole directory
 * list, or sync a freshly loaded listing against what was stored. Methods that lock both the map
 * and a directory list take the map lock first. update() prunes items whose checked flag was
 * cleared and drops empty directories. It then tells registered OnSwitchUtils listeners when the
 * map turns from empty to non-empty or back.
 */
package com.dorrelor.explorer.holder;

import com.dorrelor.explorer.container.fileitems.FileItem;
import com.dorrelor.explorer.interfaces.Changeable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SelectionHolder implements Iterable<FileItem>
{
	/**
	 * Created on the first call to get(); the private constructor also records itself here if the
	 * field is still null.
	 */
	private static SelectionHolder selectionHolder = null;
	public static SelectionHolder get()
	{
		if(selectionHolder == null)
			selectionHolder = new SelectionHolder();
		
		return selectionHolder;
	}
	private SelectionHolder()
	{
		if(selectionHolder == null)
			selectionHolder = this;
	}
	
    /**
     * Keys are File.getPath() strings. getSelectionList hands out the stored lists themselves,
     * which is why other methods synchronize on a directory list as well as on this map.
     */
    private final Map<String, List<FileItem>> selections = new HashMap<String, List<FileItem>>();
    
    /**
     * A null file yields a null path, so most String overloads then return early, return null, or
     * return false.
     */
    public final String getPath(File file)
    {
    	return file != null ? file.getPath() : null;
    }
    
    @Override
    public Iterator<FileItem> iterator()
    {
    	// Iterates a flattened copy, so calling remove through this iterator does not change the
    	// stored lists.
    	List<FileItem> list = getAllSelections();
    	Iterator<FileItem> iterator = list != null ? list.iterator() : null;
    	if(iterator == null)
    		iterator = new Iterator<FileItem>()
    		{
				@Override
				public boolean hasNext()
				{
					return false;
				}
				@Override
				public FileItem next()
				{
					return null;
				}
    		};
    	return iterator;
    }
	public final List<FileItem> getAllSelections()
	{
		// Concatenates every directory's list in HashMap order, so the order is unspecified. An
		// item stored under two paths appears twice, and null lists are skipped.
		List<FileItem> list = new ArrayList<FileItem>();
		synchronized(selections)
		{
			try
			{
				for(List<FileItem> tmp : selections.values())
				{
					if(tmp == null)
						continue;
					list.addAll(tmp);
				}
			}
			catch(Exception e)
			{}
		}
    	return list;
    }
	public final boolean syncSelections(File dirFile, List<FileItem> fromSourceList)
	{
		return syncSelections(getPath(dirFile), fromSourceList);
	}
	public final boolean syncSelections(String dirPath, List<FileItem> fromSourceList)
	{
		// Default handler: it sets the item's flag to the stored state.
		Changeable<Boolean, FileItem> changeable = new Changeable<Boolean, FileItem>()
		{
			@Override
			public boolean onChange(Boolean isSelected, FileItem fileItem)
			{
				boolean isChange = false;
				
				if(fileItem != null)
				{
					fileItem.setChecked(isSelected);
					// Reports a change only when the flag really took the requested value after
					// setChecked.
					if(fileItem.isChecked() == isSelected)
						isChange = true;
				}
				
				return isChange;
			}
		};
		return syncSelections(dirPath, fromSourceList, changeable);
	}
	public final boolean syncSelections(File dirFile, List<FileItem> fromSourceList, Changeable<Boolean, FileItem> changeable)
	{
		return syncSelections(getPath(dirFile), fromSourceList, changeable);
	}
	/**
	 * Returns true if any onChange call returned true. It returns false at once for a null source
	 * list or a null handler.
	 */
	public final boolean syncSelections(String dirPath, List<FileItem> fromSourceList, Changeable<Boolean, FileItem> changeable)
	{
    	if(fromSourceList == null || changeable == null)
    		return false;
    	
    	boolean isChange = false;
		
		synchronized(selections)
		{
			List<FileItem> dirList = null;
			
			// Drop unchecked entries from the stored list, then align each source item's checked state with it
			try
			{
				dirList =  dirPath != null ? selections.get(dirPath) : null;
				
				// With a null path the flattened copy of all directories is used for lookups, and
				// no pruning happens.
				if(dirPath == null)
					dirList = dirList == null ? getAllSelections() : dirList;
				
				if(dirPath != null && dirList != null)
				{
					for(Iterator<FileItem> iterator = dirList != null ? dirList.iterator() : null; iterator != null && iterator.hasNext();)
					{
						FileItem tmp = iterator.next();
						
						if(tmp == null || tmp.isChecked())
							continue;
						
						iterator.remove();
					}
				}
			}
			catch(Exception e)
			{}
			
	    	synchronized(fromSourceList)
	    	{
				for(FileItem fileItem : fromSourceList)
				{
					if(fileItem == null)
						continue;
					
					// Matching relies on FileItem.equals, so a reloaded item object can match the
					// stored one.
					int idx = dirList != null ? dirList.indexOf(fileItem) : -1;
					// An item missing from the stored list targets false. For example, with stored
					// [a checked] and source [a unchecked, b checked], a gets onChange(true) and b
					// gets onChange(false).
					boolean select = idx >= 0 && dirList != null ? dirList.get(idx).isChecked() : false;

					if(select == fileItem.isChecked())
						continue;
					
					try
					{
						// An exception from one item is printed and skipped, so the remaining
						// source items are still processed.
						isChange |= changeable.onChange(select, fileItem);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
	    	}
		}
    	
    	return isChange;
	}
    public final void clearSelectionListMap()
    {
		synchronized(selections)
		{
			try
			{
				selections.clear();
			}
			catch(Exception e)
			{}
		}
    }
	public final List<FileItem> setSelectionList(File dirFile, List<FileItem> selectionList, boolean union)
	{
		return setSelectionList(getPath(dirFile), selectionList, union);
	}
	/**
	 * With union false the new list replaces the stored one. With union true only items present in
	 * both are kept. For example, stored [a,b] and new [b,c] leave [b]. Both modes return the
	 * previously stored list, or null.
	 */
	public final List<FileItem> setSelectionList(String dirPath, List<FileItem> selectionList, boolean union)
	{
    	if(dirPath == null)
    		return null;
    	
    	List<FileItem> selectionListOld = null;
		
		synchronized(selections)
		{
			List<FileItem> items = null;
			try
			{
				// Copies the caller's list, so later changes to it do not reach the map.
				items = new ArrayList<FileItem>();
				
				if(selectionList != null)
					items.addAll(selectionList);
			}
			catch(Exception e)
			{}
			
			if(!union)
			{
				try
				{
					// A null or empty input removes the directory entry rather than storing an
					// empty list.
					if(items != null && items.size() > 0)
			    		selectionListOld = selections.put(dirPath, items);
					else
						selectionListOld = selections.remove(dirPath);
				}
				catch(Exception e)
				{}
			}
	    	else
	    	{
	    		try
	    		{
					selectionListOld = selections.get(dirPath);
	    		}
				catch(Exception e)
				{}
	    		
	    		try
	    		{
		    		if(selectionListOld != null && selectionListOld.size() > 0)
		    			items.retainAll(selectionListOld);
		    		else
		    			items.clear();
	    		}
	    		catch(Exception e)
	    		{}
	    		
	    		try
	    		{
					if(items != null && items.size() > 0)
			    		selections.put(dirPath, items);
					else
						selections.remove(dirPath);
				}
				catch(Exception e)
				{}
	    	}
			
			// Only the kept items are marked checked. Items dropped from the map keep their
			// current flag.
			if(items != null)
			{
				try
				{
					for(FileItem fileItem : items)
			    	{
						if(fileItem == null)
							continue;
						
			    		fileItem.setChecked(true);
			    	}
				}
				catch(Exception e)
				{}
			}
		}
    	
    	return selectionListOld;
	}
	public final List<FileItem> removeSelectionList(File dirFile)
	{
		return removeSelectionList(getPath(dirFile));
	}
	public final List<FileItem> removeSelectionList(String dirPath)
	{
    	if(dirPath == null)
    		return null;
    	
    	List<FileItem> selectionList = null;
		
		synchronized(selections)
		{
			try
			{
	    		selectionList = selections.remove(dirPath);
	    	}
	    	catch(Exception e)
	    	{
	    		selectionList = null;
	    	}
		}
		
		return selectionList;
	}
	public final List<FileItem> getSelectionList(File dirFile)
	{
		return getSelectionList(getPath(dirFile));
	}
	/**
	 * When the path is absent, an empty list is created and stored, so even a read leaves an entry
	 * that update() later removes. The returned list is the live stored one.
	 */
	public final List<FileItem> getSelectionList(String dirPath)
	{
    	if(dirPath == null)
    		return null;
    	
    	List<FileItem> selectionList = null;
		
		synchronized(selections)
		{
			try
			{
				selectionList = selections.get(dirPath);
	    	}
	    	catch(Exception e)
	    	{}
			
			if(selectionList == null)
			{
				try
				{
					selectionList = new ArrayList<FileItem>();
				}
				catch(Exception e)
				{
					selectionList = null;
					return null;
				}
				
				try
				{
					selections.put(dirPath, selectionList);
				}
				catch(Exception e)
				{}
			}
		}
    	
		return selectionList;
	}

    //List methods////////////////////////////////////////////////////////////////////////
	
    public void addAll(File dirFile, List<FileItem> listItems, boolean update)
    {
    	addAll(getPath(dirFile), listItems, update);
    }
    /**
     * listItems must be non-null. Items already present by equals are skipped, and update() runs
     * only if something was added.
     */
    public void addAll(String dirPath, List<FileItem> listItems, boolean update)
    {
    	List<FileItem> selectionList = getSelectionList(dirPath);
		
		if(selectionList == null)
			return;
		
		boolean edit = false;
		
    	// Locks only this directory's list, not the map.
    	synchronized(selectionList)
    	{
	        for(FileItem fileItem : listItems)
	        {
				if(fileItem == null || hasSelection(selectionList, fileItem))
					continue;
				
	        	fileItem.setChecked(true);
	        	selectionList.add(fileItem);
	        	edit = true;
	        }
    	}
        
        if(edit && update)
        	update();
    }

    public void add(File dirFile, FileItem fileItem, boolean update)
    {
    	add(getPath(dirFile), fileItem, update);
    }
    /**
     * A duplicate returns before update(), so listeners are told only when an item was really
     * added.
     */
    public void add(String dirPath, FileItem fileItem, boolean update)
    {
    	List<FileItem> selectionList = getSelectionList(dirPath);
		
		if(selectionList == null)
			return;
		
    	if(fileItem == null)
    		return;
    	
    	synchronized(selectionList)
    	{
    		if(hasSelection(selectionList, fileItem))
    			return;
	    	fileItem.setChecked(true);
	    	selectionList.add(fileItem);
    	}
    	
    	if(update)
    		update();
    }
	
    public void removeAll(File dirFile, List<FileItem> listItems, boolean update)
    {
    	removeAll(getPath(dirFile), listItems, update);
    }
    public void removeAll(String dirPath, List<FileItem> listItems, boolean update)
    {
    	List<FileItem> selectionList = getSelectionList(dirPath);
		
		if(selectionList == null)
			return;
		
		boolean edit = false;
		
		// Map lock before list lock, the same order as remove() and update(); removeSelectionList
		// re-enters the map lock, which Java monitors allow.
		synchronized(selections)
		{
    	synchronized(selectionList)
    	{
	    	// Passing the stored list itself would mean changing it while iterating over it, so
	    	// that case clears it instead.
	    	if(listItems != selectionList)
	    	{
		        for(FileItem fileItem : listItems)
		        {
					if(fileItem == null || !hasSelection(selectionList, fileItem))
						continue;
					
		        	selectionList.remove(fileItem);
		        	edit = true;
		        }
	    	}
	    	else
	    	{
	    		selectionList.clear();
	    		edit = true;
	    	}
			
			// An emptied directory leaves the map, so it no longer counts as a selection.
			if(selectionList.size() <= 0)
				removeSelectionList(dirPath);
    	}
		}
        
        if(edit && update)
        	update();
    }

    public void remove(File dirFile, FileItem fileItem, boolean update)
    {
    	remove(getPath(dirFile), fileItem, update);
    }
    /**
     * Removal changes only membership; the item's checked flag is left as it is.
     */
    public void remove(String dirPath, FileItem fileItem, boolean update)
    {
    	List<FileItem> selectionList = getSelectionList(dirPath);
		
		if(selectionList == null)
			return;
		
		int idx = indexOfSelection(selectionList, fileItem);
    	if(idx >= 0)
    	{
    		try
    		{
		    	synchronized(selections)
		    	{
		    	synchronized(selectionList)
		    	{
		    		// Index is looked up again under the locks because the list may have changed
		    		// since the unlocked check.
		    		idx = indexOfSelection(selectionList, fileItem);
		    		if(idx >= 0)
			    		selectionList.remove(idx);
					if(selectionList.size() <= 0)
						removeSelectionList(dirPath);
		    	}
		    	}
		    	
		    	if(update)
		    		update();
    		}
    		catch(Exception e)
    		{}
    	}
    }
    
    public void unselectAll(boolean update)
    {
    	// Clears all lists without changing any item's checked flag; update() then fires onHide if
    	// the tools were shown.
    	clearSelectionListMap();
    	
    	if(update)
    		update();
    }
    
    
    /**
     * Returns -1 for a null list or item.
     */
    public int indexOfSelection(List<FileItem> selectionList, FileItem fileItem)
    {
    	if(selectionList == null || fileItem == null)
    		return -1;
    	
    	int idx = -1;
    	
    	synchronized(selectionList)
    	{
        	if(fileItem != null)
        		idx = selectionList.indexOf(fileItem);
    	}
    	
    	return idx;
    }
    public boolean hasSelection(FileItem fileItem)
    {
    	// Searches all directories through the flattened copy.
    	return hasSelection(getAllSelections(), fileItem);
    }
    public boolean hasSelection(List<FileItem> selectionList, FileItem fileItem)
    {
    	if(selectionList == null || fileItem == null)
    		return false;
    	
    	boolean has = false;
    	
    	synchronized(selectionList)
    	{
    		if(fileItem != null)
    			has = selectionList.contains(fileItem);
    	}
    	
    	return has;
    }
    public boolean isItemSelected(File dirFile)
    {
    	return isItemSelected(getPath(dirFile));
    }
    public boolean isItemSelected(String dirPath)
    {
    	// Through getSelectionList this leaves an empty entry for an unknown path and returns
    	// false.
    	List<FileItem> selectionList = getSelectionList(dirPath);
    	
    	if(selectionList == null)
    		return false;
    	
    	return selectionList.size() > 0;
    }
    public boolean isItemSelected()
    {
    	// Prunes unchecked items first without refreshing the menu bar, so the answer reflects
    	// current checked flags.
    	update(false);
		try
		{
	    	synchronized(selections)
			{
				for(Map.Entry<String, List<FileItem>> selection : selections.entrySet())
				{
					if(selection == null)
						continue;
					
					List<FileItem> items = selection.getValue();
					
					if(items != null && items.size() > 0)
						return true;
				}
			}
		}
		catch(Exception e)
		{}
    	return false;
    }
    public int getSelectionCount()
    {
    	// Also prunes first. An item stored under two directories is counted twice.
    	update(false);
    	int count = 0;
    	
		try
		{
	    	synchronized(selections)
			{
				for(Map.Entry<String, List<FileItem>> selection : selections.entrySet())
				{
					if(selection == null)
						continue;
					
					List<FileItem> items = selection.getValue();
					
					if(items != null)
						count += items.size();
				}
			}
		}
		catch(Exception e)
		{}
    	return count;
    }
    public void update()
    {
    	update(true);
    }
    public void update(boolean updateMenuBar)
    {
    	synchronized(selections)
		{
			if(selections.size() > 0)
			{
				try
				{
					// Walks the map's values iterator so an emptied list can be removed from the
					// map in place.
					for(Iterator<List<FileItem>> iterator = selections.values().iterator(); iterator != null && iterator.hasNext();)
					{
						List<FileItem> fileItems = iterator.next();
						
						if(fileItems == null)
							continue;
						
						synchronized(fileItems)
						{
							for(Iterator<FileItem> iterator2 = fileItems != null ? fileItems.iterator() : null; iterator2 != null && iterator2.hasNext();)
							{
								FileItem tmp = iterator2.next();
								
								if(tmp == null || tmp.isChecked())
									continue;
								
								iterator2.remove();
							}
							
							if(fileItems.size() <= 0)
								iterator.remove();
						}
					}
				}
				catch(Exception e)
				{}
			}
			
			// showUtils changes only on transitions, so onShow and onHide each fire once per
			// change, not on every update.
			if(!showUtils && selections.size() > 0)
			{
				for(OnSwitchUtils listener: switchUtilsListeners)
				{
					listener.onShow();
				}
				showUtils = true;
			}
			else if(showUtils && selections.size() <= 0)
			{
				for(OnSwitchUtils listener: switchUtilsListeners)
				{
					listener.onHide();
				}
				showUtils = false;
			}
		}
		
		// The menu bar refresh runs outside the map lock and happens on every call with the flag
		// set, whatever the state.
		if(updateMenuBar)
		{
			for(OnSwitchUtils listener: switchUtilsListeners)
			{
				listener.onUpdateMenuBar();
			}
		}
    }
    
    
    /**
     * True while the listeners were last told onShow.
     */
    private boolean showUtils = false;
    private List<OnSwitchUtils> switchUtilsListeners = new ArrayList<OnSwitchUtils>();
    /**
     * Null and already registered listeners are ignored, so each listener is notified once per
     * event.
     */
    public void addOnSwitchUtilsListener(OnSwitchUtils listener)
    {
    	if(listener == null || switchUtilsListeners.contains(listener))
    		return;
    	
    	switchUtilsListeners.add(listener);
    }
    public void removeOnSwitchUtilsListener(OnSwitchUtils listener)
    {
    	if(listener == null || !switchUtilsListeners.contains(listener))
    		return;
    	
    	switchUtilsListeners.remove(listener);
    }
    /**
     * Callbacks for the selection tools appearing or disappearing and for refreshing the menu bar.
     */
    public static interface OnSwitchUtils
    {
    	public void onShow();
    	public void onHide();
    	public void onUpdateMenuBar();
    }
}
