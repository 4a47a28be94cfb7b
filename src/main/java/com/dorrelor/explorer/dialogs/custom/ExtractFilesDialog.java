/*
 * Asks where an archive should be unpacked and then hands its top-level entries to the copy
 * helper. There are three radio modes: a new folder named after the archive in its parent, the
 * parent itself, or a folder picked with FileChooserDialog. The constructor derives rootFolder,
 * customFolder and folderName from the archive, and create wires the views and calls update.
 * update hides modes that cannot be used and moves the check to the next usable one. On accept,
 * getFullPath resolves the target, which is wrapped in GlobalFile and created if missing before
 * copy runs.
 */
package com.dorrelor.explorer.dialogs.custom;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrelor.explorer.R;
import com.dorrelor.explorer.container.fileitems.ArchiveFileItem;
import com.dorrelor.explorer.container.files.GlobalFile;
import com.dorrelor.explorer.dialogs.CustomMaterialDialog;
import com.dorrelor.explorer.helper.RequestActionHelper;
import com.dorrelor.explorer.holder.ArchiveHolder;
import com.dorrelor.explorer.manager.ColorManager;
import com.dorrelor.explorer.tools.ArchiveFile;
import com.dorrelor.utility.tools.TextTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExtractFilesDialog extends CustomMaterialDialog {

    @SuppressWarnings("FieldCanBeLocal")
    private RadioGroup modeGroup;
    private RadioButton mode1;
    private RadioButton mode2;
    private RadioButton mode3;
    private ViewGroup pathLayout;
    private TextView pathView;
    private ImageButton pathChooserButton;

    private ArchiveFile archiveFile;
    private File rootFile;
    /**
     * rootFolder is the archive's parent. customFolder starts equal to it and is replaced by the
     * folder picker.
     */
    private File rootFolder;

    private File customFolder;
    /**
     * This is the archive name without its extension, used both as the mode-1 subfolder name and
     * in the mode labels.
     */
    private String folderName;

    public ExtractFilesDialog(Context context, ArchiveFile file) {
        super(context, R.layout.extract_files_dialog);

        this.archiveFile=file;
        if(this.archiveFile!=null){
            try{
                rootFile=this.archiveFile.getFile();
                // Only an archive recognised by ArchiveHolder sets rootFolder and folderName.
                // Otherwise rootFile is set, the dialog is still showable, and update hides modes
                // 1 and 2.
                if(rootFile!=null && ArchiveHolder.isArchive(getContext(), rootFile)){
                    rootFolder=rootFile.getParentFile();

                    customFolder=rootFolder;
                    folderName= TextTools.getNameWithoutExtension(rootFile.getName());
                }
            }catch (Exception ignored){}

        }

        negativeText=getContext().getString(R.string.cancel_dialog);
        positiveText=getContext().getString(R.string.accept_dialog);

        setShowable(this.archiveFile!=null && rootFile!=null);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void create(View dialogView){
        setToolbarById(R.id.dialog_toolbar_bar);

        modeGroup= (RadioGroup) findViewById(R.id.extract_files_dialog_mode_group);
        mode1 = (RadioButton) findViewById(R.id.extract_files_dialog_mode1);
        mode2 = (RadioButton) findViewById(R.id.extract_files_dialog_mode2);
        mode3 = (RadioButton) findViewById(R.id.extract_files_dialog_mode3);

        try {
            String mode1_t = this.getContext().getString(R.string.extract_files_mode1);
            String mode2_t = this.getContext().getString(R.string.extract_files_mode2);
            String mode3_t = this.getContext().getString(R.string.extract_files_mode3);

            // "@n" in each label is replaced by folderName. A null folderName makes String.replace
            // throw, and the catch keeps the layout's own labels.
            mode1_t=mode1_t.replace("@n",folderName).trim();
            mode2_t=mode2_t.replace("@n",folderName).trim();
            mode3_t=mode3_t.replace("@n",folderName).trim();

            mode1.setText(mode1_t);
            mode2.setText(mode2_t);
            mode3.setText(mode3_t);
        }catch (Exception e){}

        // This listener is registered before pathLayout is looked up, hence the null check. It
        // shows the path row only while mode 3 is checked.
        mode3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                try {
                    if (pathLayout != null) pathLayout.setVisibility((b) ? View.VISIBLE : View.GONE);
                }catch (Exception ignored){}
            }
        });

        pathLayout=(ViewGroup) findViewById(R.id.extract_files_dialog_path_layout);
        pathView=(TextView) findViewById(R.id.extract_files_dialog_path);
        if(customFolder!=null){
            pathView.setText(customFolder.getAbsolutePath());
        }
        pathView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPathChooser();
            }
        });
        pathChooserButton=(ImageButton) findViewById(R.id.extract_files_dialog_pick_path);
        pathChooserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPathChooser();
            }
        });

        try {
            // RadioButton.getButtonDrawable exists only from API 23, so older devices keep the
            // default tint.
            if(Build.VERSION.SDK_INT >= 23) ColorManager.apply(mode1.getButtonDrawable());
            if(Build.VERSION.SDK_INT >= 23) ColorManager.apply(mode2.getButtonDrawable());
            if(Build.VERSION.SDK_INT >= 23) ColorManager.apply(mode3.getButtonDrawable());

            ColorManager.apply(pathView.getBackground());
            ColorManager.apply(pathChooserButton);
        }catch (Exception e){}

        update();
    }

    /**
     * pathView is first set to rootFolder and then overwritten with customFolder when that is set.
     * The chosen custom path therefore wins.
     */
    private void update(){
        try {
            if(pathView!=null) pathView.setText(rootFolder.getAbsolutePath());
        }catch (Exception ignored){}

        try{
            // Mode 1 needs a readable rootFolder and a non-empty folderName. Mode 2 needs only a
            // readable rootFolder.
            if(mode1!=null)mode1.setVisibility((rootFolder!=null && rootFolder.canRead() && folderName!=null && folderName.length()>0) ? View.VISIBLE : View.GONE);
            if(mode2!=null)mode2.setVisibility((rootFolder!=null && rootFolder.canRead()) ? View.VISIBLE : View.GONE);
            if(mode3!=null && pathLayout!=null)pathLayout.setVisibility((mode3.isChecked()) ? View.VISIBLE : View.GONE);
        }catch (Exception ignored){}

        try {
            //If mode1 blocked
            if(mode1!=null && mode2!=null) {
                // This fallback chains. A hidden mode 1 moves the check to mode 2, and if mode 2
                // is hidden too, the second block moves it on to mode 3.
                if (mode1.getVisibility() != View.VISIBLE) {
                    mode1.setChecked(false);
                    mode2.setChecked(true);
                }
            }
            //If mode2 blocked
            if(mode2!=null && mode3!=null) {
                if (mode2.getVisibility() != View.VISIBLE) {
                    mode2.setChecked(false);
                    mode3.setChecked(true);
                }
            }
        }catch (Exception ignored){}

        try {
            if(pathView!=null && customFolder!=null){
                pathView.setText(customFolder.getAbsolutePath());
            }
        } catch (Exception ignored){}
    }

    /**
     * The chooser lets the user enter folders but not files. A selection stores the folder and
     * calls update so that the path text follows it.
     */
    private void openPathChooser(){
        FileChooserDialog chooser= new FileChooserDialog(getContext(), getContext().getString(R.string.choose_file_location), false) {
            @Override
            public void onSelect(File file, ArrayList<File> currentFiles) {
                try {
                    customFolder = file;
                    update();
                } catch (Exception ignored){}
            }
        };

        if(customFolder!=null){
            chooser.setPath(customFolder.getPath(),true);
        }
        chooser.setCanEnterFile(false);
        chooser.setCanEnterFolder(true);
        chooser.setCancelable(true);
        chooser.show();
    }

    /**
     * The checks run in order and a later checked mode overwrites selected. The result is null if
     * no mode is checked or the folder that mode needs is null.
     */
    private File getFullPath(){
        File selected= null;

        if(mode1!=null && mode1.isChecked()){
            if(rootFolder!=null && folderName!=null){
                selected= new File(rootFolder, folderName);
            }
        }
        if(mode2!=null && mode2.isChecked()){
            if(rootFolder!=null){
                selected=rootFolder;
            }
        }
        if(mode3!=null && mode3.isChecked()){
            if(customFolder!=null){
                selected=customFolder;
            }
        }

        return selected;
    }

    @Override
    public void onAccept() {
        File selected= getFullPath();
        // The target is wrapped in GlobalFile before it is used. Any failure while wrapping leaves
        // selected as it was.
        try{if(!(selected instanceof GlobalFile)) selected=new GlobalFile(selected);}catch (Exception ignored){}
        if(selected!=null && archiveFile!=null) {
            // The target folder is created before copying. A failed mkdirs is ignored, and the
            // copy is still attempted.
            try{if(!selected.exists())selected.mkdirs();}catch (Exception ignored){}

            copy(archiveFile,selected);
        }
    }

    /**
     * Copies the archive's top-level entries into target. If listing the archive fails, the user
     * is told and nothing is passed on to the copy helper.
     */
    private void copy(ArchiveFile source, File target) {
        if(source==null || target==null)return;
        try {
            Context context=getContext();
            // When getContext returns null, the wrapper context is used instead.
            if(context==null)context=getWrapper();
            if(context==null)return;

            List<File> filePool= new ArrayList<>();

            try {
                ArchiveFileItem root= new ArchiveFileItem(source);
                File[] children= root.listFiles();
                if(children!=null){
                    // Only direct children are collected. A null listing leaves the pool empty,
                    // and the empty pool is still passed to the copy helper.
                    filePool.addAll(Arrays.asList(children));
                }
            }catch (Throwable e){
                e.printStackTrace();
                Toast.makeText(context, context.getString(R.string.prompt_error), Toast.LENGTH_SHORT).show();
                return;
            }

            RequestActionHelper.copy(context,filePool,target,true);
        }catch (Throwable ignored){}
    }
}
