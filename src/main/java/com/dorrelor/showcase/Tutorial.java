/*
 * Defines the app's guided tutorials as enum constants, each pairing a string id with a recipe for
 * a TapSequence of highlighted targets. Each constant holds either a ready TargetSequence or a
 * SequenceCreator, and getSequence returns the stored sequence or asks the creator to build a new
 * one for the given context and host. SimpleSequenceCreator turns its TargetHolder list, in
 * insertion order, into TapTarget objects. It finds each target through view ids, the holder's own
 * view or the host view, then applies TapHelper's shared behaviour, style and colours. Exceptions
 * thrown while building are printed and turned into a null sequence rather than passed on.
 */
package com.dorrelor.showcase;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.ViewTapTarget;
import com.dorrelor.explorer.R;
import com.dorrelor.showcase.helper.TapHelper;
import com.dorrelor.showcase.helper.container.TapSequence;
import com.dorrelor.showcase.interfaces.TargetAdapter;
import com.dorrelor.showcase.interfaces.TargetSequence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum Tutorial implements TargetAdapter {
	/**
	 * The steps play in the order given to add; the fourth step passes two ids as one array, which
	 * goes as a whole to the id-based ViewTapTarget constructor.
	 */
	SELECTIONS("selections", new SimpleSequenceCreator()
			.add(new SimpleSequenceCreator.TargetHolder(R.string.tutorial_selections_1, R.string.tutorial_selections_1_description, R.id.file_item_image),
					new SimpleSequenceCreator.TargetHolder(R.string.tutorial_selections_2, R.string.tutorial_selections_2_description, R.id.file_item_image),
					new SimpleSequenceCreator.TargetHolder(R.string.tutorial_selections_3, R.string.tutorial_selections_3_description, R.id.file_item_image),
					new SimpleSequenceCreator.TargetHolder(R.string.tutorial_selections_4, R.string.tutorial_selections_4_description, new int[]{R.id.menu_item_image, R.id.explorer_fragment_bottom_close}),
					new SimpleSequenceCreator.TargetHolder(R.string.tutorial_selections_5, R.string.tutorial_selections_5_description, R.id.explorer_fragment_bottom_close))),
	
	SINGLE_SELECTION("single_selection", new SimpleSequenceCreator()
			.add(new SimpleSequenceCreator.TargetHolder(R.string.tutorial_single_selection, R.string.tutorial_single_selection_description, R.id.file_item_image))),
	
	/**
	 * setTintIcon(true) here is the only flag set among these constants, so every other step keeps
	 * shadow, tint and transparency at false.
	 */
	PRIVATE_STORAGE("private_storage", new SimpleSequenceCreator()
			.add(new SimpleSequenceCreator.TargetHolder(R.string.tutorial_private_storage, R.string.tutorial_private_storage_description, R.id.storage_sheet_dialog_private_storage).setTintIcon(true))),
	
	APP_PICKER("app_picker", new SimpleSequenceCreator()
			.add(new SimpleSequenceCreator.TargetHolder(R.string.tutorial_app_picker_1, R.string.tutorial_app_picker_1_description, new int[]{R.id.image_item_image, R.id.app_pick_sheet_dialog_as_default, R.id.app_pick_sheet_dialog_title}),
					new SimpleSequenceCreator.TargetHolder(R.string.tutorial_app_picker_2, R.string.tutorial_app_picker_2_description, new int[]{R.id.image_item_image, R.id.app_pick_sheet_dialog_as_default, R.id.app_pick_sheet_dialog_title}),
					new SimpleSequenceCreator.TargetHolder(R.string.tutorial_app_picker_3, R.string.tutorial_app_picker_3_description, R.id.app_pick_sheet_dialog_as_default)));
	
	/**
	 * The two constructors set exactly one of sequence and sequenceCreator to non-null, and
	 * getSequence relies on that.
	 */
	private final String id;
	private final TargetSequence sequence;
	private final SequenceCreator sequenceCreator;
	
	/**
	 * Rejects a null sequence; because this runs while the enum class initialises, the exception
	 * surfaces on first use of Tutorial.
	 */
	Tutorial(String identifier, @NonNull TargetSequence targetSequence) {
		if (targetSequence == null)
			throw new NullPointerException("No sequence attached");
		id = identifier;
		sequence = targetSequence;
		sequenceCreator = null;
	}
	
	/**
	 * All four constants use this form, so their sequences are built on demand by the creator.
	 */
	Tutorial(String identifier, @NonNull SequenceCreator sequenceCreator) {
		if (sequenceCreator == null)
			throw new NullPointerException("No sequence creator attached");
		id = identifier;
		sequence = null;
		this.sequenceCreator = sequenceCreator;
	}
	
	@Override
	public String getId() {
		return id;
	}
	
	/**
	 * A prebuilt sequence is returned as the same instance on every call; a creator instead builds
	 * a fresh TapSequence on each call, or returns null if building threw.
	 */
	@Override
	public TargetSequence getSequence(Context context, Object object) {
		if (sequence != null)
			return sequence;
		
		if (sequenceCreator != null)
			return sequenceCreator.create(context, object);
		
		return null;
	}
	
	/**
	 * The host object is passed through unchanged; SimpleSequenceCreator uses it as a fallback
	 * view when it is a View.
	 */
	private interface SequenceCreator {
		TargetSequence create(Context context, Object host);
	}
	
	private static abstract class TargetSequenceCreator implements SequenceCreator {
		@Override
		public TargetSequence create(Context context, Object host) {
			// This null check sits outside the try, so a null context throws to the caller instead
			// of becoming a null result.
			if (context == null)
				throw new NullPointerException("Activity cannot be null");
			
			TapSequence sequence = new TapSequence();
			// Any exception from subclass setup, including its own null checks, is printed and the
			// method returns null, so callers of getSequence must expect null.
			try {
				onSetupSequence(context, sequence, host);
				
				return sequence;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		protected abstract void onSetupSequence(@NonNull Context context, @NonNull TapSequence sequence, Object host);
	}
	
	private static class SimpleSequenceCreator extends TargetSequenceCreator {
		/**
		 * Each enum constant is a singleton, so this list is shared by every create call for that
		 * tutorial; the synchronized methods guard access to it.
		 */
		private final List<TargetHolder> holderList = new ArrayList<>();
		
		public synchronized List<TargetHolder> getHolderList() {
			return holderList;
		}
		
		/**
		 * A null or empty argument leaves the list unchanged; duplicates are kept, and returning
		 * this allows the chained add calls used by the constants.
		 */
		public synchronized SimpleSequenceCreator add(TargetHolder... targetHolders) {
			if (targetHolders == null || targetHolders.length <= 0)
				return this;
			
			Collections.addAll(holderList, targetHolders);
			return this;
		}
		
		@Override
		protected synchronized void onSetupSequence(Context context, @NonNull TapSequence sequence, Object host) {
			if (context == null)
				throw new NullPointerException("Context cannot be null");
			
			// One slot per holder, in list order; a slot stays null when no view can be found, and
			// the TapHelper methods skip null slots.
			TapTarget[] targets = new TapTarget[holderList.size()];
			for (int i = 0; i < targets.length; i++) {
				TargetHolder holder = holderList.get(i);
				
				// An explicit CharSequence takes priority over the string resource id.
				CharSequence title = textResOrString(context, holder.title, holder.titleId);
				CharSequence description = textResOrString(context, holder.description, holder.descriptionId);
				
				// Uses the holder's own view first, then the host if it is a View; for example
				// SINGLE_SELECTION's holder has only ids, so its view can only come from the host.
				View holderView = holder.getView();
				if (holderView == null && host instanceof View)
					holderView = (View) host;
				
				TapTarget target;
				// Without ids, a target can only be built from a view; with no view the slot stays
				// null.
				if (!holder.hasViewIds()) {
					target = holderView != null ? new ViewTapTarget(holderView, title, description) : null;
				} else {
					// Try the ids inside the view, then inside the activity, then the bare view
					boolean success = false;
					
					target = null;
					
					// Up to three attempts run in order, and each attempt's exception is swallowed
					// so the next one can run; success stays false only if an earlier attempt was
					// skipped or threw.
					try {
						if (holderView != null) {
							target = new ViewTapTarget(holderView, holder.getViewIds(), title, description);
							success = true;
						}
					} catch (Exception ignored) {
					}
					
					try {
						// The ids are looked up in the Activity when there is no view or when the
						// view-based lookup threw.
						if (!success && context instanceof Activity) {
							target = new ViewTapTarget((Activity) context, holder.getViewIds(), title, description);
							success = true;
						}
					} catch (Exception ignored) {
					}
					
					// As a last resort the ids are ignored and the whole view is highlighted; with
					// no view the target stays null.
					if (!success) {
						if (holderView != null)
							target = new ViewTapTarget(holderView, title, description);
					}
				}
				if (target != null) {
					target.drawShadow(holder.isDrawShadow());
					target.tintTarget(holder.isTintIcon());
					target.transparentTarget(holder.isTransparent());
				}
				targets[i] = target;
			}
			// The targets are styled before they are handed to the sequence, then sequence-level
			// behaviour is applied last.
			TapHelper.setDefaultBehavior(context, targets);
			TapHelper.setDefaultStyle(context, targets);
			TapHelper.setDefaultColors(context, targets);
			
			sequence.targets(targets);
			TapHelper.setDefaultBehavior(context, sequence);
		}
		
		/**
		 * Returns the given string if non-null; otherwise it loads the resource. A failed load,
		 * such as id 0 from a constructor that takes no description, is printed and yields null.
		 */
		protected CharSequence textResOrString(Context context,
		                                       CharSequence string,
		                                       @StringRes int stringRes) {
			if (context == null)
				throw new NullPointerException("Context cannot be null");
			
			if (string == null) {
				try {
					string = context.getString(stringRes);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return string;
		}
		
		/**
		 * Describes one tutorial step: its text comes as literals or resource ids, and its
		 * location as a View or view ids; setters return this so calls can be chained.
		 */
		public static class TargetHolder {
			private CharSequence title;
			@StringRes
			private int titleId;
			private CharSequence description;
			@StringRes
			private int descriptionId;
			private View view;
			private int[] viewIds;
			private boolean drawShadow;
			private boolean tintIcon;
			private boolean transparent;
			
			public TargetHolder(@NonNull CharSequence title, @NonNull View view) {
				// The description is null here, so it is later resolved from descriptionId, which
				// stays 0.
				this(title, null, view);
			}
			
			public TargetHolder(@StringRes int titleId, @IdRes int viewId) {
				// Passes 0 as the description id, so the description text later resolves to null.
				this(titleId, 0, viewId);
			}
			
			public TargetHolder(@StringRes int titleId, @IdRes int[] viewIds) {
				this(titleId, 0, viewIds);
			}
			
			public TargetHolder(CharSequence title, CharSequence description, View view) {
				this.title = title;
				this.description = description;
				this.view = view;
			}
			
			public TargetHolder(CharSequence title, CharSequence description, @IdRes int viewId) {
				this.title = title;
				this.description = description;
				this.viewIds = new int[]{viewId};
			}
			
			public TargetHolder(CharSequence title, CharSequence description, @IdRes int[] viewIds) {
				this.title = title;
				this.description = description;
				this.viewIds = viewIds;
			}
			
			public TargetHolder(@StringRes int titleId, @StringRes int descriptionId, @IdRes int viewId) {
				this.titleId = titleId;
				this.descriptionId = descriptionId;
				this.viewIds = new int[]{viewId};
			}
			
			public TargetHolder(@StringRes int titleId, @StringRes int descriptionId, @IdRes int[] viewIds) {
				this.titleId = titleId;
				this.descriptionId = descriptionId;
				this.viewIds = viewIds;
			}
			
			public TargetHolder(@StringRes int titleId, @StringRes int descriptionId, View view) {
				this.titleId = titleId;
				this.descriptionId = descriptionId;
				this.view = view;
			}
			
			public CharSequence getTitle() {
				return title;
			}
			
			public TargetHolder setTitle(CharSequence title) {
				this.title = title;
				return this;
			}
			
			public int getTitleId() {
				return titleId;
			}
			
			public TargetHolder setTitleId(@StringRes int titleId) {
				this.titleId = titleId;
				return this;
			}
			
			public CharSequence getDescription() {
				return description;
			}
			
			public TargetHolder setDescription(CharSequence description) {
				this.description = description;
				return this;
			}
			
			public int getDescriptionId() {
				return descriptionId;
			}
			
			public TargetHolder setDescriptionId(@StringRes int descriptionId) {
				this.descriptionId = descriptionId;
				return this;
			}
			
			public View getView() {
				return view;
			}
			
			public TargetHolder setView(View view) {
				this.view = view;
				return this;
			}
			
			/**
			 * A null or empty array counts as having no ids and sends onSetupSequence down the
			 * view-only path.
			 */
			public boolean hasViewIds() {
				return viewIds != null && viewIds.length > 0;
			}
			
			public int[] getViewIds() {
				return viewIds;
			}
			
			public TargetHolder setViewIds(@IdRes int[] viewIds) {
				this.viewIds = viewIds;
				return this;
			}
			
			public boolean isDrawShadow() {
				return drawShadow;
			}
			
			public TargetHolder setDrawShadow(boolean drawShadow) {
				this.drawShadow = drawShadow;
				return this;
			}
			
			public boolean isTintIcon() {
				return tintIcon;
			}
			
			public TargetHolder setTintIcon(boolean tintIcon) {
				this.tintIcon = tintIcon;
				return this;
			}
			
			public boolean isTransparent() {
				return transparent;
			}
			
			public TargetHolder setTransparent(boolean transparent) {
				this.transparent = transparent;
				return this;
			}
		}
	}
}
