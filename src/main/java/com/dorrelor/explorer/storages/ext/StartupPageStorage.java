/*
 * Keeps the startup page list in a JSON file in the app's prefs storage, read and written as a
 * JSON array through the SingleReaderStorage base. get creates the single instance on first use;
 * if locating the file throws, the error is only printed, and if it throws or returns null, get
 * returns null and a later call tries again. read and write mirror each other: each Page reads and
 * writes its own JSON, and null list entries become JSON null and back again, so positions survive
 * a round trip.
 */
package com.dorrelor.explorer.storages.ext;

import android.content.Context;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.dorrelor.explorer.init.Page;
import com.dorrelor.explorer.tools.StorageTools;
import com.dorrelor.utility.storages.SingleReaderStorage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StartupPageStorage extends SingleReaderStorage<List<Page>> {

    private static StartupPageStorage storage;

    public static synchronized final boolean hasStorage() {return storage != null;}
    public static synchronized final StartupPageStorage get(Context context) {
        if (storage == null && context != null) {
            try {
                File file = StorageTools.getFile(context,"prefs",true,"startup_pages");
                if (file != null)
                    storage = new StartupPageStorage(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return storage;
    }

    private StartupPageStorage(File file) {
        super(file);
    }

    private StartupPageStorage(File file, File tempFile) {
        super(file, tempFile);
        willChangeOnSet(true);
    }

    @Override
    protected List<Page> read(JsonReader reader) throws IOException {
        // An empty JSON array yields an empty list.
        List<Page> pages = new ArrayList<>(10);

        reader.beginArray();
        while (reader.hasNext()) {
            if (reader.peek() != JsonToken.NULL) {
                Page page = new Page();
                page.read(reader);
                pages.add(page);
            } else {
                reader.nextNull();
                pages.add(null);
            }
        }
        reader.endArray();
        return pages;
    }

    @Override
    protected void write(JsonWriter writer, List<Page> object) throws IOException {
        writer.beginArray();
        // A null list is written as an empty array, so it reads back as an empty list rather than
        // null.
        if (object != null) {
            for (Page page : object) {
                if (page == null) {
                    writer.nullValue();
                } else {
                    page.write(writer);
                }
            }
        }
        writer.endArray();
    }
}
