/*
 * Shows images full screen, organised into named groups that are loaded from and saved to
 * ImageViewerStorage, and can be imported from the launching intent or a file chooser. A ViewPager
 * of ImageViewerFragment pages and a horizontal thumbnail gallery show the selected group, and the
 * shared scrollTo field keeps the two in step without echo loops. The layout moves between three
 * ConstraintSets: bare image, toolbar with thumbnails, and toolbar with thumbnails and the group
 * bar. showingMenu and showingGroups record which set is active, and a TimeHelper runnable hides
 * the tools again once the user stops interacting. onStartApp must build the views before setup()
 * creates the group manager and loader that fill them.
 */
package com.dorrelor.viewer.image;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import at.wirecube.additiveanimations.additive_animator.AdditiveAnimator;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.adapter.GroupAdapter;
import com.dorrelor.explorer.adapter.ImageAdapter;
import com.dorrelor.explorer.dialogs.custom.FileChooserDialog;
import com.dorrelor.explorer.dialogs.custom.InputDialog;
import com.dorrelor.explorer.dialogs.custom.QuestionDialog;
import com.dorrelor.explorer.interfaces.Result;
import com.dorrelor.general.activities.AppActivity;
import com.dorrelor.utility.adapter.ItemPagerAdapter;
import com.dorrelor.utility.helper.AnimationHelper;
import com.dorrelor.utility.helper.TimeHelper;
import com.dorrelor.utility.interfaces.Listener;
import com.dorrelor.utility.layoutmanager.GalleryLayoutManager;
import com.dorrelor.viewer.image.container.ImageGroup;
import com.dorrelor.viewer.image.fragments.ImageViewerFragment;
import com.dorrelor.viewer.image.storages.ImageViewerStorage;
import com.dorrelor.viewer.utility.container.ContentFile;
import com.dorrelor.viewer.utility.container.ContentGroup;
import com.dorrelor.viewer.utility.layout.GroupLayout;
import com.dorrelor.viewer.utility.loader.ContentGroupLoader;
import com.dorrelor.viewer.utility.loader.IntentContentLoader;
import com.dorrelor.viewer.utility.manager.ContentGroupManager;
import com.zenvitec.tools.ImageTools;

import java.io.File;
import java.util.ArrayList;

import me.everything.android.ui.overscroll.HorizontalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.ViewPagerOverScrollDecorAdapter;

public class ImageViewerActivity extends AppActivity
{
	/**
	 * Key under which the list of ImageGroup objects is stored and read back in setup().
	 */
	private static final String SAVE_KEY = "images";

	private ConstraintLayout layout;
	private Toolbar toolbar;
	private GroupLayout groupLayout;
	private ItemPagerAdapter<ContentFile> pageAdapter;
	private ImageAdapter imageAdapter;
	private RecyclerView imageList;
	private ViewPager viewPager;
	private Menu menu;
	private ContentGroupManager groupManager;
	private ContentGroupLoader groupLoader;
	private GalleryLayoutManager imageLayoutManager;

	private boolean showingMenu, showingGroups;
	private TimeHelper timeHelper;

	/**
	 * Layout states: setImage hides all tools, setTools shows the toolbar and thumbnails, and
	 * setGroups also shows the group bar.
	 */
	private ConstraintSet setImage, setTools, setGroups;

	/**
	 * Index one side of the pager/gallery pair has just asked the other to move to, or -1 when no
	 * move is pending; a callback for the same index clears it instead of moving back.
	 */
	private int scrollTo;

	public ImageViewerActivity()
	{
		requestPermissions = true;
		needsAllPermissions = true;
		useBackCheck = false;
		applyColors = false;
	}

	protected int onApplyTheme(boolean b)
	{
		return super.onApplyTheme(b);
	}

	protected void onCreateApp(Bundle savedInstanceState)
	{
		super.onCreateApp(savedInstanceState);

		setContentView(R.layout.activity_image_viewer);

		// adding system ui change listener
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
		{
			@Override
			public void onSystemUiVisibilityChange(int i)
			{
				hideSystemUI();
			}
		});

		//initialize the time helper
		timeHelper = new TimeHelper(4500L);

