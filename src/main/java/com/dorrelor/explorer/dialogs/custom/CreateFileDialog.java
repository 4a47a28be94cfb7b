/*
 * Creates a new empty file or folder inside the directory passed to the constructor, after the
 * user picks one of two icons and types a name. Tapping an icon sets state and animates the
 * constraint layout into the matching set, and tapping the background goes back to the empty
 * state. Accepting, either through the dialog's positive action or the keyboard's Done key, runs
 * onAccept. onAccept calls createFile or createFolder on a new thread. Each of those posts its
 * toast, and on success the onCreate hook, back through handler to the main looper.
 */
package com.dorrelor.explorer.dialogs.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.dialogs.CustomMaterialDialog;
import com.dorrelor.explorer.helper.ColorListHelper;
import com.dorrelor.explorer.manager.ColorManager;
import com.dorrelor.explorer.tools.DocFileFetcher;
import com.dorrelor.utility.builder.ColorBuilder;
import com.dorrelor.utility.files.AdvancedFile;
import com.dorrelor.utility.helper.AnimationHelper;

import java.io.File;
import java.io.FileOutputStream;

public abstract class CreateFileDialog extends CustomMaterialDialog {

    /**
     * With STATE_EMPTY no choice has been made, and onAccept then matches no case and creates
     * nothing.
     */
    public static final int STATE_EMPTY = 0, STATE_FILE = 1, STATE_FOLDER = 2;

    /**
     * This is the directory that receives the new entry. When it is null the constructor marks the
     * dialog as not showable.
     */
    private File path;
    /**
     * The UI click listeners write this value and the worker thread started by onAccept reads it,
     * so it holds whatever was chosen when accept fired.
     */
    private int state;

    /**
     * Work runs off the main thread, so toasts and onCreate are posted here to reach the thread
     * that owns this handler.
     */
    private Handler handler;

    private ConstraintLayout layout;
    /**
     * defaultSet is cloned from the inflated layout. fileSet and folderSet are cloned from
     * alternate layout resources. switchTo swaps between them.
     */
    private ConstraintSet defaultSet;
    private ConstraintSet folderSet;
    private ConstraintSet fileSet;

    private TextInputLayout nameLayout;
    private TextInputEditText nameView;
    private ImageView fileView;
    private ImageView folderView;

    /**
     * These tint lists are filled by setupColors. If building them throws, they stay null and are
     * still handed to ColorListHelper.apply.
     */
    private ColorStateList iconTintList;
    private ColorStateList borderTintList;
    private ColorStateList descriptionTextTintList;
    private ColorStateList floatingDescriptionTextTintList;

    public CreateFileDialog(Context context, File path){
        super(context, R.layout.create_file_dialog);

        try{
            // This binds the handler to the main looper. The fallback uses the no-argument
            // constructor, which binds to the calling thread's looper.
            handler= new Handler(Looper.getMainLooper());
        }catch (Exception e) {
            handler= new Handler();
        }

        this.path=path;
        state=STATE_EMPTY;

        setTitle(getContext().getString(R.string.action_running_add_file));

        this.negativeText=getContext().getString(R.string.cancel_dialog);
        this.positiveText=getContext().getString(R.string.action_create);

        setShowable(this.path!=null);
    }

    /**
     * Builds the tint lists from the current theme and accent colour. Each lookup is guarded so
     * that a failure falls back to a null theme or colour 0 instead of aborting create.
     */
    private void setupColors(){
        Resources.Theme theme;
        int color;

        try {
            theme= getContext()!=null ? getContext().getTheme() : null;
        }catch (Throwable e){
            theme= null;
        }
        try {
            color=ColorManager.init(getContext()).getCurrentColor();
        }catch (Throwable e){
            color= 0;
            e.printStackTrace();
        }

        try {
            ColorBuilder cb= ColorBuilder.withTheme(theme);

            iconTintList= ColorListHelper.getIconList(cb, color);
            borderTintList=ColorListHelper.getBorderList(cb, color);
            descriptionTextTintList= ColorListHelper.getDescriptionTextList(cb);
            floatingDescriptionTextTintList= ColorListHelper.getFloatingDescriptionTextTintList(cb, color);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void create(View dialogView){
        setToolbarById(R.id.dialog_toolbar_bar);

        // This must run before ColorListHelper.apply further down, which reads the tint lists it
        // fills.
        setupColors();

        layout=(ConstraintLayout) findViewById(R.id.create_file_dialog_layout);

        defaultSet= new ConstraintSet();
        // The clone is taken before fileSet or folderSet is applied, so defaultSet holds the
        // untouched layout that a background tap returns to.
        defaultSet.clone(layout);

        fileSet= new ConstraintSet();
        fileSet.clone(getContext(), R.layout.create_file_dialog_file);

        // If a choice was already made before create runs, the layout starts in that arrangement
        // instead of the default one.
        if(state==STATE_FILE)fileSet.applyTo(layout);

        folderSet= new ConstraintSet();
        folderSet.clone(getContext(), R.layout.create_file_dialog_folder);

        if(state==STATE_FOLDER)folderSet.applyTo(layout);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                state=STATE_EMPTY;

                switchTo(defaultSet);

                hideKeyboard();
            }
        });

