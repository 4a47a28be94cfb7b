/*
 * Defines the fixed set of explorer pages and categories that can be shown as a two-level tree,
 * each carrying a tree level, a Type, an icon, label texts, whether the icon is tinted, and an
 * optional Creator that builds the page's Fragment. As a Tree.ItemCreator, each constant reports
 * its level through getLevel(options), or null when the option bits hide its Type, and builds a
 * TreeItemPage through create(options). That tree item wraps a plain or checkable list item filled
 * by the apply methods. PageProvider then pulls that list item back out for a
 * SimpleRecyclerAdapter.
 */
package com.dorrelor.explorer.init;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.holder.StorageHolder;
import com.dorrelor.explorer.init.pages.DirectoryPageCreator;
import com.dorrelor.explorer.init.pages.MediaPageCreator;
import com.dorrelor.explorer.init.pages.NavigationPageCreator;
import com.dorrelor.explorer.init.pages.StoragePageCreator;
import com.dorrelor.explorer.manager.ColorManager;
import com.dorrelor.explorer.states.LibraryState;
import com.dorrelor.utility.interfaces.Creator;
import com.zenvitec.adapter.SimpleRecyclerAdapter;
import com.zenvitec.container.SimpleCheckItem;
import com.zenvitec.container.SimpleItem;
import com.zenvitec.holder.ImageHolder;
import com.zenvitec.holder.TextHolder;
import com.zenvitec.interfaces.Item;
import com.zenvitec.struct.Tree;

/**
 * The Integer given to getLevel and create is a bitmask of the FLAG_ constants below.
 */
public enum ExplorerPage implements Tree.ItemCreator<Integer> {

	//Levels should not be greater than 2

	NAVIGATION_PAGE(1, Type.NAVIGATION, true, R.mipmap.ic_home, R.string.page_navigation, null, new NavigationPageCreator()),
	/**
	 * Constants with a Creator can be opened as pages; the categories below have none and only
	 * group their level-2 entries.
	 */
	DIRECTORY_PAGE(1, Type.DIRECTORY, true, R.mipmap.ic_folder_flat, R.string.select_directory, null, new DirectoryPageCreator()),

	STORAGE_CATEGORY(1, Type.STORAGE, true, R.mipmap.ic_storage, R.string.storages, null),
		/**
		 * Each storage page shares StoragePageCreator and differs only in the StorageHolder.Volume
		 * it is given.
		 */
		STORAGE_ROOT_PAGE(2, Type.STORAGE, true, R.mipmap.ic_storage_root_cutout, R.string.storage_root, null, new StoragePageCreator(StorageHolder.Volume.ROOT_STORAGE)),
		STORAGE_INTERNAL_PAGE(2, Type.STORAGE, true, R.mipmap.ic_storage_cutout, R.string.storage_internal, null, new StoragePageCreator(StorageHolder.Volume.INTERNAL_STORAGE)),
		STORAGE_EXTERNAL_PAGE(2, Type.STORAGE, true, R.mipmap.ic_storage_sd_cutout, R.string.storage_sd, null, new StoragePageCreator(StorageHolder.Volume.EXTERNAL_STORAGE)),
		/**
		 * Unlike the other storage entries, this one sits at level 1.
		 */
		PRIVATE_STORAGE_PAGE(1, Type.STORAGE, true, R.mipmap.ic_lock, R.string.storage_private, null, new StoragePageCreator(StorageHolder.Volume.PRIVATE_STORAGE)),

	MEDIA_CATEGORY(1, Type.MEDIA, true, R.mipmap.ic_media, R.string.library, null),
		/**
		 * Icon, text and creator for media pages all come from the LibraryState through the third
		 * constructor.
		 */
		MEDIA_IMAGE_PAGE(2, Type.MEDIA, LibraryState.IMAGE),
		MEDIA_MUSIC_PAGE(2, Type.MEDIA, LibraryState.MUSIC),
		MEDIA_VIDEO_PAGE(2, Type.MEDIA, LibraryState.VIDEO),
		MEDIA_APPLICATION_PAGE(2, Type.MEDIA, LibraryState.APPLICATION);

