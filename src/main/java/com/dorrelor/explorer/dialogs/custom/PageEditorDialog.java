/*
 * Lets the user pick an ExplorerPage and edit the fields of its creator's factory, then reports
 * the page and its serialized data to a Listener. show() opens the PageSelectorDialog instead of
 * the editor while no editable page is set; choosing a page in the selector goes through
 * selectPage, which shows the editor for editable pages and reports a result at once for others.
 * reload() fills the header and the field list from the current page and stores the ViewFactory as
 * factory, but does nothing until create() has set created. Accept writes factory back into
 * pageData and reports it with a validity flag; deny, or cancelling the selector without an
 * editable page, reports onAbort.
 */
package com.dorrelor.explorer.dialogs.custom;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.dialogs.CustomMaterialDialog;
import com.dorrelor.explorer.factories.ViewFactory;
import com.dorrelor.explorer.init.ExplorerPage;
import com.dorrelor.utility.interfaces.Creator;
import com.zenvitec.holder.ImageHolder;
import com.zenvitec.holder.TextHolder;
import com.zenvitec.interfaces.Item;
import com.zenvitec.struct.Tree;

public class PageEditorDialog extends CustomMaterialDialog
{
	private static final int TREE_FLAGS = 1;
	
	private final PageSelectorDialog selectorDialog;
	private ExplorerPage page;
	private String pageData;
	private Listener listener;
	
	/**
	 * Set by create() and cleared by destroy(); while false, reload() stops after clearing factory
	 * because the views do not exist.
	 */
	private boolean created;
	
	private ImageView currentPageImageView;
	private TextView currentPageTextView;
	private TextView currentPageSubTextView;
	private RecyclerView fieldList;
	private RecyclerView.LayoutManager fieldListManager;
	private ViewFactory.ListAdapter fieldListAdapter;
	private Creator.Factory factory;
	
	public PageEditorDialog(Context context)
	{
		this(context, null, null);
	}
	
	public PageEditorDialog(Context context, ExplorerPage page, String data)
	{
		super(context, R.layout.page_editor_dialog);
		
		withData(page, data);
		setShowable(true);
		
		negativeText = getContext().getString(R.string.cancel_dialog);
		positiveText = getContext().getString(R.string.accept_dialog);
		
		negativeButton = true;
		positiveButton = true;
		
		// Created before setupTreeDialog() and setCancelable(), which both use it.
		selectorDialog = new PageSelectorDialog(context, true, TREE_FLAGS);
		setupTreeDialog();
		setCancelable(true);
	}
	
	private void setupTreeDialog()
	{
		selectorDialog.setListener(new PageSelectorDialog.SelectorListener() {

				@Override
				public void onCancel()
				{
					try {
						selectorDialog.destroy();
					} catch(Exception ignore) {}
					
					// Cancelling the selector with no editable page leaves nothing to edit, so the
					// editor closes and aborts; otherwise the editor for the current page comes
					// back.
					if(page == null || !isEditable(page))
					{
						try {
							destroy();
						}catch(Exception ignore) {}
						
						runOnAbort();
					}
					else
						show();
				}

				@Override
				public boolean onClick(Tree.Item tree, Item item)
				{
					try {
						if(tree instanceof ExplorerPage.TreeItemPage)
						{
							ExplorerPage page = ((ExplorerPage.TreeItemPage) tree).getPage();
							
							if(page != null && page.isCreatable() && page.getCreator() != null)
							{
								selectPage(page, null);
								return true;
							}
						}
					}
					catch(Exception err) {
						err.printStackTrace();
					}
					
					return false;
				}
			});
	}
	
	@Override
	public void setCancelable(boolean cancelable) {
		super.setCancelable(cancelable);
		
		// The null check covers any call made before the constructor has assigned selectorDialog.
		if(selectorDialog != null)
			selectorDialog.setCancelable(cancelable);
	}
	
	public void withData(ExplorerPage page, String pageData)
	{
		// Data belongs to a page, so it is dropped when no page is given.
		if(page == null) pageData = null;
		
		this.page = page;
		this.pageData = pageData;
		reload();
	}
	
	public void withListener(Listener listener) {
		this.listener = listener;
	}
	
	public ExplorerPage getPage() {
		return this.page;
	}
	
	public String getPageData() {
		return this.pageData;
	}
	
	/**
	 * Asks the page's creator for its factory and loads pageData into it; returns null for a
	 * non-editable page or a creator without a factory.
	 */
	public final synchronized Creator.Factory createFactory()
	{
		if(page != null && isEditable(page))
		{
			Creator.Factory f = null;
			Creator<Fragment, Context> creator = page.getCreator();
			
			if(creator != null)
				f = creator.getFactory();
			
			if(f != null)
			{
				try {
					Creator.Factory.read(f, pageData);
				}
				catch(Exception err)
				{
					err.printStackTrace();
					// Data that cannot be read is discarded, so a later result carries whatever
					// the factory writes instead.
					pageData = null;
				}
			}
			
			return f;
		}
		return null;
	}
	
