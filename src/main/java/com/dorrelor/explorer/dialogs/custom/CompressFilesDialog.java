/*
 * Builds a dialog that gathers a destination folder, an archive name and an archive format for a
 * list of files, then hands them to the format's compression task. The constructor derives a
 * default name and the nearest directory (pastePath). create binds the views, fills the format
 * chips and calls updatePaths before update so the name field shows the normalized name. The
 * shared fields fileName, pastePath, state and canOverride are rewritten by listeners and the
 * folder chooser, and each is re-normalized by updatePaths. onAccept validates the destination
 * through getFullPath, and compress hides the dialog and starts the task.
 */
package com.dorrelor.explorer.dialogs.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.adapter.BubbleSelectionAdapter;
import com.dorrelor.explorer.dialogs.CustomMaterialDialog;
import com.dorrelor.explorer.helper.ColorListHelper;
import com.dorrelor.explorer.helper.RequestActionHelper;
import com.dorrelor.explorer.manager.ColorManager;
import com.dorrelor.explorer.states.ArchiveState;
import com.dorrelor.utility.builder.ColorBuilder;
import com.dorrelor.utility.files.AdvancedFile;
import com.dorrelor.utility.task.iterator.Iterator2FileTask;
import com.dorrelor.utility.task.iterator.Iterator2OutputTask;
import com.zenvitec.container.SimpleMenuItem;

import java.io.File;
import java.util.ArrayList;

public class CompressFilesDialog extends CustomMaterialDialog {

    private ArrayList<File> compressFiles;
    private File currentPath, pastePath;
    private ArchiveState state;
    private String fileName;
    private boolean canOverride;

    private TextView pathView;
    private ImageButton pathChooserButton;
    private TextInputLayout nameEditTextLayout;
    private TextInputEditText nameEditTextView;
    private CheckBox canOverrideCheckBox;
    private RecyclerView typeList;
    private BubbleSelectionAdapter typeAdapter;
    private RecyclerView.LayoutManager typeListManager;

    private ColorStateList iconTintList, borderTintList, descriptionTextTintList, floatingDescriptionTextTintList;

    public CompressFilesDialog(Context context, ArrayList<File> compressFiles, File currentPath){
        this(context, compressFiles, currentPath, null);
    }

    public CompressFilesDialog(Context context, ArrayList<File> compressFiles, File currentPath, String fileName) {
        super(context, R.layout.compress_files_dialog);
        this.compressFiles = compressFiles;
        this.currentPath = currentPath;
        this.fileName = fileName;
        try{
            // An empty or blank name falls back to the last path segment, e.g. "/sdcard/Photos"
            // gives "Photos". The parameter is reassigned too, so the showable check below sees
            // this default.
            if((fileName == null || fileName.trim().length() <= 0) && currentPath != null)
                this.fileName = fileName = currentPath.getName();
        }catch (Exception e) {
        }
        this.negativeText = getContext().getString(R.string.cancel_dialog);
        this.positiveText = getContext().getString(R.string.accept_dialog);
        // The dialog can only be shown when files, a path and a name are all present.
        setShowable(compressFiles != null && currentPath != null && fileName != null);
        canOverride = true;
        if(isShowable()) setup();
        state = ArchiveState.ZIP;
    }

    /**
     * Picks the nearest directory for pastePath: a directory is used as is, and a file is walked
     * up through its parents. pastePath ends up null if no ancestor is a directory.
     */
    private void setup(){
        if(currentPath == null) return;
        try {
            if(currentPath.isDirectory()) pastePath = currentPath;
            else{
                pastePath = currentPath;
                while (pastePath != null && !pastePath.isDirectory()){
                    pastePath = pastePath.getParentFile();
                }
            }
        }catch (Exception e) {
        }
    }

