/*
 * Serializes a list of fields to and from a flat JSON object using Gson's streaming reader and
 * writer. Each field supplies its own id, which becomes the JSON name, and reads or writes its own
 * value. write emits every field in index order, while read matches each incoming name to the
 * first field with that id and skips names that no field claims. isValid is true only when every
 * field is filled. Helper offers the same name-by-name parsing to callers that handle entries
 * themselves through an EntryReader.
 */
package com.dorrelor.utility.interfaces;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.dorrelor.utility.helper.SessionHelper;

import java.io.Reader;
import java.io.Writer;

public interface FieldFactory<T, V> extends Creator.Factory {

    /**
     * A field with a null id aborts read or write with a RuntimeException.
     */
    static void throwIfNoId(String id){ if(id == null){ throw new RuntimeException("No id"); } }

    /**
     * A field's read and write handle only the value that follows its name; the caller consumes or
     * writes the name itself.
     */
    interface Field<T, V>{

        void bindField(V v, T t, int id);

        T createField(V v, int id);

        default int getType(){ return 0; }

        String getId();

        void read(JsonReader reader) throws Exception;

        void write(JsonWriter writer) throws Exception;

        boolean isFilled();

    }

    Field<T, V> getFieldAt(int index);

    int getFieldCount();

    @Override
    default boolean isValid() {
        boolean res = true;

        // Synchronizes on the factory itself, the same monitor that read and write hold while
        // iterating the fields.
        synchronized (this) {
            for (int i=0, amount=getFieldCount(); res && i < amount; ++i) {
                res = getFieldAt(i).isFilled();
            }
        }

        return res;
    }

    @Override
    default void read(Reader src) throws Exception {
        JsonReader jsonReader = null;

        try {
            jsonReader = new JsonReader(src);
            // beginObject throws if the input is not a JSON object, so only object documents can
            // be read.
            jsonReader.beginObject();

            synchronized (this) {
                while (jsonReader.hasNext()) {
                    if (jsonReader.peek() == JsonToken.NAME) {
                        String name = jsonReader.nextName();

                        if (name != null) {
                            boolean isChecked = false;

                            // Each incoming name scans the fields in index order. Example: 5
                            // fields and 8 names cost at most 40 id comparisons.
                            for (int i=0, amount=getFieldCount(); !isChecked && i < amount; ++i) {
                                Field<T, V> field = getFieldAt(i);    //get next field

                                String fieldID = field.getId();                    //get id
                                // Fields scanned before the match must also have ids, otherwise
                                // the whole read fails.
                                throwIfNoId(fieldID);
                                if (name.equals(fieldID)) {                        //same field ?
                                    field.read(jsonReader);                        //read
                                    isChecked = true;
                                }
                            }

                            if (!isChecked) {
                                // Values with no matching field are skipped, nested objects and
                                // arrays included, so extra JSON keys are tolerated.
                                jsonReader.skipValue();
                            }
                        }else{
                            jsonReader.skipValue();
                        }
                    }
                }
            }

            jsonReader.endObject();
        }finally {
            // Closes the source passed in as well, so callers cannot reuse src after read.
            SessionHelper.closeWithoutFail(jsonReader);
            SessionHelper.closeWithoutFail(src);
        }
    }

    @Override
    default void write(Writer dst) throws Exception {
        JsonWriter jsonWriter = null;
        try {
            jsonWriter = new JsonWriter(dst);
            jsonWriter.beginObject();

            synchronized (this) {
                // Every field is written, filled or not; the field decides what value to emit.
                for (int i=0, amount=getFieldCount(); i < amount; ++i) {
                    Field<T, V> field = getFieldAt(i); //get next field

                    String fieldID = field.getId();        //get id
                    throwIfNoId(fieldID);

                    jsonWriter.name(fieldID);              //write id
                    field.write(jsonWriter);               //write data
                }
            }

            jsonWriter.endObject();
            // Flushes before the finally block closes both the writer and dst.
            jsonWriter.flush();
        } finally{
            SessionHelper.closeWithoutFail(jsonWriter);
            // Factory.write can still read its StringWriter after this close, because closing a
            // StringWriter has no effect on its content.
            SessionHelper.closeWithoutFail(dst);
        }
    }

    final class Helper{

        private Helper(){}

        /**
         * A null source does nothing; a null entryReader throws.
         */
        public static final void read(Reader src, boolean autoSkipNullValues, EntryReader entryReader) throws Exception{
            if(src == null){ return; }
            if(entryReader == null){ throw new NullPointerException("No entry reader attached"); }

            JsonReader jsonReader = null;

            try {
                jsonReader = new JsonReader(src);
                jsonReader.beginObject();

                while (jsonReader.hasNext()) {
                    if (jsonReader.peek() == JsonToken.NAME) {
                        String name = jsonReader.nextName();        //get name

                        if (name != null) {
                            // With autoSkipNullValues, a JSON null is consumed here and the entry
                            // reader never sees that name. Example: {"a":null,"b":1} calls
                            // entryReader only for "b".
                            if(!autoSkipNullValues || jsonReader.peek() != JsonToken.NULL) {
                                // The entry reader must consume exactly the value for this name,
                                // or the stream is out of step for the next name.
                                entryReader.read(name, jsonReader); //read entry
                            }else {
                                jsonReader.nextNull(); //skip entry
                            }
                        }else{
                            jsonReader.skipValue();
                        }
                    }
                }

                jsonReader.endObject();
            }finally {
                SessionHelper.closeWithoutFail(jsonReader);
                SessionHelper.closeWithoutFail(src);
            }
        }

        public interface EntryReader{
            void read(String name, JsonReader jsonReader) throws Exception;
        }

    }

}