	@Override
	protected void create(View rootView)
	{
		setToolbarById(R.id.dialog_toolbar_bar);
		
		final View.OnClickListener onCurrentPageClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				showPageSelector();
			}
		};
		
		View currentPageLayout = findViewById(R.id.page_editor_current_page_layout);
		currentPageLayout.setOnClickListener(onCurrentPageClick);
		
		currentPageImageView = (ImageView) findViewById(R.id.page_editor_current_page_image);
		currentPageTextView = (TextView) findViewById(R.id.page_editor_current_page_text);
		currentPageSubTextView = (TextView) findViewById(R.id.page_editor_current_page_sub_text);
		currentPageImageView.setOnClickListener(onCurrentPageClick);
		
		fieldList = (RecyclerView) findViewById(R.id.page_editor_field_list);
		fieldListManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
		fieldList.setLayoutManager(fieldListManager);
		fieldListAdapter = new ViewFactory.ListAdapter();
		fieldList.setAdapter(fieldListAdapter);
		
		created = true;
		// Anything set through withData before the views existed is displayed now.
		reload();
	}
	
	public void reload()
	{
		factory = null;
		if(!created) return;
		
		ImageHolder icon = ImageHolder.create();
		TextHolder title = TextHolder.create();
		TextHolder subtitle = TextHolder.create();
		
		if(page != null)
		{
			page.applyToImage(icon);
			page.applyToText(title);
			page.applyToSubText(subtitle);
		}
		else 
		{
			title.textRes = R.string.empty;
			subtitle.textRes = R.string.empty;
		}
		
		ImageHolder.applyToOrSetInvisible(icon, currentPageImageView);
		TextHolder.applyToOrHide(title, currentPageTextView);
		TextHolder.applyToOrHide(subtitle, currentPageSubTextView);
		
		Creator.Factory f = createFactory();
		// Only a ViewFactory can be shown in the list; any other factory leaves factory null, so
		// runOnResult neither writes data nor checks validity.
		ViewFactory viewFactory = (f instanceof ViewFactory ? (ViewFactory) f : null);
		
		if(fieldListAdapter != null) {
			fieldListAdapter.setFactory(viewFactory);
			factory = viewFactory;
		}
		else factory = null;
	}
	
	@Override
	public synchronized void show()
	{
		try {
			// With no editable page, showing means letting the user choose one first.
			if(page == null || !isEditable(page))
			{
				showPageSelector();
				return;
			}
			
			super.show();
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
	}
	
	@Override
	public synchronized void destroy() {
		super.destroy();
		// After this, reload() returns early until create() runs again.
		created = false;
	}
	
	protected final void showPageSelector()
	{
		try {
			selectorDialog.destroy();
		} catch(Exception ig) {}

		try {
			// The current page, or an empty array when none is set, is passed as the active pages.
			ExplorerPage[] activePages = (page != null ? new ExplorerPage[] { page } : new ExplorerPage[0]);
			selectorDialog.changeSelectionOfAll(false, activePages, null, true);
			selectorDialog.show();
		}
		catch(Exception ignore) { }
	}
	
	protected final void selectPage(ExplorerPage page) {
		selectPage(page, null);
	}
	
	protected final void selectPage(ExplorerPage page, String pageData)
	{
		boolean reload = false;
		boolean editable = false;
		
		if(page == null)
		{
			try
			{
				destroy();
				selectorDialog.destroy();
			}
			catch(Exception e) { }
		}
		else
		{
			try {
				selectorDialog.destroy();
			} catch(Exception ig) {}
			
			editable = isEditable(page);
		}
		
		// Reload only when a page is set and either the page or its data changed
		if(this.page != page) {
			this.page = page;
			if(page != null) this.pageData = pageData;
			else this.pageData = null;
			reload = page != null;
		}
		else if(this.page != null && pageData != null) {
			this.pageData = pageData;
			reload = true;
		}
		
		if(reload) reload();
		
		// An editable page opens the editor; a page without a factory has nothing to edit and is
		// reported straight away.
		if(editable) {
			show();
		}
		else
		{
			if(page != null) {
				try {
					destroy();
				} catch(Exception err) {}
			}
			
			// With a null page this ends in runOnAbort, because runOnResult aborts when no page is
			// set.
			runOnResult();
		}
		
	}
	
	@Override
	protected final void onDeny()
	{
		super.onDeny();
		
		try {
			selectorDialog.destroy();
		} catch(Exception e) { }
		
		runOnAbort();
	}
	
	@Override
	protected final void onAccept()
	{
		super.onAccept();
		
		try {
			selectorDialog.destroy();
		} catch(Exception e) { }
		
		runOnResult();
	}
	
	protected final void runOnAbort()
	{
		try {
			onAbort();
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
	}
	
	protected final void runOnResult()
	{
		// valid is false only when the creator has a factory and factory is non-null and reports
		// itself invalid; a null factory counts as valid. If write throws, pageData keeps its
		// earlier value.
		boolean valid = true;
		
		try {
			
			Creator<Fragment, Context> creator = page != null ? page.getCreator() : null;
			boolean fatory = creator != null && creator.hasFactory();
			
			if(fatory) {
				try {
					if(factory != null)
						pageData = Creator.Factory.write(factory);
				}
				catch(Exception err2) { err2.printStackTrace(); }
			}
			
			if(fatory) valid = (factory == null || factory.isValid());
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
		
		try {
			if(page != null)
				onResult(page, pageData, valid);
			else runOnAbort();
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
	}
	
	protected void onAbort()
	{
		if(listener != null)
			listener.onAbort();
	}
	
	protected void onResult(ExplorerPage page, String pageData, boolean valid)
	{
		if(listener != null)
			listener.onResult(page, pageData, valid);
	}
	
	/**
	 * Editable means creatable and having a creator that offers a factory; the same test decides
	 * between opening the selector, showing the editor and reporting at once.
	 */
	protected static final boolean isEditable(ExplorerPage page)
	{
		if(page == null || !page.isCreatable())
			return false;
		
		Creator<Fragment, Context> creator = page.getCreator();
		return creator != null && creator.hasFactory();
	}
	
	public static interface Listener {
		public void onAbort();
		public void onResult(ExplorerPage page, String pageData, boolean valid);
	}
}
