/*
 * Builds the app's main settings page and links each preference row to the app's shared storage
 * and services. The constructor names the preference layout. `create` calls `equip`, which loads
 * the current values into the rows and attaches listeners. It then calls `listPreferences`, which
 * flattens the preference tree into `preferenceList`. Most listeners save the new value, then tell
 * the explorer screens to redraw or mark the change as needing a restart. `preferenceList` is
 * later used to recolor every row when the theme colour changes. Listeners that can fail or need a
 * dialog call `equip` again after a delay, so each switch goes back to the state that was actually
 * stored.
 */
package com.dorrelor.settings.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.onegravity.colorpicker.ColorPickerDialog;
import com.onegravity.colorpicker.ColorPickerListener;
import com.onegravity.colorpicker.SetColorPickerListenerEvent;
import com.dorrelor.details.DetailsActivity;
import com.dorrelor.explorer.ExplorerActivity;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.dialogs.custom.AccessDialog;
import com.dorrelor.explorer.dialogs.custom.QuestionDialog;
import com.dorrelor.explorer.dialogs.custom.SortingChooserDialog;
import com.dorrelor.explorer.dialogs.custom.ViewChooserDialog;
import com.dorrelor.explorer.helper.AdvancedAccessHelper;
import com.dorrelor.explorer.helper.FingerprintHelper;
import com.dorrelor.explorer.loader.ContentLoader;
import com.dorrelor.explorer.manager.ColorManager;
import com.dorrelor.explorer.manager.DefaultAppManager;
import com.dorrelor.explorer.states.SortState;
import com.dorrelor.explorer.states.ViewState;
import com.dorrelor.explorer.storages.VolumePathStorage;
import com.dorrelor.general.activities.AppActivity;
import com.dorrelor.general.manager.LanguageManager;
import com.dorrelor.general.security.SecurityHelper;
import com.dorrelor.general.storages.GlobalStorage;
import com.dorrelor.settings.SettingsActivity;
import com.dorrelor.settings.helper.SettingsHelper;
import com.dorrelor.settings.preferences.PreferenceHelper;
import com.dorrelor.settings.preferences.PreferenceListener;
import com.dorrelor.showcase.Showcase;
import com.dorrelor.utility.session.Session;
import com.zenvitec.SimplePreferencesFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter;

/**
 * Registers itself with `ColorManager` as a colour-update listener at the end of `equip`, and
 * unregisters in `onDestroy`.
 */
public class GeneralSettingsFragment extends SimplePreferencesFragment implements ColorManager.OnUpdateColors {
    /**
     * Assigned in `create` before `equip` runs. While it is null, `equip` returns at once and no
     * row gets a value or a listener.
     */
    private GlobalStorage globalStorage;

    /**
     * The preference fields are filled by `findPreference` in `equip`, so they stay null until
     * `equip` has run with storage present.
     */
    private SwitchPreferenceCompat preferenceUseDarkTheme;
    private SwitchPreferenceCompat preferenceUseSplash;
    private SwitchPreferenceCompat preferenceUseSeamlessTransitions;
    private Preference preferenceLanguageSelector;

    private Preference preferenceStartupWindowManager;
    private Preference preferenceDefaultAppsManager;
    private SwitchPreferenceCompat preferenceEnableQuickDrawer;
    private ListPreference preferenceDrawerStyle;
    private ListPreference preferenceTabLayout;
    private SwitchPreferenceCompat preferenceStartupAsRoot;
    private SwitchPreferenceCompat preferenceShowHiddenFiles;
    private ListPreference preferencePreviewImage;
    private SwitchPreferenceCompat preferenceAllowWordWrap;
    private Preference preferenceViewSelector;
    private Preference preferenceSortingSelector;
    private Preference preferenceColorSelector;
    private Preference preferenceResetColorSelector;

    private SwitchPreferenceCompat preferenceEnableAppTutorial;

    private SwitchPreferenceCompat preferenceUsePasswordProtection;
    private SwitchPreferenceCompat preferenceUseFingerprintUnlock;
    private Preference preferenceSelectProtectedAreas;

    private SwitchPreferenceCompat preferenceUseAdvancedAccess;
    private SwitchPreferenceCompat preferenceUseContentUri;
    private SwitchPreferenceCompat preferenceUseMediaContentUri;
    private Preference preferenceResetKnownStorages;

    private Preference preferenceAbout;