	/**
	 * FLAG_CHECKABLE and FLAG_ALL_CHECKABLE are read by create; each FLAG_NO_ bit is read by
	 * getLevel and hides every page of one Type.
	 */
	public static final int
		FLAG_CHECKABLE = 1,
		FLAG_ALL_CHECKABLE = 1 << 1,
		FLAG_NO_UNDEFINED = 1 << 3,
		FLAG_NO_NAVIGATION = 1 << 4,
		FLAG_NO_DIRECTORY = 1 << 5,
		FLAG_NO_STORAGE = 1 << 6,
		FLAG_NO_MEDIA = 1 << 7;

	private final int level;
	private final Type type;
	/**
	 * Null for category constants, which makes isCreatable false for them.
	 */
	private final Creator<Fragment, Context> creator;
	private final boolean tint;
	/**
	 * The icon and text fields come in pairs of a resource id and a direct value, both copied into
	 * the holders by the apply methods.
	 */
	private final Integer iconRes;
	private final Drawable icon;
	private final Integer textRes;
	private final Integer subTextRes;
	private final String text;
	private final String subText;

	/**
	 * Resource-id constructor without a Creator, used for the category constants; the String
	 * variants leave the resource ids null instead.
	 */
	ExplorerPage(int level, Type type, boolean tint, Integer iconRes, Integer textRes, Integer subTextRes) {
		this.level = level;
		this.type = type;

		this.tint = tint;

		this.iconRes = iconRes;
		this.icon = null;
		this.textRes = textRes;
		this.text = null;
		this.subTextRes = subTextRes;
		this.subText = null;

		this.creator = null;
	}

	ExplorerPage(int level, Type type, boolean tint, Integer iconRes, Integer textRes, Integer subTextRes, @NonNull Creator<Fragment, Context> creator) {
		this.level = level;
		this.type = type;

		this.tint = tint;

		this.iconRes = iconRes;
		this.icon = null;
		this.textRes = textRes;
		this.text = null;
		this.subTextRes = subTextRes;
		this.subText = null;

		this.creator = creator;
	}

	ExplorerPage(int level, Type type, boolean tint, Integer iconRes, String text, String subText) {
		this.level = level;
		this.type = type;

		this.tint = tint;

		this.iconRes = iconRes;
		this.icon = null;
		this.textRes = null;
		this.text = text;
		this.subTextRes = null;
		this.subText = subText;

		this.creator = null;
	}

	ExplorerPage(int level, Type type, boolean tint, Integer iconRes, String text, String subText, @NonNull Creator<Fragment, Context> creator) {
		this.level = level;
		this.type = type;

		this.tint = tint;

		this.iconRes = iconRes;
		this.icon = null;
		this.textRes = null;
		this.text = text;
		this.subTextRes = null;
		this.subText = subText;

		this.creator = creator;
	}

	/**
	 * Media pages are never tinted and take both the raw resource ids and the raw objects from the
	 * LibraryState.
	 */
	ExplorerPage(int level, Type type, LibraryState libState) {
		this.level = level;
		this.type = type;

		// A null state yields a page with no icon, no text and no creator.
		if (libState != null) {
			this.tint = false;

			this.iconRes = libState.getRawImageId();
			this.icon = libState.getRawImage();
			this.textRes = libState.getRawTextId();
			this.text = libState.getRawText();
			this.subTextRes = null;
			this.subText = null;

			this.creator = new MediaPageCreator(libState);
		} else {
			this.tint = false;

			this.iconRes = null;
			this.textRes = null;
			this.subTextRes = null;
			this.icon = null;
			this.text = null;
			this.subText = null;

			this.creator = null;
		}
	}

	public int getLevel() {
		return level;
	}

	@NonNull
	public Type getType() {
		// The stored Type is returned as UNDEFINED when it is null.
		return type == null ? Type.UNDEFINED : type;
	}

	public boolean isCreatable() {
		return creator != null;
	}

	@Nullable
	public Creator<Fragment, Context> getCreator() {
		return creator;
	}

