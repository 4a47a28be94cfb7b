/*
 * Adapts the byte-stream storage to Gson's streaming JSON API. Loading wraps the input in a
 * JsonReader and saving wraps the output in a JsonWriter indented by four spaces. Each then hands
 * the reader or writer to the abstract JSON methods that subclasses implement.
 */
package com.dorrelor.utility.storages;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public abstract class SingleReaderStorage<V> extends SingleStorage<V> {
    private static final String INDENT = "    ";

    public SingleReaderStorage(File file) {
        super(file);
    }

    public SingleReaderStorage(File file, File backupFile) {
        super(file, backupFile);
    }

    @Override
    protected V read(InputStream inputStream) throws Exception {
        JsonReader jsonReader = null;
        try {
            jsonReader = new JsonReader(new InputStreamReader(inputStream));

            return read(jsonReader);
        } finally {
            // Closing the JsonReader also closes the reader it wraps and the stream beneath it,
            // and this happens even when parsing throws.
            closeWithoutFail(jsonReader);
        }
    }

    @Override
    protected void write(OutputStream outputStream, V value) throws Exception {
        JsonWriter jsonWriter = null;
        try {
            jsonWriter = new JsonWriter(new OutputStreamWriter(outputStream));

            jsonWriter.setIndent(INDENT);

            write(jsonWriter, value);

            // The flush pushes characters still held by the OutputStreamWriter into the buffered
            // file stream before the writer is closed.
            jsonWriter.flush();
        } finally {
            closeWithoutFail(jsonWriter);
        }
    }

    protected abstract V read(JsonReader jsonReader) throws Exception;
    protected abstract void write(JsonWriter jsonWriter, V value) throws Exception;
}