    /**
     * Flat list of every preference on the screen, groups included. `listPreferences` rebuilds it
     * and `recolorPreferences` reads it. The initial capacity of 40 is only a starting size; the
     * list grows if there are more rows.
     */
    private final List<Preference> preferenceList;
    /**
     * False until the first `onVisibilitySet` call, which only sets it to true. Only later calls
     * rebuild the page.
     */
    private boolean canUpdate;

    public GeneralSettingsFragment() {
        // Hands the preference layout resource to the base class, which inflates it into the
        // screen that `findPreference` and `getPreferenceScreen` read.
        super(R.xml.general_preferences);
        overrideActivityDefaults = true;
        // Allocated once and cleared in place by `listPreferences`, so the field can stay final.
        preferenceList = new ArrayList<>(40);
    }

    /**
     * Runs on first display and again from `onVisibilitySet` with a null bundle. Each step has its
     * own try, so if `equip` throws (for example on a row whose key or type does not match),
     * `preferenceList` is still rebuilt and recoloring still works.
     */
    @Override
    public void create(View view, Bundle savedInstanceState) {
        setBackButtonEnabled(true);
        setTitle(getString(R.string.settings));

        // Must come before `equip`, because `equip` returns at once while storage is null.
        globalStorage = GlobalStorage.init(getActivity());

        try {
            equip();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            listPreferences();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the bounce effect to the preference list and hides both scroll bars. Any failure is
     * swallowed, so the screen still shows without the styling.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // `getListView` can be null here, for example if the base class has not created the
            // list yet. The null check skips the styling in that case.
            RecyclerView listView = getListView();
            if (listView != null) {
                //Set over-scroll bounce
                VerticalOverScrollBounceEffectDecorator decorator = new VerticalOverScrollBounceEffectDecorator(
                        new RecyclerViewOverScrollDecorAdapter(listView));
                listView.setVerticalScrollBarEnabled(false);
                listView.setHorizontalScrollBarEnabled(false);
            }
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Walks the whole preference tree depth-first with an explicit stack and adds each node,
     * groups as well as leaves, to `preferenceList`. It is synchronized on the fragment, the same
     * lock as `recolorPreferences`, so a recolor never iterates the list while it is half rebuilt.
     * Example: a root with group A (holding a1 and a2) followed by row B pushes A, then B. It pops
     * B, then A (pushing a1 and a2), then a2, then a1, giving B, A, a2, a1.
     */
    public synchronized void listPreferences() {
        try {
            List<Preference> preferences = preferenceList;
            preferences.clear();
            PreferenceScreen rootPreferenceScreen = getPreferenceScreen();
            // With no screen inflated yet, the list stays empty, so recolor passes do nothing.
            if (rootPreferenceScreen == null) return;
            Stack<Preference> queue = new Stack<>();

            for (int i = 0, len = rootPreferenceScreen.getPreferenceCount(); i < len; i++) {
                Preference preference = rootPreferenceScreen.getPreference(i);
                if (preference != null) queue.push(preference);
            }

            while (!queue.empty()) {
                Preference preference = queue.pop();

                try {
                    // Children are pushed before the group itself is added. A failure while
                    // reading one group's children is logged, and the group is still added so its
                    // own colours get refreshed.
                    if (preference instanceof PreferenceGroup) {
                        PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
                        for (int i = 0, len = preferenceGroup.getPreferenceCount(); i < len; i++) {
                            Preference preferenceInGroup = preferenceGroup.getPreference(i);
                            if (preferenceInGroup != null) queue.push(preferenceInGroup);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                preferences.add(preference);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // On any error outside the per-node guard, the list is emptied rather than left partly
            // filled.
            preferenceList.clear();
        }
    }

    /**
     * Reads each setting from `globalStorage` and the helper classes, shows it in the matching
     * row, and attaches the change or click listener. The values read here, such as
     * `useDarkTheme`, `drawerStyle` and `mainColor`, are captured by the listeners as a baseline.
     * `setEssentialChange` therefore always compares a new value with the value at the last
     * `equip` call, not with the previous toggle. Calling it again re-reads every row and replaces
     * the listeners.
     */
    public void equip() {
        if (globalStorage == null) return;

        preferenceUseDarkTheme = (SwitchPreferenceCompat) findPreference("general_preference_use_dark_theme");
        preferenceUseSplash = (SwitchPreferenceCompat) findPreference("general_preference_use_splash");
        preferenceUseSeamlessTransitions = (SwitchPreferenceCompat) findPreference("general_preference_use_seamless_transitions");
        preferenceLanguageSelector = findPreference("general_preference_language_selector");

        // The second argument is the value used when nothing is stored yet. For example, dark
        // theme starts off, and splash and seamless transitions start on.
        boolean useDarkTheme = globalStorage.getBoolean("use_dark_theme", false);
        boolean useSplash = globalStorage.getBoolean("use_splash", true);
        boolean useSeamlessColorTransitions = globalStorage.getBoolean("use_seamless_color_transitions", true);
        int languageCount = LanguageManager.getLanguageCount(getActivity());

        preferenceUseDarkTheme.setChecked(useDarkTheme);
        preferenceUseSplash.setChecked(useSplash);
        preferenceUseSeamlessTransitions.setChecked(useSeamlessColorTransitions);
        // The language row is hidden when there are no languages to choose. Its click listener
        // checks the count again before opening the sub-page.
        preferenceLanguageSelector.setVisible(languageCount > 0);

        preferenceUseDarkTheme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                try {
                    if (!(o instanceof Boolean))
                        return true;
                    globalStorage.setBoolean("use_dark_theme", (Boolean) o);

                    // Flags the key as changed only if the new value differs from the one loaded
                    // when `equip` ran. Toggling on and then off again ends with the flag set to
                    // false.
                    SettingsActivity.setEssentialChange("use_dark_theme", useDarkTheme != (Boolean) o);
                } catch (Exception e) {
                    //ignore
                }
                return true;
            }
        });

        preferenceUseSplash.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                try {
                    if (!(o instanceof Boolean))
                        return true;
                    globalStorage.setBoolean("use_splash", (Boolean) o);

                    ExplorerActivity.callDrawerUpdate();
                } catch (Exception e) {
                    //ignore
                }
                return true;
            }
        });

        preferenceUseSeamlessTransitions.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                try {
                    if (!(o instanceof Boolean))
                        return true;
                    globalStorage.setBoolean("use_seamless_color_transitions", (Boolean) o);
                    // Refreshes `ColorManager` first, then recolors this activity and the rows
                    // through `updateColors`, and lastly tells the explorer to update its colours,
                    // so everything uses the newly saved flag.
                    ColorManager.update();

                    updateColors();
                    ExplorerActivity.callColorUpdate();
                } catch (Exception e) {
                    //ignore
                }
                return true;
            }
        });

        preferenceLanguageSelector.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (languageCount <= 0)
                    return true;

                try {
                    SettingsActivity.openPage(new LanguageSettingsFragment());
                } catch (Exception e) {
                    //ignore
                }
                return true;
            }
        });

        preferenceStartupWindowManager = findPreference("general_preference_startup_window_manager");
        preferenceDefaultAppsManager = findPreference("general_preference_default_apps_manager");
        preferenceEnableQuickDrawer = (SwitchPreferenceCompat) findPreference("general_preference_enable_quick_drawer");
        preferenceDrawerStyle = (ListPreference) findPreference("general_preference_drawer_style");
        preferenceTabLayout = (ListPreference) findPreference("general_preference_tab_layout");
        preferenceStartupAsRoot = (SwitchPreferenceCompat) findPreference("general_preference_startup_as_root");
        preferenceShowHiddenFiles = (SwitchPreferenceCompat) findPreference("general_preference_show_hidden_files");
        preferencePreviewImage = (ListPreference) findPreference("general_preference_preview_image");
        preferenceAllowWordWrap = (SwitchPreferenceCompat) findPreference("general_preference_allow_word_wrap");
        preferenceViewSelector = findPreference("general_preference_view_selector");
        preferenceSortingSelector = findPreference("general_preference_sorting_selector");
        preferenceColorSelector = findPreference("general_preference_color_selector");
        preferenceResetColorSelector = findPreference("general_preference_reset_color_selector");

        // The default-apps row is shown only when `DefaultAppManager` reports at least one
        // extension. Its click listener repeats this check.
        int defaultAppsCount = DefaultAppManager.getExtensionCount(getActivity());
        boolean enableQuickDrawer = globalStorage.getBoolean("use_quick_drawer", false);
        int drawerStyle = globalStorage.getInteger("drawer_style", 1);
        int tabLayout = globalStorage.getInteger("tab_layout", 2);
        boolean startupAsRoot = globalStorage.getBoolean("startup_root", false);
        boolean showHiddenFiles = globalStorage.getBoolean("show_hidden", false);
        int previewImage = globalStorage.getInteger("preview_image", 2);
        boolean allowWordWrap = globalStorage.getBoolean("allow_word_wrap", false);
        // The stored main colour falls back to the current `ColorManager` colour. The colour
        // picker and reset listeners compare their result with this value.
        int mainColor = globalStorage.getColor("main_color", ColorManager.getColor());

        preferenceDefaultAppsManager.setVisible(defaultAppsCount > 0);
        preferenceEnableQuickDrawer.setChecked(enableQuickDrawer);
        // A `ListPreference` holds string values, so the stored integers are turned into text
        // here. For example, a drawer style of 1 becomes "1", which has to match an entry value in
        // the layout for a choice to be shown as selected.
        preferenceDrawerStyle.setValue(Integer.toString(drawerStyle));
        preferenceTabLayout.setValue(Integer.toString(tabLayout));
        preferenceStartupAsRoot.setChecked(startupAsRoot);
        preferenceShowHiddenFiles.setChecked(showHiddenFiles);
        preferencePreviewImage.setValue(Integer.toString(previewImage));
        preferenceAllowWordWrap.setChecked(allowWordWrap);

        preferenceStartupWindowManager.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    SettingsActivity.openPage(new StartupWindowSettingsFragment());
                } catch (Exception e) {
                    //ignore
                }
                return true;
            }
        });

        preferenceDefaultAppsManager.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (defaultAppsCount <= 0)
                    return true;

                try {
                    SettingsActivity.openPage(new DefaultAppsSettingsFragment());
                } catch (Exception e) {
                    //ignore
                }
                return true;
            }
        });

        preferenceEnableQuickDrawer.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                try {
                    if (!(o instanceof Boolean))
                        return true;
                    globalStorage.setBoolean("use_quick_drawer", (Boolean) o);

                    SettingsActivity.setEssentialChange("use_quick_drawer", enableQuickDrawer != ((Boolean) o));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        preferenceDrawerStyle.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                try {
                    if (!(o instanceof String))
                        return true;

                    // The list sends its value as a string. If it is not numeric, `parseInt`
                    // throws, the error is printed and nothing is saved, but the list still shows
                    // the new entry because true is returned.
                    int newDrawerStyle = Integer.parseInt(((String) o));
                    globalStorage.setInteger("drawer_style", newDrawerStyle);

                    // Example: if `equip` read style 1 and the user picks "2", the flag is true.
                    // Picking "1" again afterwards sets it back to false.
                    SettingsActivity.setEssentialChange("drawer_style", drawerStyle != newDrawerStyle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        preferenceTabLayout.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                try {
                    if (!(o instanceof String))
                        return true;

                    int newTabLayout = Integer.parseInt(((String) o));
                    globalStorage.setInteger("tab_layout", newTabLayout);

                    SettingsActivity.setEssentialChange("tab_layout", tabLayout != newTabLayout);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        preferenceStartupAsRoot.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                try {
                    if (!(o instanceof Boolean))
                        return true;
                    // Root startup, hidden files and word wrap all take effect at once by updating
                    // both the drawer and the current page, not by flagging an essential change.
                    globalStorage.setBoolean("startup_root", (Boolean) o);

                    ExplorerActivity.callDrawerUpdate();
                    ExplorerActivity.callPageUpdate();
                } catch (Exception e) {
                    //ignore
                }
                return true;
            }
        });

        preferenceShowHiddenFiles.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                try {
                    if (!(o instanceof Boolean))
                        return true;
                    globalStorage.setBoolean("show_hidden", (Boolean) o);

                    ExplorerActivity.callDrawerUpdate();
                    ExplorerActivity.callPageUpdate();
                } catch (Exception e) {
                    //ignore
                }
                return true;
            }
        });

        preferencePreviewImage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                try {
                    if (!(o instanceof String))
                        return true;

                    int newPreviewImage = Integer.parseInt(((String) o));
                    globalStorage.setInteger("preview_image", newPreviewImage);

                    SettingsActivity.setEssentialChange("preview_image", previewImage != newPreviewImage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        preferenceAllowWordWrap.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                try {
                    if (!(o instanceof Boolean))
                        return true;
                    globalStorage.setBoolean("allow_word_wrap", (Boolean) o);

                    ExplorerActivity.callDrawerUpdate();
                    ExplorerActivity.callPageUpdate();
                } catch (Exception e) {
                    //ignore
                }
                return true;
            }
        });

        preferenceViewSelector.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The dialog is given the activity. When a view mode is picked, only the explorer
                // page is redrawn; this fragment stores nothing itself.
                new ViewChooserDialog(getActivity()) {
                    @Override
                    public void onSelectView(ViewState viewState) {
                        try {
                            ExplorerActivity.callPageUpdate();
                        } catch (Exception e) {
                            //ignore
                        }
                    }
                }.show();

                return true;
            }
        });

        preferenceSortingSelector.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new SortingChooserDialog(getActivity()) {
                    @Override
                    public void onSelectSorting(SortState sortState) {
                        try {
                            ExplorerActivity.callPageUpdate();
                        } catch (Exception e) {
                            //ignore
                        }
                    }
                }.show();

                return true;
            }
        });

        preferenceColorSelector.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // Reads the stored colour when the picker opens, not the `mainColor` captured
                    // in `equip`. A colour saved by an earlier pick is therefore the one the
                    // picker starts from.
                    int startColor = globalStorage.getColor("main_color", ColorManager.getColor());
                    ColorPickerDialog dialog = new ColorPickerDialog(getActivity(), startColor, false);
                    // `show` returns an id, and the listener is registered under that id so the
                    // picker's events reach this listener.
                    int dialogId = dialog.show();
                    SetColorPickerListenerEvent.setListener(dialogId, new ColorPickerListener() {
                        // Tracks the last colour the picker reported and starts at the opening
                        // colour. If the dialog closes with no change, that same colour is saved
                        // again.
                        private int currentColor = startColor;

                        @Override
                        public void onDialogClosing() {
                            // Whatever colour was last chosen is saved when the dialog closes. No
                            // separate confirm step is seen here.
                            setColor(currentColor);
                        }

                        @Override
                        public void onColorChanged(int color) {
                            // Changes are previewed live through `ColorManager` without being
                            // written to storage. Only `setColor`, run on close, saves the colour.
                            currentColor = color;
                            try {
                                ColorManager.get().setColor(color);
                            } catch (Exception e) {
                                //ignore
                            }
                        }

                        private void setColor(int color) {
                            try {
                                globalStorage.setColor("main_color", color);
                                // Compared with the colour read in `equip`, so picking a colour
                                // and then going back to the original clears the flag again.
                                SettingsActivity.setEssentialChange("main_color", mainColor != color);

                                ColorManager.get().setColor(color);
                                updateColors();
                            } catch (Exception e) {
                                //ignore
                            }
                        }
                    });
                } catch (Exception e) {
                    //ignore
                }
                return true;
            }
        });

        preferenceResetColorSelector.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String message = getString(R.string.settings_prompt_reset_color_selector);

                new QuestionDialog(getActivity(), message) {
                    @Override
                    public void onAccept() {
                        try {
                            // Removes the stored colour so later reads fall back to the default.
                            // `ColorManager` is then reset, and its resulting colour is what gets
                            // compared with `mainColor`.
                            globalStorage.remove("main_color");
                            ColorManager.get().resetColors();
                            int currentColor = ColorManager.getColor();
                            SettingsActivity.setEssentialChange("main_color", mainColor != currentColor);
                            updateColors();
                        } catch (Exception e) {
                            //ignore
                        }
                    }

                    @Override
                    public void onDeny() {
                    }
                }.show();
                return true;
            }
        });

        preferenceEnableAppTutorial = (SwitchPreferenceCompat) findPreference("general_preference_enable_app_tutorial");
        // The tutorial state comes from `Showcase`, not from `globalStorage`, so this row ignores
        // the storage object.
        boolean enableAppTutorial = Showcase.isEnabled(getActivity());
        preferenceEnableAppTutorial.setChecked(enableAppTutorial);

        preferenceEnableAppTutorial.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                try {
                    if (!(o instanceof Boolean))
                        return true;
                    boolean showcaseEnabled = (Boolean) o;
                    // A value equal to the current state does nothing, so the tutorial's progress
                    // storage is not cleared without a real change.
                    if (showcaseEnabled == Showcase.isEnabled(getActivity()))
                        return true;

                    // Clears stored progress before changing the enabled state, so re-enabling
                    // shows the tutorial from the start.
                    Showcase.clearStorage(getActivity());
                    Showcase.setEnabled(getActivity(), showcaseEnabled);
                } catch (Exception e) {
                    //ignore
                }
                return true;
            }
        });

        preferenceUsePasswordProtection = (SwitchPreferenceCompat) findPreference("general_preference_use_password_protection");
        preferenceUseFingerprintUnlock = (SwitchPreferenceCompat) findPreference("general_preference_use_fingerprint_unlock");
        preferenceSelectProtectedAreas = findPreference("general_preference_select_protected_areas");

        boolean isProtected = SecurityHelper.isProtected(getActivity());
        boolean isFingerprintAvailable = FingerprintHelper.isFingerprintAvailable(getActivity());
        boolean isFingerprintUnlock = SecurityHelper.isFingerprintUnlock(getActivity());

        preferenceUsePasswordProtection.setChecked(isProtected);
        // The fingerprint switch is on only when protection is set, fingerprint hardware is
        // available and fingerprint unlock is stored as on. For example, if protection is off, it
        // shows off even when the stored unlock flag is true.
        preferenceUseFingerprintUnlock.setChecked(isProtected && isFingerprintAvailable && isFingerprintUnlock);

        // The fingerprint switch and the protected-areas row are only usable while protection is
        // set. Fingerprint also needs the hardware to be available.
        preferenceUseFingerprintUnlock.setEnabled(isProtected && isFingerprintAvailable);
        preferenceSelectProtectedAreas.setEnabled(isProtected);

        preferenceUsePasswordProtection.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                try {
                    if (!(o instanceof Boolean))
                        return true;
                    boolean newProtection = (Boolean) o;
                    // The current state is read from `SecurityHelper` rather than from the switch,
                    // because the switch has already flipped by the time this runs.
                    boolean currentProtection = SecurityHelper.isProtected(getActivity());
                    if (newProtection == currentProtection)
                        return true;

                    // Turning protection off first asks for the existing credential with `check`,
                    // and removes protection only if that passes. Turning it on opens the `set`
                    // dialog instead. If the helper returns a null dialog, nothing is shown.
                    if (currentProtection) {
                        AccessDialog dialog = SecurityHelper.check(getActivity(), false, new SecurityHelper.SecurityListener() {
                            @Override
                            public void onAbort() {
                                // Because the switch took the new value as soon as true was
                                // returned, each path ends in `reequip`, which reloads the real
                                // protection state. Cancelling the dialog then flips the switch
                                // back.
                                reequip();
                            }

                            @Override
                            public void onPass(Session session, boolean isFirstStart) {
                                try {
                                    SecurityHelper.removeProtection(getActivity());
                                } catch (Exception e) {
                                    //ignore
                                }
                                reequip();
                            }
                        });

                        if (dialog != null) {
                            dialog.setCancelable(true);
                            dialog.show();
                        }
                    } else {
                        AccessDialog dialog = SecurityHelper.set(getActivity(), new SecurityHelper.SecurityListener() {
                            @Override
                            public void onAbort() {
                                reequip();
                            }

                            @Override
                            public void onPass(Session session, boolean isFirstStart) {
                                reequip();
                            }
                        });

                        if (dialog != null) {
                            dialog.setCancelable(true);
                            dialog.show();
                        }
                    }
                } catch (Exception e) {
                    //ignore
                }
                return true;
            }

            // Calls `equip` again after 500 ms on the main thread's `Handler`, so all security
            // rows are re-read once the dialog outcome has been stored. The delay is fixed;
            // nothing waits for the dialog's own state.
            private void reequip() {
                try {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                equip();
                            } catch (Exception e) {
                                //ignore
                            }
                        }
                    }, 500L);
                } catch (Exception e) {
                    //ignore
                }
            }
        });

        preferenceUseFingerprintUnlock.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                try {
                    if (!(o instanceof Boolean))
                        return true;
                    boolean isProtected = SecurityHelper.isProtected(getActivity());
                    // With protection off, the change is dropped without re-equipping. The switch
                    // is disabled in that state anyway.
                    if (!isProtected)
                        return true;

                    // `setFingerprintUnlock` returning false means the new value was not applied,
                    // so the rows are reloaded after 500 ms to undo the switch's flip.
                    if (!SecurityHelper.setFingerprintUnlock(getActivity(), (Boolean) o)) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    equip();
                                } catch (Exception e) {
                                    //ignore
                                }
                            }
                        }, 500L);
                    }
                } catch (Exception e) {
                    //ignore
                }
                return true;
            }
        });

        preferenceSelectProtectedAreas.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    if (!SecurityHelper.isProtected(getActivity()))
                        return true;

                    // Opening the protected-areas chooser needs the current credential first. The
                    // chooser is shown only on pass, and an abort does nothing.
                    AccessDialog dialog = SecurityHelper.check(getActivity(), false, new SecurityHelper.SecurityListener() {
                        @Override
                        public void onPass(Session session, boolean isFirstStart) {
                            try {
                                SecurityHelper.showProtectionDialog(getActivity());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onAbort() {
                        }
                    });

                    if (dialog != null) {
                        dialog.setCancelable(true);
                        dialog.show();
                    }
                } catch (Exception e) {
                    //ignore
                }
                return true;
            }
        });

        preferenceUseAdvancedAccess = (SwitchPreferenceCompat) findPreference("general_preference_use_advanced_access");
        preferenceUseContentUri = (SwitchPreferenceCompat) findPreference("general_preference_use_content_uri");
        preferenceUseMediaContentUri = (SwitchPreferenceCompat) findPreference("general_preference_use_media_content_uri");
        preferenceResetKnownStorages = findPreference("general_preference_reset_known_storages");

        boolean hasAdvancedAccess = AdvancedAccessHelper.hasAdvancedAccess(getActivity());
        // Advanced access counts as on only when it is both available and enabled. The switch is
        // disabled when it is not available.
        boolean isAdvancedAccess = hasAdvancedAccess && AdvancedAccessHelper.isAdvancedAccessEnabled(getActivity());
        boolean alwaysUseContentUri = SettingsHelper.alwaysUseContentUri(getActivity());
        boolean useMediaUri = SettingsHelper.canUseMediaUri(getActivity());
        boolean preferContentUri = SettingsHelper.useContentUri(getActivity());
        boolean preferMediaUri = SettingsHelper.useMediaUri(getActivity());

        preferenceUseAdvancedAccess.setChecked(hasAdvancedAccess && isAdvancedAccess);
        preferenceUseAdvancedAccess.setEnabled(hasAdvancedAccess);
        preferenceUseAdvancedAccess.setVisible(true);
        // When `alwaysUseContentUri` is true, the content URI switch is forced on and locked.
        // Otherwise it shows the stored preference. Media URI is enabled only when
        // `canUseMediaUri` allows it.
        preferenceUseContentUri.setChecked(alwaysUseContentUri || preferContentUri);
        preferenceUseContentUri.setEnabled(!alwaysUseContentUri);
        preferenceUseMediaContentUri.setChecked(preferMediaUri);
        preferenceUseMediaContentUri.setEnabled(useMediaUri);

        preferenceUseAdvancedAccess.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                try {
                    if (!(o instanceof Boolean))
                        return true;

                    // Availability is checked again at toggle time and treated as false if the
                    // check throws, because it may have changed since `equip` ran.
                    boolean hasAdvancedAccess = false;
                    try {
                        hasAdvancedAccess = AdvancedAccessHelper.hasAdvancedAccess(getActivity());
                    } catch (Exception e) {
                        //ignore
                    }
                    // When advanced access is no longer available, it is forced off, content is
                    // reloaded, the drawer and page are refreshed, and the rows are re-equipped.
                    // The switch then ends up off whatever the user chose.
                    if (!hasAdvancedAccess) {
                        try {
                            AdvancedAccessHelper.setAdvancedAccessEnabled(getActivity(), false);
                        } catch (Exception e) {
                            //ignore
                        }

                        try {
                            ContentLoader.reload(getActivity());
                        } catch (Exception e) {
                            //ignore
                        }

                        try {
                            ExplorerActivity.callDrawerUpdate();
                            ExplorerActivity.callPageRefresh(false);
                        } catch (Exception e) {
                            //ignore
                        }

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    equip();
                                } catch (Exception e) {
                                    //ignore
                                }
                            }
                        }, 500L);

                        return true;
                    }

                    boolean isEnabled = (Boolean) o;
                    // A false result means the enabled state was not stored, so the rows are
                    // reloaded after 500 ms. The drawer and page are refreshed in either case.
                    if (!AdvancedAccessHelper.setAdvancedAccessEnabled(getActivity(), isEnabled)) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    equip();
                                } catch (Exception e) {
                                    //ignore
                                }
                            }
                        }, 500L);
                    }

                    ExplorerActivity.callDrawerUpdate();
                    ExplorerActivity.callPageRefresh(false);
                } catch (Exception e) {
                    //ignore
                }
                return true;
            }
        });

        preferenceUseContentUri.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                try {
                    if (!(o instanceof Boolean))
                        return true;
                    globalStorage.setBoolean("use_content_uri", (Boolean) o);

                    // `equip` runs at once, not after a delay, so the rows are re-read from the
                    // new stored value and all listeners are attached again.
                    equip();
                } catch (Exception e) {
                    //ignore
                }
                return true;
            }
        });

        preferenceUseMediaContentUri.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                try {
                    if (!(o instanceof Boolean))
                        return true;
                    globalStorage.setBoolean("use_media_uri", (Boolean) o);
                } catch (Exception e) {
                    //ignore
                }
                return true;
            }
        });

        // Asks for confirmation before clearing the list of known storage volumes. Nothing is
        // cleared on deny.
        preferenceResetKnownStorages.setOnPreferenceClickListener(preference -> {
            String message = getString(R.string.settings_prompt_reset_known_storages);

            new QuestionDialog(getActivity(), message) {
                @Override
                public void onAccept() {
                    try {
                        // Inside the anonymous dialog subclass, the `GeneralSettingsFragment.this`
                        // qualifier makes `getActivity` resolve to the fragment, even if the
                        // dialog type declares a member of that name.
                        VolumePathStorage.get(GeneralSettingsFragment.this.getActivity()).clear();
                        // Runs after the clear, so the refresh reads the emptied volume storage.
                        ExplorerActivity.callRefresh(GeneralSettingsFragment.this.getActivity());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onDeny() {
                }
            }.show();

            return true;
        });

        preferenceAbout = findPreference("general_preference_about");
        preferenceAbout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    Intent intent = new Intent(getActivity(), DetailsActivity.class);
                    startActivity(intent);
                } catch (Exception e) {
                    //ignore
                }
                return true;
            }
        });

        try {
            // Runs at the end of every `equip` call, including the re-equips after dialogs and the
            // rebuilds on becoming visible.
            ColorManager.get().addOnUpdateListener(this);
        } catch (Exception e) {
            //ignore
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Unregisters before `super.onDestroy`, so colour updates stop reaching this fragment
            // once it is destroyed.
            ColorManager.get().removeOnUpdateListener(this);
        } catch (Exception e) {
            //ignore
        }

        super.onDestroy();
    }

    /**
     * Called by `ColorManager` when the app colour changes elsewhere. Only the rows are recolored
     * here; the activity is not.
     */
    @Override
    public void onUpdateColor(int color) {
        recolorPreferences();
    }

    /**
     * Recolors the hosting activity first, but only if it is an `AppActivity`, then the preference
     * rows. A failure in the first step is logged and does not stop the second.
     */
    private void updateColors() {
        try {
            if (getActivity() != null && getActivity() instanceof AppActivity) {
                ((AppActivity) getActivity()).updateAppColors();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        recolorPreferences();
    }

    /**
     * Re-initialises the preference styling for the current colours, then tells each row that
     * implements `PreferenceListener` to reapply it. It holds the same lock as `listPreferences`
     * so the list is not cleared while being iterated. If the list is empty, no row changes.
     */
    private synchronized void recolorPreferences() {
        try {
            // Styling is re-initialised before any row reapplies, so the rows pick up the new
            // colours.
            PreferenceHelper.init(getActivity(), true);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            for (Preference preference : preferenceList) {
                if (preference instanceof PreferenceListener)
                    ((PreferenceListener) preference).reapply();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the page each time it becomes visible again, for example after returning from a
     * sub-page, so rows show values changed elsewhere. The first call is skipped because `create`
     * has just filled the page.
     */
    @Override
    public void onVisibilitySet(boolean visibility) {
        super.onVisibilitySet(visibility);

        if (!canUpdate) { //Skip update on start up
            canUpdate = true;
            return;
        }

        if (visibility)
            try {
                // Passing a null bundle is enough because `create` does not read the saved state;
                // it reruns `equip` and `listPreferences` on the existing view.
                create(getContentView(), null);
            } catch (Exception e) {
                //ignore
            }
    }
}