	/**
	 * Overwrites the holder's icon fields and tint with this page's values, so a reused holder
	 * keeps nothing from an earlier page.
	 */
	public void applyToImage(ImageHolder holder) {
		if (holder == null)
			return;

		holder.icon = icon;
		holder.iconRes = iconRes;
		holder.tint.clear();
		if (tint) {
			// The colorPrimary resource is a fallback; it is overridden by the ColorManager's
			// current color when a manager exists, and left alone if that lookup throws.
			holder.tint.colorRes = R.color.colorPrimary;
			try {
				ColorManager manager = ColorManager.get();
				if (manager != null)
					holder.tint.color = manager.getCurrentColor();
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		}
	}

	public void applyToText(TextHolder holder) {
		if (holder == null)
			return;

		holder.text = text;
		holder.textRes = textRes;
	}

	/**
	 * Fills the holder from the subtext pair, which is null for every constant declared here.
	 */
	public void applyToSubText(TextHolder holder) {
		if (holder == null)
			return;

		holder.text = subText;
		holder.textRes = subTextRes;
	}

	/**
	 * A null result hides the page. For example, with options FLAG_NO_MEDIA (128),
	 * MEDIA_IMAGE_PAGE returns null while NAVIGATION_PAGE still returns 1.
	 */
	@Override
	public Integer getLevel(Integer options) {
		// Any matching hide flag sets bit 0; only a zero value lets the level through.
		int hidden = 0; //bitmap

		if (options != null) {
			if (type == Type.UNDEFINED && (options & ExplorerPage.FLAG_NO_UNDEFINED) != 0)
				hidden |= 1;

			if (type == Type.NAVIGATION && (options & ExplorerPage.FLAG_NO_NAVIGATION) != 0)
				hidden |= 1;

			if (type == Type.DIRECTORY && (options & ExplorerPage.FLAG_NO_DIRECTORY) != 0)
				hidden |= 1;

			if (type == Type.STORAGE && (options & ExplorerPage.FLAG_NO_STORAGE) != 0)
				hidden |= 1;

			if (type == Type.MEDIA && (options & ExplorerPage.FLAG_NO_MEDIA) != 0)
				hidden |= 1;
		}

		return hidden == 0 ? level : null;
	}

	/**
	 * Builds the list item for this page and wraps it together with the page in a TreeItemPage.
	 */
	@Override
	public Tree.Item create(Integer options) {
		SimpleItem item;
		// Either checkable flag switches to a SimpleCheckItem; with no options a plain SimpleItem
		// is used.
		if (options != null && (options & (FLAG_ALL_CHECKABLE | FLAG_CHECKABLE)) != 0) {
			item = new SimpleCheckItem();
			// With FLAG_ALL_CHECKABLE every entry can be checked; with only FLAG_CHECKABLE,
			// STORAGE_ROOT_PAGE can be checked but STORAGE_CATEGORY cannot, because it has no
			// creator.
			final boolean checkable = (options & ExplorerPage.FLAG_ALL_CHECKABLE) != 0;
			((SimpleCheckItem)item).setCheckable(checkable || isCreatable());
		} else
			item = new SimpleItem();

		// Stores the page as the item's argument so that it can be recovered from the list item.
		item.setArg(this);

		applyToImage(item.image);
		applyToText(item.text);
		applyToSubText(item.subText);

		return new TreeItemPage(this, item);
	}

	/**
	 * Maps tree items to the list items shown by the adapter; any tree item that is not a
	 * TreeItemPage gives null.
	 */
	public static class PageProvider implements SimpleRecyclerAdapter.Provider<Tree.Item, Item> {
		@Override
		public Item provide(Tree.Item src, int index) {
			if (src instanceof TreeItemPage)
				return ((TreeItemPage)src).getItem();
			else
				return null;
		}

		@Override
		public SimpleRecyclerAdapter.Provider<Tree.Item, Item> get() {
			// Each call hands out a new provider; it holds no state.
			return new PageProvider();
		}
	}

	/**
	 * Only create can build one, since the constructor is private, and it ties a page to the list
	 * item made for it.
	 */
	public static class TreeItemPage extends Tree.IItemGroup {
		private final ExplorerPage page;
		private final Item item;

		private TreeItemPage(ExplorerPage page, Item item) {
			super();
			// Both parts are required, so getPage and getItem never return null.
			if (page == null) {
				throw new NullPointerException("No page attached");
			}
			if (item == null) {
				throw new NullPointerException("No item attached");
			}

			this.page = page;
			this.item = item;
		}

		public ExplorerPage getPage() {
			return page;
		}

		public Item getItem() {
			return item;
		}
	}

	/**
	 * UNDEFINED has its own hide flag, FLAG_NO_UNDEFINED.
	 */
	public enum Type {
		UNDEFINED,
		NAVIGATION,
		DIRECTORY,
		STORAGE,
		MEDIA
	}
}