        nameLayout=(TextInputLayout) findViewById(R.id.create_file_dialog_name_layout);
        nameView=(TextInputEditText) findViewById(R.id.create_file_dialog_name);

        fileView=(ImageView) findViewById(R.id.create_file_dialog_file);
        folderView=(ImageView) findViewById(R.id.create_file_dialog_folder);

        ColorListHelper.apply(nameLayout,iconTintList,borderTintList, descriptionTextTintList, floatingDescriptionTextTintList);
        ColorManager.apply(fileView);
        ColorManager.apply(folderView);

        nameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView,  int i, KeyEvent keyEvent) {
                // Done hides the keyboard, dismisses the dialog and calls onAccept directly.
                // Returning false lets the editor's default Done handling run as well.
                if(i==EditorInfo.IME_ACTION_DONE){
                    hideKeyboardForName();

                    hide();
                    onAccept();
                }
                return false;
            }
        });

        fileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                state=STATE_FILE;
                switchTo(fileSet);
                nameView.setHint(getContext().getString(R.string.name_file));
                showKeyboardForName();
            }
        });
        folderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                state=STATE_FOLDER;
                switchTo(folderSet);
                nameView.setHint(getContext().getString(R.string.name_folder));
                showKeyboardForName();
            }
        });
    }

    /**
     * Focus and keyboard failures are swallowed because they only affect presentation.
     */
    private void hideKeyboardForName(){
        try {
            nameView.clearFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(nameView.getWindowToken(), 0);
        }catch (Exception ignored){
        }
    }
    private void showKeyboardForName(){
        try {
            nameView.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED opens the keyboard right after the icon tap, without waiting for the
            // user to touch the field.
            imm.showSoftInput(nameView,InputMethodManager.SHOW_FORCED);
        }catch (Exception ignored){
        }
    }

    /**
     * The create methods touch the file system, so they run on a new thread. If starting the
     * thread throws, the runnable runs inline on the caller's thread instead. Exceptions inside
     * are swallowed, and the user only hears about the outcome through the toasts the create
     * methods post.
     */
    @Override
    public void onAccept(){
        Runnable r= new Runnable() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void run() {
                try {
                    switch (state) {
                        case STATE_FILE:
                            createFile();
                            break;
                        case STATE_FOLDER:
                            createFolder();
                            break;
                    }
                }catch (Exception ignored){}
            }
        };

        try{
            new Thread(r).start();
        }catch (Exception e){
            r.run();
        }
    }

    /**
     * This is an empty hook that is called with the created entry, through handler, only when the
     * entry exists after creation.
     */
    public void onCreate(File createdObject) {
    }

    public int getState(){
        return this.state;
    }

    /**
     * Applies the set and then animates the layout change over 300 ms. A null set or any exception
     * leaves the layout as it is.
     */
    private void switchTo(ConstraintSet set){
        if(set==null)return;

        try{
            set.applyTo(layout);
            AnimationHelper.animate(layout,300L);
        }catch (Exception ignored){}
    }

    private void createFile(){
        try {
            // Missing parent directories are created first so that the child can be made inside
            // them.
            if (!path.exists()) path.mkdirs();

            String name = nameView.getText().toString();
            // Names that are empty or only whitespace are ignored without any message. For
            // example, "  " trims to length 0 and nothing happens.
            if (name != null && name.trim().length() > 0) {
                File file= null;
                // An AdvancedFile directory may build its own child object. If it returns null, a
                // plain File child is used.
                if(path instanceof AdvancedFile)file= ((AdvancedFile)path).createWith(path, name);
                if(file==null)file=new File(path, name);

                if (!file.exists()) {
                    try {
                        // In a writable directory createNewFile is tried first. If it returns
                        // false, opening and closing a FileOutputStream creates the file.
                        if (path.canWrite()) {
                            if(!file.createNewFile()) new FileOutputStream(file).close();
                        }
                        else{
                            // For a directory that is not writable, the entry is created through a
                            // DocumentFile with a MIME type guessed from the name. The document is
                            // then renamed to exactly the typed name.
                            DocumentFile df= DocFileFetcher.getSafe(getContext(), path, true).createFile(getMimeOf(file.toURI().toString()), file.getName());
                            df.renameTo(file.getName());
                            // If the document does not report that it exists but is writable,
                            // opening and closing an output stream on its URI writes it.
                            if(!df.exists() && df.canWrite()){
                                getContext().getContentResolver().openOutputStream(df.getUri()).close();
                            }
                        }
                    }
                    catch (Exception ignored){
                    }

                    Runnable callback = null;
                    // Success is judged only by file.exists() after the attempt. Any failure
                    // swallowed above therefore shows prompt_error instead of created_file.
                    if (file.exists()) {
                        final File createdFile= file;
                        callback = new Runnable() {
                            @Override
                            public void run() {
                                try{onCreate(createdFile);}catch (Exception e){}
                                try{Toast.makeText(getContext(), getContext().getString(R.string.created_file), Toast.LENGTH_SHORT).show();}catch (Exception e){}
                            }
                        };
                    } else {
                        callback = new Runnable() {
                            @Override
                            public void run() {
                                try{Toast.makeText(getContext(), getContext().getString(R.string.prompt_error), Toast.LENGTH_SHORT).show();}catch (Exception e){}
                            }
                        };
                    }
                    // Without a handler the callback runs on this worker thread.
                    if (handler != null) handler.post(callback);
                    else callback.run();
                } else {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            try{Toast.makeText(getContext(), getContext().getString(R.string.file_exists), Toast.LENGTH_SHORT).show();}catch (Exception e){}

                        }
                    };
                    try {
                        if (handler != null) handler.post(r);
                        else r.run();
                    }catch (Exception e){}
                }
            }
        }catch (Exception e){

        }
    }
    /**
     * This follows the same flow as createFile but makes a directory. For a directory that is not
     * writable it only calls DocFileFetcher.getSafe on the target with the create flag. The result
     * is unused, and success is again judged by exists().
     */
    private void createFolder(){
        try{
        if (!path.exists()) path.mkdirs();

        String name = nameView.getText().toString();
        if (name != null && name.trim().length() > 0) {
            File file= null;
            if(path instanceof AdvancedFile)file= ((AdvancedFile)path).createWith(path, name);
            if(file==null)file=new File(path, name);

            if (!file.exists()) {
                try {
                    if (path.canWrite()) {
                        if(!file.exists()) file.mkdirs();
                    }
                    else {
                        DocFileFetcher.getSafe(getContext(), file, true);
                    }
                }
                catch (Exception ignored){
                }

                Runnable callback = null;
                if (file.exists()) {
                    final File createdFile= file;
                    callback = new Runnable() {
                        @Override
                        public void run() {
                            try{onCreate(createdFile);}catch (Exception e){}
                            try{Toast.makeText(getContext(), getContext().getString(R.string.created_folder), Toast.LENGTH_SHORT).show();}catch (Exception e){}
                        }
                    };
                } else {
                    callback = new Runnable() {
                        @Override
                        public void run() {
                            try{Toast.makeText(getContext(), getContext().getString(R.string.prompt_error), Toast.LENGTH_SHORT).show();}catch (Exception e){}
                        }
                    };
                }
                if (handler != null) handler.post(callback);
                else callback.run();
            } else {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        try{Toast.makeText(getContext(), getContext().getString(R.string.folder_exists), Toast.LENGTH_SHORT).show();}catch (Exception e){}
                    }
                };
                try {
                    if (handler != null) handler.post(r);
                    else r.run();
                }catch (Exception ignored){}
            }
        }
        }catch (Exception e){

        }
    }

    /**
     * Derives the extension from the URL and maps it through the platform MimeTypeMap. For
     * example, a URI ending in "notes.txt" gives "txt", which maps to "text/plain". The result is
     * null when no type is known.
     */
    private String getMimeOf(String url){
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        return type;
    }
}