		//setting full screen
		hideSystemUI();

		// Initialised here, and again inside the group manager's load and save.
		ImageViewerStorage.init(this);
	}

	/**
	 * Must run after layout, toolbar, groupLayout and imageList are found, since all three sets
	 * refer to their ids.
	 */
	private void setupConstraints()
	{
		// setup constraints
		setGroups = new ConstraintSet();
		// setGroups is the layout as inflated, with every tool in view.
		setGroups.clone(layout);

		setTools = new ConstraintSet();
		setTools.clone(setGroups);
		// Anchoring the group bar's bottom to the parent's top moves it just above the visible
		// area.
		setTools.clear(groupLayout.getGroupLayout().getId(), ConstraintSet.TOP);
		setTools.connect(groupLayout.getGroupLayout().getId(), ConstraintSet.BOTTOM, layout.getId(), ConstraintSet.TOP);

		setImage = new ConstraintSet();
		setImage.clone(setTools);
		// Starting from setTools, the toolbar is moved above the top edge and the thumbnail list
		// below the bottom edge, leaving only the image.
		setImage.clear(toolbar.getId(), ConstraintSet.TOP);
		setImage.connect(toolbar.getId(), ConstraintSet.BOTTOM, layout.getId(), ConstraintSet.TOP);
		setImage.clear(imageList.getId(), ConstraintSet.BOTTOM);
		setImage.connect(imageList.getId(), ConstraintSet.TOP, layout.getId(), ConstraintSet.BOTTOM);
	}

	protected void onStartApp()
	{
		super.onStartApp();

		if (timeHelper != null)
		{
			// Runs when the TimeHelper fires: the tools are hidden unless the group bar is open,
			// and full screen is applied again.
			timeHelper.setRunnable(new Runnable()
			{
				public void run()
				{
					//if groups aren't shown hide menu
					if (!showingGroups && showingMenu)
					{
						showMenu(false);
					}

					//setting full screen
					hideSystemUI();
				}
			});

			timeHelper.start();
		}

		layout = findViewById(R.id.image_viewer_layout);
		toolbar = findViewById(R.id.image_viewer_toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		groupLayout = new GroupLayout(layout, R.id.image_viewer_group_layout);

		// groupManager is only assigned by setup() at the end of this method, so on the first
		// start the adapter gets a null list.
		ArrayList<ContentGroup> groupList = null;
		if (groupManager != null)
		{
			groupList = groupManager.getGroupList();
		}
		final GroupAdapter<ContentGroup> groupAdapter = new GroupAdapter<ContentGroup>(groupList)
		{
			@Override
			public void onSelect(ContentGroup contentGroup, boolean b)
			{
				if (groupManager != null)
				{
					groupManager.selectGroup(contentGroup);
				}

				// Hide the groups after a selection
				if (showingMenu)
				{
					showGroups(false);
				}

				// Check if there are images in the group
				if (groupManager != null)
				{
					ContentGroup group = groupManager.getSelectedGroup();
					if (group != null && group.getContentFiles().size() <= 0 && toolbar != null)
					{
						//changing title if there are no images in selected group
						toolbar.setTitle("");
					}
				}
			}

			@Override
			public void onEditSelection(ItemSelection<ContentGroup> sel)
			{
				if (sel != null)
				{
					// Groups that are not savable are drawn with the highlighted shapes so they
					// stand apart from stored groups.
					if (!sel.getGroup().isSavable())
					{
						sel.setShapeSelected(ContextCompat.getDrawable(ImageViewerActivity.this, R.drawable.group_shape_selected_highlighted));
						sel.setShapeUnselected(ContextCompat.getDrawable(ImageViewerActivity.this, R.drawable.group_shape_unselected_highlighted));
					}
				}
			}

			// Accepts a ContentFile dragged from the pager and moves it to the front of the target
			// group if it is an image.
			@Override
			public void onDropOnto(ContentGroup contentGroup, DragEvent dragEvent)
			{
				Object obj = dragEvent.getLocalState();
				if (obj != null && obj instanceof ContentFile)
				{
					ContentFile file = ((ContentFile) obj).copy();

					Uri uri = file.getAsDocumentFile(ImageViewerActivity.this).getUri();

					if (ImageTools.isImageFile(ImageViewerActivity.this, uri))
					{
						// Removing an equal entry first means a file dropped twice onto the same
						// group ends up once, at index 0.
						if (contentGroup.getContentFiles().contains(file))
						{
							contentGroup.getContentFiles().remove(file);
						}

						contentGroup.getContentFiles().add(0, file.copy());
						contentGroup.setSelectedPos(0, false);

						if (groupManager != null)
						{
							groupManager.notifyGroupChanged(contentGroup);
						}
					}
				}
			}
		};
		groupAdapter.setDropEnabled(true);

		groupLayout.setGroupAdapter(groupAdapter);
		groupLayout.makeGroupsDraggable();

		viewPager = findViewById(R.id.image_viewer_view_pager);
		// Keeps two pages on each side of the current page alive.
		viewPager.setOffscreenPageLimit(2);

		pageAdapter = new ItemPagerAdapter<ContentFile>(getSupportFragmentManager(), viewPager)
		{
			@Override
			public Fragment createFragment(ContentFile contentFile, int position)
			{
				ImageViewerFragment fragment = new ImageViewerFragment();
				fragment.setContentFile(contentFile);

				fragment.setListener(new ImageViewerFragment.Listener()
				{
					Listener scrollMenuOpenListener = new Listener()
					{
						@Override
						public void execute()
						{
							groupLayout.showMenu(true);
						}
					};

					Listener scrollMenuCloseListener = new Listener()
					{
						@Override
						public void execute()
						{
							groupLayout.hideMenu(true);
						}
					};
					// True when this drag opened the group bar, so ending the drag closes it
					// again; a bar that was already open stays open.
					boolean menuOpenedByDrag;

					@Override
					public void onClick()
					{
						toggleMenu();
					}

					@Override
					public void onDrag(boolean isDragging)
					{
						if (isDragging)
						{
							menuOpenedByDrag = !showingGroups;
						}

						// When dragging starts the group bar is shown; when it ends the bar is
						// hidden only if the drag opened it.
						if (isDragging || (!isDragging && menuOpenedByDrag))
						{
							if (showingGroups != isDragging)
							{
								showGroups(isDragging);
							}
						}

						// A pending close is cancelled when a drag starts and a pending open when
						// it ends, so only the latest request runs after 700L.
						if (isDragging)
						{
							scrollMenuCloseListener.cancel();

							scrollMenuOpenListener.reload();
							scrollMenuOpenListener.runDelayed(700L);
						} else
						{
							scrollMenuOpenListener.cancel();

							scrollMenuCloseListener.reload();
							scrollMenuCloseListener.runDelayed(700L);
						}
					}

					// The shadow is a square whose side is half the larger view dimension, e.g. a
					// 1080x1920 view gives a 960x960 shadow.
					@Override
					public Point getDragShadowSize(View view)
					{
						int width = view.getWidth();
						int height = view.getHeight();

						int size = Math.max(width / 2, height / 2);

						return new Point(size, size);
					}
				});

				return fragment;
			}
		};

		viewPager.setAdapter(pageAdapter);

		try
		{
			// Any exception from adding the overscroll bounce effect is swallowed, so the pager
			// still works without it.
			new HorizontalOverScrollBounceEffectDecorator(new ViewPagerOverScrollDecorAdapter(viewPager));
		} catch (Exception ex)
		{
		}

		imageList = findViewById(R.id.image_viewer_image_list);
		imageLayoutManager = new GalleryLayoutManager(RecyclerView.HORIZONTAL);
		imageList.setLayoutManager(imageLayoutManager);
		// Selection callbacks also arrive while a fling is still moving.
		imageLayoutManager.setCallbackInFling(true);
		imageLayoutManager.setOnItemSelectedListener(new GalleryLayoutManager.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(RecyclerView recyclerView, View view, int i)
			{
				// Browsing thumbnails counts as activity, so the auto-hide timer restarts while
				// the tools are shown.
				if (timeHelper != null && showingMenu)
				{
					timeHelper.start();
				}

				// Only a selection the user made moves the pager. While scrollTo holds the index
				// the pager asked for, selections passed on the way (e.g. 1 and 2 while flinging
				// to 3) are ignored, and reaching 3 resets scrollTo to -1.
				if (scrollTo < 0)
				{
					scrollTo = i;
					pageAdapter.setCurrentItem(scrollTo, true);
				} else if (scrollTo == i)
				{
					scrollTo = -1;
				}
			}
		});
		imageLayoutManager.setItemTransformer(new GalleryLayoutManager.ItemTransformer()
		{
			@Override
			public void transformItem(GalleryLayoutManager galleryLayoutManager, View view, float v)
			{
				view.setPivotX((float) view.getWidth() / 2.0F);
				view.setPivotY((float) view.getHeight() / 2.0F);

				float alpha = 1.0F;
				alpha -= Math.abs(v) * 0.3F;

				view.setScaleX(alpha);
				view.setScaleY(alpha);
			}
		});

		imageAdapter = new ImageAdapter()
		{
			@Override
			public void onSelect(Uri uri)
			{
				if (groupManager != null)
				{
					ContentGroup group = groupManager.getSelectedGroup();

					int index = -1;
					for (int i = 0; i < group.getContentFiles().size(); i++)
					{
						if (group.getContentFiles().get(i).getUri().getPath().equals(uri.getPath()))
						{
							index = i;
						}
					}

					if (index >= 0)
					{
						if (pageAdapter != null)
						{
							pageAdapter.setCurrentItem(index, true);
						}
					}
				}
			}
		};

		imageAdapter.setCropRound(true);
		imageList.setAdapter(imageAdapter);

		pageAdapter.setUpdateListener(new ItemPagerAdapter.UpdateListener<ContentFile>()
		{
			@Override
			public void onUpdate(ArrayList<ContentFile> arrayList)
			{
				ArrayList<Uri> uriList = new ArrayList<>();
				for (ContentFile file : arrayList)
				{
					uriList.add(file.getUri());
				}

				// Scrolling to position after update
				imageAdapter.setList(uriList, false);
				imageAdapter.reload();
				imageAdapter.runAfterUpdate(new Runnable()
				{
					@Override
					public void run()
					{
						// Once the gallery is updated it is scrolled to the group's selected file,
						// and scrollTo is set to that index so the gallery's resulting selection
						// does not move the pager.
						if (groupManager != null)
						{
							ContentGroup group = groupManager.getSelectedGroup();
							if (group != null)
							{
								scrollTo = group.getSelectedPos();
								imageAdapter.scrollToPosition(scrollTo);
							}
						}
					}
				});
			}
		});

		// The sets are built from the inflated layout first, then setImage starts the viewer with
		// every tool hidden.
		setupConstraints();

		// make image viewer active
		setImage.applyTo(layout);

		setup();
	}

	private void setup()
	{
		groupManager = new ContentGroupManager(this)
		{
			@Override
			public boolean isFileValid(Context context, Uri uri)
			{
				return ImageTools.isImageFile(context, uri);
			}

			@Override
			public void load(Context context, ArrayList<ContentGroup> groupList)
			{
				// Reads the stored groups under SAVE_KEY, with an empty list as the default when
				// nothing is stored.
				ImageViewerStorage storage = ImageViewerStorage.init(context);

				ArrayList<ImageGroup> imageGroups = storage.get(SAVE_KEY, new ArrayList<ImageGroup>());
				groupList.addAll(imageGroups);
			}

			@Override
			public void save(Context context, ArrayList<ContentGroup> groupList)
			{
				ImageViewerStorage storage = ImageViewerStorage.init(context);

				// Only ImageGroup instances are written; any other ContentGroup in the list is not
				// persisted.
				ArrayList<ImageGroup> imageGroups = new ArrayList<>();
				for (ContentGroup group : groupList)
				{
					if (group instanceof ImageGroup)
					{
						imageGroups.add((ImageGroup) group);
					}
				}
				storage.put(SAVE_KEY, imageGroups);
			}
		};
		groupLayout.setGroupManager(groupManager);
		// Runs once the stored groups are loaded, so images from the intent are added after them
		// and the empty checks see the full list.
		groupManager.postLoad(new Runnable()
		{
			@Override
			public void run()
			{
				// Add images by intent
				try
				{
					postLoadGroups();
				} catch (Exception ex)
				{
				}

				// Check if any groups exist
				int size = groupManager.getGroupList().size();
				ContentGroup group = groupManager.getSelectedGroup();
				// With no groups, or an empty selected group, the tools are forced open and the
				// title cleared, since there is no image to show.
				if (size <= 0 || (group != null && group.getContentFiles().size() <= 0))
				{
					showMenu(true);
					if (toolbar != null)
					{
						//changing title if there are no images in selected group
						toolbar.setTitle("");
					}
				}

				// With no groups at all the viewer shows a notice and closes itself.
				if (size <= 0)
				{
					onNoGroups();
				}

				// Updating menu
				new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						updateTools();
					}
				}, 200L);
			}
		});

		groupLoader = new ContentGroupLoader(pageAdapter)
		{
			@Override
			public void onGroupSet(ContentGroup group)
			{
				// Setting scrollTo to the new group's selected index makes the gallery's first
				// selection report count as an echo.
				scrollTo = group.getSelectedPos();
			}

			@Override
			public void onPageChanges(ContentFile file, int position)
			{
				// Paging counts as activity, so the auto-hide timer restarts while the tools are
				// shown.
				if (timeHelper != null && showingMenu)
				{
					timeHelper.start();
				}

				if (imageList != null)
				{
					// Same guard as the gallery listener, reversed: a page change the user made
					// scrolls the gallery, and the page the gallery asked for clears scrollTo.
					if (scrollTo < 0)
					{
						scrollTo = position;
						imageList.smoothScrollToPosition(position);
					} else if (scrollTo == position)
					{
						scrollTo = -1;
					}
				}
			}
		};
		groupManager.setGroupLoader(groupLoader);
	}

	private void postLoadGroups()
	{
		// Nothing is imported unless the intent carries a data URI or clip data.
		if (getIntent() == null)
		{
			return;
		} else if (getIntent().getData() == null && getIntent().getClipData() == null)
		{
			return;
		}

		try
		{
			if (groupManager != null)
			{
				// The new intent group becomes the only selected group and sits at index 0.
				for (ContentGroup group : groupManager.getGroupList())
				{
					group.setSelected(false);
				}
			}

			ContentGroup group = new ImageGroup(this, false);
			group.setSelected(true);

			groupManager.getGroupList().add(0, group);

			// Fills the group in the background on the thread pool, accepting only files that
			// ImageTools recognises as images.
			IntentContentLoader loader = new IntentContentLoader(this, getIntent(), group)
			{
				@Override
				public boolean isFileValid(Context context, Uri uri)
				{
					return ImageTools.isImageFile(context, uri);
				}
			};
			loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception ex)
		{
		}
	}

	private void updateTools()
	{
		try
		{
			// The groups button points one way with the bar open (270) and the other way with it
			// closed (90); running animations are cancelled first so the two rotations do not
			// overlap.
			View menuGroups = findViewById(R.id.image_viewer_menu_groups);
			if (menuGroups != null)
			{
				AdditiveAnimator.cancelAnimationsForObject(menuGroups);

				if (showingGroups)
				{
					AdditiveAnimator.animate(menuGroups).rotation(270.0f).start();
				} else
				{
					AdditiveAnimator.animate(menuGroups).rotation(90.0f).start();
				}
			}
		} catch (Exception ex)
		{
		}

		try
		{
			if (menu != null)
			{
				final MenuItem add = menu.findItem(R.id.image_viewer_menu_add_group);
				final MenuItem close = menu.findItem(R.id.image_viewer_menu_close);
				final MenuItem closeGroup = menu.findItem(R.id.image_viewer_menu_close_group);

				// "Add group" is offered only while the group bar is open, and the close-image
				// action moves into the overflow menu; close-group always stays there.
				add.setVisible(showingGroups);

				if (showingGroups)
				{
					close.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
					closeGroup.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
				} else
				{
					close.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					closeGroup.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
				}
			}
		} catch (Exception ex)
		{
		}
	}

	// Start the file chooser
	private void startImageChooser()
	{
		startImageChooser(null);
	}

	/**
	 * With a null group the chosen files become a new group named after the selected file;
	 * otherwise they are added to the given group.
	 */
	private void startImageChooser(final ContentGroup group)
	{
		try
		{
			String hint;
			if (group != null)
			{
				hint = getString(R.string.hint_select_files_addition);
			} else
			{
				hint = getString(R.string.hint_select_files_import);
			}

			FileChooserDialog dialog = new FileChooserDialog(ImageViewerActivity.this, hint, true)
			{
				@Override
				public void onSelect(File file, ArrayList<File> files)
				{
					// Returns all selected files to create a new image group
					if (files != null && files.size() > 0)
					{
						if (groupManager != null)
						{
							ContentGroup newGroup = group;

							if (newGroup == null)
							{
								newGroup = new ImageGroup(ImageViewerActivity.this, true);

								// Setting the group name
								if (file != null && file.getName() != null)
								{
									newGroup.setName(file.getName());
								}
							}

							groupManager.loadFilesInto(files, newGroup, new Result<ContentGroup>()
							{
								@Override
								public void onResult(ContentGroup res)
								{
									try
									{
										// A group with this name that already exists gets the
										// imported files merged in: removeAll then addAll avoids
										// duplicates, with re-imported files moved to the end.
										if (!groupManager.groupExists(res, true))
										{
											// Adds the group
											groupManager.addGroup(res, true);
										} else if (group == null)
										{
											ContentGroup exists = groupManager.findGroupByName(res.getName());
											if (exists != null)
											{
												exists.getContentFiles().removeAll(res.getContentFiles());
												exists.getContentFiles().addAll(res.getContentFiles());

												groupManager.notifyGroupChanged(exists);

												res = exists;
											}
										}
									} catch (Exception ex)
									{
									}

									// The result is selected whether it was added, merged or
									// already present, and the tools are opened if everything was
									// hidden.
									groupManager.selectGroup(res);
									if (!showingMenu && !showingGroups)
									{
										showMenu(true);
									}
								}
							});
						}
					}
				}
			};
			dialog.setTheme(R.style.DialogStyleDark);
			// Files can be picked with one tap; folders can be opened but not chosen.
			dialog.setStorageChooserEnabled(true);
			dialog.setCanEnterFile(true);
			dialog.setCanEnterFolder(true);
			dialog.setCanSelectFile(true, false);
			dialog.setCanSelectFolder(false, false);
			dialog.setSelectFileOnClick(true);
			dialog.setSelectFolderOnClick(false);
			dialog.setCancelable(true);

			dialog.show();
		} catch (Exception ex)
		{
		}
	}

	// Adding a group
	private boolean addGroup(ContentGroup group)
	{
		boolean res = false;

		try
		{
			if (groupManager != null)
			{
				res = groupManager.addGroup(group);

				showMenu(true);
			}

			if (timeHelper != null)
			{
				timeHelper.start();
			}

		} catch (Exception ex)
		{
			return false;
		}

		return res;
	}

	private void closeImage(ContentGroup group, ContentFile file)
	{
		try
		{
			if (groupManager != null)
			{
				groupManager.closeImage(group, file);

				showMenu(true);

				// When the last image of a group is closed, the title is cleared and the user is
				// asked whether to close the now-empty group too.
				if (group != null && group.getContentFiles().size() <= 0)
				{
					if (toolbar != null)
					{
						//changing title if there are no images in selected group
						toolbar.setTitle("");
					}

					askBeforeClosingGroup(group);
				}
			}

			if (timeHelper != null)
			{
				timeHelper.start();
			}
		} catch (Exception ex)
		{
		}
	}

	private void askBeforeClosingGroup(final ContentGroup group)
	{
		try
		{
			QuestionDialog dialog = new QuestionDialog(ImageViewerActivity.this, getString(R.string.question_close_group_title), getString(R.string.question_close_group))
			{
				@Override
				public void onAccept()
				{
					closeGroup(group);
				}

				// Declining leaves the empty group in place.
				@Override
				public void onDeny()
				{
				}
			};
			dialog.setTheme(R.style.DialogStyleDark);
			dialog.show();
		} catch (Exception ex)
		{
		}
	}

	private void closeGroup(ContentGroup group)
	{
		try
		{
			if (groupManager != null)
			{
				groupManager.closeGroup(group);

				showMenu(true);

				// Closing the last group finishes the viewer through onNoGroups.
				if (groupManager.getGroupList().size() <= 0)
				{
					if (toolbar != null)
					{
						//changing title if there are no groups left
						toolbar.setTitle("");
					}

					onNoGroups();
				}
			}

			if (timeHelper != null)
			{
				timeHelper.start();
			}
		} catch (Exception ex)
		{
		}
	}

	private void onNoGroups()
	{
		try
		{
			Toast.makeText(ImageViewerActivity.this, getString(R.string.prompt_no_images), Toast.LENGTH_SHORT).show();

			// The activity closes 200L after the notice is shown.
			new Handler().postDelayed(new Runnable()
			{
				public void run()
				{
					finish();
				}
			}, 200L);
		} catch (Exception ex)
		{
		}
	}

	// Show the menu
	private void toggleMenu()
	{
		toggleMenu(true);
	}

	private void toggleMenu(boolean makeTransition)
	{
		showMenu(!showingMenu);
	}

	private void showMenu(boolean b)
	{
		showMenu(b, true);
	}

	/**
	 * The tools can't be hidden while there are no groups or the current group has no files; those
	 * checks override a request to hide.
	 */
	private void showMenu(boolean b, boolean makeTransition)
	{
		try
		{
			if (groupManager != null)
			{
				if (!b)
				{
					if (groupManager.getGroupList().size() <= 0)
					{
						b = true;
					}
				}
			}

			if (groupLoader != null)
			{
				if (groupLoader.getCurrentGroup() != null &&
						groupLoader.getCurrentGroup().getContentFiles().size() <= 0)
				{
					b = true;
				}
			}
		} catch (Exception ex)
		{
		}

		// Nothing happens unless the state changes. Hiding the tools also closes the group bar,
		// because setImage hides it too.
		if (showingMenu != b)
		{
			showingMenu = b;

			if (!showingMenu)
			{
				showingGroups = false;

				updateTools();
			}

			if (showingMenu)
			{
				switchTo(setTools, makeTransition);
			} else
			{
				switchTo(setImage, makeTransition);
			}

			// Each change restarts the auto-hide timer.
			if (timeHelper != null)
			{
				timeHelper.start();
			}
		}
	}

	private void showGroups(boolean b)
	{
		showGroups(b, true);
	}

	/**
	 * Showing or hiding the group bar always leaves the tools shown, so closing it returns to
	 * setTools and not to the bare image.
	 */
	private void showGroups(boolean b, boolean makeTransition)
	{
		if (showingGroups != b)
		{
			showingGroups = b;
			showingMenu = true;

			updateTools();

			if (showingGroups)
			{
				switchTo(setGroups, makeTransition);
			} else
			{
				switchTo(setTools, makeTransition);
			}

			if (timeHelper != null)
			{
				timeHelper.start();
			}
		}
	}

	private void switchTo(ConstraintSet set)
	{
		switchTo(set, true);
	}

	/**
	 * A null set is ignored; otherwise the constraints are applied and, if asked, the layout is
	 * passed to AnimationHelper with a 700L duration.
	 */
	private void switchTo(ConstraintSet set, boolean makeTransition)
	{
		if (set != null)
		{
			set.applyTo(layout);

			if (makeTransition)
			{
				AnimationHelper.animate(layout, 700L);
			}
		}
	}

	//Applying full screen
	private void hideSystemUI()
	{
		// API 19 and above uses sticky immersive mode hiding both status and navigation bars; API
		// 11 to 18 hides only the status bar; older versions use the window fullscreen flag.
		if (Build.VERSION.SDK_INT > 10)
		{
			int flags;

			if (Build.VERSION.SDK_INT >= 19)
			{
				// Set the IMMERSIVE flag.
				flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
						| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			} else
			{
				flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
			}

			getWindow().getDecorView().setSystemUiVisibility(flags);
		}
		// Disable status bar
		else
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	//Removing full screen
	private void showSystemUI()
	{
		// Show status bar
		if (Build.VERSION.SDK_INT > 10)
		{
			// Clears every system UI flag set by hideSystemUI; on old versions the window is
			// forced out of full screen.
			getWindow().getDecorView().setSystemUiVisibility(0);
		}
		// Show status bar
		else
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.image_viewer_menu, menu);

		// The menu is stored so updateTools can change its items later.
		if (menu != null)
		{
			this.menu = menu;
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (menu != null)
		{
			this.menu = menu;
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		switch (id)
		{
			// Toggle group menu
			case R.id.image_viewer_menu_groups:

				showGroups(!showingGroups);

				break;

			// Add group
			case R.id.image_viewer_menu_add_group:

				InputDialog dialog = new InputDialog(ImageViewerActivity.this, getString(R.string.action_add_group), "", getString(R.string.hint_group_name))
				{
					@Override
					public void onCommit(String s)
					{
						if (s != null && s.length() > 0)
						{
							final Activity activity = ImageViewerActivity.this;

							ContentGroup group = new ImageGroup(activity, true);
							group.setName(s);

							if (!addGroup(group))
							{
								Toast.makeText(activity, activity.getString(R.string.prompt_group_exists), Toast.LENGTH_SHORT).show();
							}
						}
					}
				};

				dialog.setTheme(R.style.DialogStyleDark);
				dialog.show();

				break;

			case R.id.image_viewer_menu_import_images:

				startImageChooser();

				break;

			// Close selected image
			case R.id.image_viewer_menu_close:

				try
				{
					// Closes the image the pager is showing, falling back to the group's selected
					// file when the pager index is out of range or gives null.
					ContentGroup group = groupLoader.getCurrentGroup();

					if (group != null && pageAdapter != null)
					{
						ContentFile groupSelected = group.getSelectedFile();
						ContentFile pagerSelected = null;
						try
						{
							ContentFile viewSelected = group.getContentFiles().get(pageAdapter.getCurrentItem());
							if (viewSelected != null)
							{
								pagerSelected = viewSelected;
							}
						} catch (Exception ex)
						{
						}

						if (pagerSelected == null)
						{
							pagerSelected = groupSelected;
						}

						//close the selected image
						closeImage(group, pagerSelected);
					}
				} catch (Exception ex)
				{
				}

				break;

			// Close the current group
			case R.id.image_viewer_menu_close_group:

				try
				{
					ContentGroup group = groupLoader.getCurrentGroup();
					if (group != null)
					{
						closeGroup(group);
					}
				} catch (Exception ex)
				{
				}

				break;
		}

		// Every item, handled here or not, is still passed to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Resize listViewer items
		try
		{
			// After a configuration change the group items are redrawn once any pending adapter
			// update has run; an empty adapter is skipped.
			final GroupAdapter groupAdapter = groupLayout.groupAdapter;
			if (groupAdapter != null)
			{
				if (groupAdapter.getListSize() > 0)
				{
					groupAdapter.runAfterUpdate(new Runnable()
					{
						@Override
						public void run()
						{
							groupAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		} catch (Exception ex)
		{
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		try
		{
			if (groupManager != null)
			{
				// Save Content Groups
				groupManager.postSave(true);
			}
		} catch (Exception ex)
		{
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		//close the group
		try
		{
			// The current group is closed and pending manager work cancelled before the final
			// save; afterwards the system bars are restored and the thumbnail adapter is released.
			if (groupLoader != null)
			{
				groupLoader.closeGroup();
			}

			if (groupManager != null)
			{
				// Cancel group operations
				groupManager.cancel();

				// Save Content Groups
				groupManager.postSave(true);
			}
		} catch (Exception ex)
		{
		}

		//remove full screen
		try
		{
			showSystemUI();
		} catch (Exception ex)
		{
		}

		try
		{
			if (imageAdapter != null)
			{
				imageAdapter.destroy();
			}
		} catch (Exception ex)
		{
		}
	}
}
