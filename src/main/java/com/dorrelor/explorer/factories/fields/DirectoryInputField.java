/*
 * A form field that holds one directory as a File, shows it in a text view and lets the user
 * change it through a folder chooser dialog. The adapter calls createField to inflate the layout
 * and then bindField to wire the listeners and display the path. The path lives in the field
 * object rather than in its views, so it survives re-inflation. write and read store it in JSON as
 * a string or as null.
 */
package com.dorrelor.explorer.factories.fields;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.dorrelor.explorer.R;
import com.dorrelor.explorer.dialogs.custom.FileChooserDialog;
import com.dorrelor.explorer.factories.ViewFactory;
import com.dorrelor.explorer.factories.ViewFieldDefaults;
import com.dorrelor.explorer.manager.ColorManager;

import java.io.File;
import java.util.ArrayList;

public class DirectoryInputField
        implements ViewFactory.ViewField
{
    public final static String FIELD_ID = "field_directory";

    /**
     * Null until a folder is chosen or read from JSON, and isFilled reports exactly this.
     */
    private File path;
    private TextView pathView;
    private ImageButton pathChooserButton;

    public DirectoryInputField()
    {
        super();
    }

    @Override
    public boolean isFilled()
    {
        return path != null;
    }

    @Override
    public View createField(Context context, int type) {
        return ViewFieldDefaults.inflateLayout(context, R.layout.field_directory_input);
    }

    @Override
    public void bindField(Context context, View field, int type)
    {
        if(field == null) return;

        // One listener serves the whole row, the path text and the picker button, so tapping any
        // of them opens the chooser.
        View.OnClickListener clickListener = v -> {
            if (context == null) return;
            openPathChooser(context);
        };
        try { field.setOnClickListener(clickListener); } catch (Exception ignored) {}

        // These references are replaced on each bind, so update and the dialog callback write to
        // the most recently bound views.
        pathView = field.findViewById(R.id.field_directory_input_path);
        pathView.setOnClickListener(clickListener);

        pathChooserButton = field.findViewById(R.id.field_directory_input_pick_path);
        pathChooserButton.setOnClickListener(clickListener);

        try
        {
            ColorManager.apply(pathView.getBackground());
            ColorManager.apply(pathChooserButton);
        } catch(Exception ignored){}

        // Shows the stored path at once, for example one that read restored before any view
        // existed.
        update();
    }

    @Override
    public void write(JsonWriter jsonWriter)
            throws Exception
    {
        if (path != null)
            jsonWriter.value(path.getPath());
        else jsonWriter.nullValue();
    }

    @Override
    public void read(JsonReader jsonReader)
            throws Exception
    {
        // A JSON null is consumed so the reader stays in position, and the current path is kept.
        if(jsonReader.peek() == JsonToken.NULL)
        {
            jsonReader.nextNull();
            return;
        }

        String loaded = jsonReader.nextString();
        if(loaded != null)
            path = new File(loaded);
    }

    private void update()
    {
        try
        {
            if(pathView != null)
                if (path != null)
                {
                    String s = path.getAbsolutePath();
                    if (s != null && s.length() > 0)
                        pathView.setText(s);
                    else pathView.setText(R.string.hint_select_path);
                } else pathView.setText(R.string.hint_select_path);
        }
        catch(Exception ignored){}
    }

    private void openPathChooser(Context context) {
        if(context == null) return;

        // The anonymous dialog subclass writes the chosen File back into this field and refreshes
        // the text.
        FileChooserDialog dialog = new FileChooserDialog(context, context.getString(R.string.choose_path), false)
        {
            @Override
            public void onSelect(File selection, ArrayList<File> selections)
            {
                try
                {
                    DirectoryInputField.this.path = selection;
                    DirectoryInputField.this.update();
                } catch(Exception ignored){}
            }
        };
        File path = this.path;
        // With a stored path the dialog starts there; otherwise it opens at its own default
        // location.
        if(path != null)
            dialog.setPath(path.getPath(), true);
        dialog.setCanEnterFile(false);
        dialog.setCanEnterFolder(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    @Override
    public String getId()
    {
        return FIELD_ID;
    }
}