    /**
     * Builds the tint lists from the dialog theme and the current accent color. If reading the
     * accent fails, the color stays 0, and if building fails, the lists stay null. This must run
     * before ColorListHelper.apply in create.
     */
    private void setupColors(){
        Resources.Theme theme = null;
        try{
            Context context = getContext();
            if(context != null) theme = context.getTheme();
        } catch(Throwable e){
        }
        int currentColor = 0;
        try{
            currentColor = ColorManager.init(getContext()).getCurrentColor();
        } catch(Throwable e){
            e.printStackTrace();
        }
        try {
            ColorBuilder builder = ColorBuilder.withTheme(theme);
            this.iconTintList = ColorListHelper.getIconList(builder, currentColor);
            this.borderTintList = ColorListHelper.getBorderList(builder, currentColor);
            this.descriptionTextTintList = ColorListHelper.getDescriptionTextList(builder);
            this.floatingDescriptionTextTintList = ColorListHelper.getFloatingDescriptionTextTintList(builder, currentColor);
        }catch(Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void create(View view) {
        setToolbarById(R.id.dialog_toolbar_bar);
        setupColors();

        //Bind views
        pathView = findViewById(R.id.compress_files_dialog_path);
        pathView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPathChooser();
            }
        });
        pathChooserButton = findViewById(R.id.compress_files_dialog_pick_path);
        pathChooserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPathChooser();
            }
        });

        nameEditTextLayout = findViewById(R.id.compress_files_dialog_name_layout);
        nameEditTextView = findViewById(R.id.compress_files_dialog_name);
        nameEditTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps fileName in step with every edit, including the setText done by update, so
                // getFullPath always uses the visible text.
                try{
                    fileName = nameEditTextView.getText().toString();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ColorListHelper.apply(nameEditTextLayout, iconTintList, borderTintList, descriptionTextTintList, floatingDescriptionTextTintList);

        typeList = findViewById(R.id.compress_files_dialog_type_list);
        typeListManager = ChipsLayoutManager.newBuilder(getContext())
                .setChildGravity(Gravity.CENTER_VERTICAL)
                .setScrollingEnabled(true)
                .setOrientation(1)
                .setRowStrategy(1)
                .withLastRow(true)
                .build();
        typeList.setLayoutManager(typeListManager);
        // Each chip carries its ArchiveState under the "state" argument, set in loadTypes.
        // Choosing one switches the format and re-runs updatePaths so the name follows the new
        // format before the views are refreshed.
        typeAdapter = new BubbleSelectionAdapter(true) {
            @Override
            public boolean onSelectItem(View v, SimpleMenuItem item_, int position) {
                if (item_ != null) {
                    Object obj_ = item_.getArgument("state");
                    if (obj_ != null && obj_ instanceof ArchiveState) {
                        state = (ArchiveState) obj_;
                        updatePaths();
                        update();

                    }
                }
                return super.onSelectItem(v, item_, position);
            }
        };

        // The adapter must be attached before loadTypes, which does nothing with the list when
        // typeAdapter is null.
        typeList.setAdapter(typeAdapter);
        loadTypes(true);

        canOverrideCheckBox = findViewById(R.id.compress_files_dialog_override_files);
        canOverrideCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                canOverride = isChecked;
            }
        });

        try{
            ColorManager.apply(pathView.getBackground());
            ColorManager.apply(pathChooserButton);
            // CompoundButton.getButtonDrawable exists only from API 23, hence the version check.
            if(Build.VERSION.SDK_INT >= 23) ColorManager.apply(canOverrideCheckBox.getButtonDrawable());
        }catch (Exception e) {

        }

        updatePaths();
        update(true);

    }

    @Override
    public void onReady() {
        try {
            // Focusing, showing the keyboard and selecting the base name are posted to the main
            // looper with a 200 ms delay rather than run immediately.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (nameEditTextView != null) {
                        showKeyboard();
                        selectNameOnly(nameEditTextView);
                    }
                }
            }, 200);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one chip per ArchiveState value and tags it with its state. The first chip that
     * matches the current state is selected. A failure while building keeps the chips made so far.
     */
    private void loadTypes(boolean animate){
        SimpleMenuItem selection = null;
        ArrayList<SimpleMenuItem> list = new ArrayList<>();
        try {
            for (ArchiveState state : ArchiveState.values()) {
                SimpleMenuItem item = state.getAsMenuItem(this.getContext());
                item.putArgument("state", state);
                list.add(item);
                if (selection == null && this.state == state) {
                    selection = item;
                }
            }
        }catch (Exception e) {

        }
        if(typeAdapter != null) {
            typeAdapter.setList(list, animate);
            if (selection != null) {
                typeAdapter.select(selection, true, true);
            }
        }
    }

    /**
     * Re-normalizes pastePath and fileName in three independently guarded steps. First, it falls
     * back to currentPath when pastePath cannot be read or written. Second, it walks up to a
     * directory. Third, it cleans up the name. A null pastePath makes the first two steps throw,
     * and the exceptions are swallowed.
     */
    private void updatePaths(){
        try{
            if(!pastePath.canRead() || !pastePath.canWrite()) pastePath = currentPath;
        }catch (Exception e) {

        }
        try{
            if(!pastePath.isDirectory()) {
                while (pastePath != null && !pastePath.isDirectory()){
                    pastePath = pastePath.getParentFile();
                }
            }
        }catch (Exception e) {

        }
        try{
            if(fileName == null) fileName = "";
            fileName = fileName.trim();
            String tempFileName = fileName;
            try{
                // Runs the trimmed name through the normalizeName of every format in turn. Each
                // non-null result replaces the name before the next format sees it.
                for(ArchiveState state_ : ArchiveState.values()){
                    if(state_ == null) continue;
                    String fileName_ = state_.normalizeName(tempFileName);
                    if(fileName_ != null) tempFileName = fileName_;
                }
            }catch (Exception e) {

            }
            if(tempFileName != null) tempFileName = tempFileName.trim();
            fileName = tempFileName;

            // Only a non-empty name gets the selected format's parseFileName. An empty name stays
            // empty, so getFullPath returns null and onAccept reports an error.
            if(this.state != null && fileName.length() > 0){
                String fileName_ = this.state.parseFileName(fileName);
                if(fileName_ != null) fileName = fileName_;
            }
        }catch (Exception e) {
        }
    }

    /**
     * Pushes pastePath, fileName and canOverride into their views. Each step is guarded on its
     * own, so one failure does not skip the rest. When selectName is true, only the base name is
     * highlighted.
     */
    private void update(boolean selectName){

        try{
            if(pathView != null) pathView.setText(pastePath.getAbsolutePath());
        }catch (Exception e) {

        }

        try{
            if(nameEditTextView != null) nameEditTextView.setText(fileName);
            if(selectName) selectNameOnly(nameEditTextView);
        }catch (Exception e) {

        }

        try{
            if(canOverrideCheckBox != null) canOverrideCheckBox.setChecked(canOverride);
        }catch (Exception e) {

        }
    }

    /**
     * Selects the text before the last dot, e.g. "Photos.zip" selects 0 to 6 ("Photos"), and
     * "a.tar.gz" selects "a.tar". Text without a dot keeps its current selection.
     */
    private void selectNameOnly(EditText editText){
        try{
            String fileName = editText.getText().toString();
            if(fileName != null && fileName.length() > 0) {
                int lastDotIndex = fileName.lastIndexOf(".");
                if (lastDotIndex >= 0) {
                    select(editText, 0, lastDotIndex);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clamps the bounds before selecting: an out-of-range start or end becomes 0, and a start past
     * the end is pulled down to the end. For example, start 3 and end 20 on 10 characters gives
     * end 0, then start 0.
     */
    private void select(EditText editText, int start, int end){
        String text = editText.getText().toString();
        if((text != null && start < 0) || start > text.length()) start = 0;
        if((text != null && end < 0) || end > text.length()) end = 0;
        if(start > end) start = end;
        if(editText != null) {
            try {
                editText.setSelection(start, end);
            } catch (Exception ex) {
            }
        }
    }

    private void showKeyboard(){
        try{
            nameEditTextView.requestFocus();
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(nameEditTextView, InputMethodManager.SHOW_FORCED);
        }catch (Exception e) {
        }
    }

    /**
     * Opens a folder-only chooser at pastePath. A chosen path replaces pastePath, built through
     * createWith when pastePath is an AdvancedFile. A chosen file is replaced by its parent. The
     * first secondary selection supplies a new name, and then the path and name are re-normalized
     * and shown.
     */
    private void openPathChooser(){
        hideKeyboard();
        FileChooserDialog choose = new FileChooserDialog(getContext(), getContext().getString(R.string.choose_file_location), false){
            @Override
            public void onSelect(File mainPath, ArrayList<File> secondaryPath) {
                try{
                    if(mainPath != null) {
                        if(pastePath != null && pastePath instanceof AdvancedFile)
                            pastePath = ((AdvancedFile)pastePath).createWith(mainPath);
                        else pastePath = mainPath;
                        if(!pastePath.isDirectory()) pastePath = pastePath.getParentFile();
                    }
                    boolean file_selection = false;
                    if(secondaryPath != null && secondaryPath.size() > 0){
                        fileName = secondaryPath.get(0).getName();
                        file_selection = true;
                    }
                    updatePaths();
                    update(file_selection);
                    selectNameOnly(nameEditTextView);
                }catch (Exception e) {

                }
            }
        };
        if(pastePath != null) choose.setPath(pastePath.getPath(), true);
        choose.setCanEnterFile(false);
        choose.setCanEnterFolder(true);
        choose.setCancelable(true);
        choose.show();
    }

    /**
     * Calls updatePaths first, so the typed name is normalized before use. The result is null when
     * pastePath or the name is missing or empty. An AdvancedFile folder builds the child through
     * createWith.
     */
    private File getFullPath(){
        File destinationFile = null;
        if(pastePath != null && fileName != null){
            updatePaths();
            if(fileName != null && fileName.length() > 0) {
                if(pastePath instanceof AdvancedFile)
                    destinationFile = ((AdvancedFile)pastePath).createWith(pastePath, fileName);
                else destinationFile = new File(pastePath, fileName);
            }
        }
        return destinationFile;
    }

    @Override
    public void onAccept() {
        if(pastePath == null || state == null) return;
        File destinationFile;
        if((destinationFile = getFullPath()) == null){
            try {
                Toast.makeText(getContext(), getContext().getString(R.string.prompt_error), Toast.LENGTH_SHORT).show();
            }catch (Exception e) {

            }
            return;
        } else if(!canOverride && destinationFile != null && destinationFile.exists() && !destinationFile.isDirectory()){
            try{
                Toast.makeText(getContext(), getContext().getString(R.string.file_exists), Toast.LENGTH_SHORT).show();
            }catch (Exception e) {

            }
            return;
        }
        compress();
    }

    /**
     * Hides the dialog, then recomputes the destination, so an empty result only shows an error
     * toast. getWrapper is the fallback context. The override flag reaches only Iterator2FileTask
     * tasks, and the file list and task are passed to RequestActionHelper.copyToOutput.
     */
    private void compress() {
        if(state == null) return;
        try{
            hide();
        }catch (Exception e) {

        }
        try{
            String compressFile = null;
            File compressFile_ = getFullPath();
            try{
                if(compressFile_ != null) compressFile = compressFile_.getAbsolutePath().trim();
            }catch (Exception e) {

            }
            if(compressFile == null || compressFile.length() <= 0){
                Toast.makeText(getContext(), getContext().getString(R.string.prompt_error), Toast.LENGTH_SHORT).show();
                return;
            }
            Context wrapper = getContext();
            if(wrapper == null) wrapper = getWrapper();
            if(wrapper == null) return;

            if(compressFiles != null){
                Iterator2OutputTask task = state.buildTask(wrapper, compressFile_);
                if(task == null) return;
                if(task instanceof Iterator2FileTask) ((Iterator2FileTask) task).setOverride(canOverride);
                RequestActionHelper.copyToOutput(wrapper, compressFiles, task, true);
            }
        }catch (Exception e) {

        }
    }
}
