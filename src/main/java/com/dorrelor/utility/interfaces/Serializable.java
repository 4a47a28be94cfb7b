/*
 * Lets Gson store objects of any class implementing this interface as a class name plus a string
 * the object produces itself, and restore them as the same concrete class. On write the adapter
 * records getClass().getName() and write(); on read it loads that class, builds it through its
 * no-argument constructor and passes the stored string to read(String). The factory supplies this
 * adapter for every type assignable to Serializable, so a field declared as the interface still
 * comes back as its concrete class. Implementers override both write and read, since the defaults
 * store null and ignore input.
 */
package com.dorrelor.utility.interfaces;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Constructor;

public interface Serializable {

    default String write() {
        return null;
    }

    default void read(String data) {

    }

    /**
     * An unknown or null class name, a class not implementing the interface or a missing
     * no-argument constructor makes read return null instead of throwing.
     */
    final class SerializableAdapter extends TypeAdapter<Serializable> {

        @Override
        public Serializable read(JsonReader reader) throws IOException {
            if (reader == null)
                return null;

            if (reader.peek().equals(JsonToken.NULL)) {
                reader.nextNull();
                return null;
            }

            Serializable t = null;

            String name = null;
            String data = null;

            reader.beginObject();

            String fieldname = null;
            while (reader.hasNext()) {
                // A name token sets fieldname; the value after it is then consumed by the branch
                // matching "name" or "data".
                if (reader.peek().equals(JsonToken.NAME))
                    fieldname = reader.nextName();

                if ("name".equals(fieldname)) {
                    if (reader.peek().equals(JsonToken.NULL))
                        reader.nextNull();
                    else
                        name = reader.nextString();
                }

                if ("data".equals(fieldname)) {
                    if (reader.peek().equals(JsonToken.NULL))
                        reader.nextNull();
                    else
                        data = reader.nextString();
                }
            }
            reader.endObject();

            try {
                // A null name, as written when write() threw, makes Class.forName throw, and the
                // catch below returns null.
                Class<?> clazz = Class.forName(name);
                if(clazz == null) return null;
                // only instantiate classes that implement this interface
                if(!Serializable.class.isAssignableFrom(clazz)) return null;

                try {
                    Constructor<?> c = clazz.getDeclaredConstructor();
                    Object[] args = new Object[0];
                    if(c != null) {
                        // Allows classes whose no-argument constructor is private.
                        c.setAccessible(true);
                        t = (Serializable) c.newInstance(args);
                    }
                } catch(Throwable th) { t = null; }

                // read runs only on a successfully built instance; data may still be null here.
                if (t != null)
                    t.read(data);
            } catch(Exception e) { e.printStackTrace(); return null; } catch(Throwable th) { th.printStackTrace(); try { System.gc(); } catch(Throwable th0) { } return null; }

            return t;
        }

        @Override
        public void write(JsonWriter writer, Serializable value) throws IOException {
            if (writer == null)
                return;
            if (value == null) {
                writer.nullValue();
                return;
            }

            String name = null;
            String data = null;

            try {
                String className = value.getClass().getName();
                data = value.write();
                name = className;
            } catch(Exception e) { e.printStackTrace(); } catch(Throwable th) { th.printStackTrace(); try { System.gc(); } catch(Throwable th0) { } }

            // For a non-null value both keys are written, as JSON null when missing, matching what
            // the reader expects.
            writer.beginObject();

            writer.name("name");
            if (name != null)
                writer.value(name);
            else
                writer.nullValue();

            writer.name("data");
            if (data != null)
                writer.value(data);
            else
                writer.nullValue();

            writer.endObject();
        }

    }

    final class SerializableAdapterFactory implements TypeAdapterFactory {

        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null lets Gson fall back to its other factories for unrelated types.
            if (!Serializable.class.isAssignableFrom(type.getRawType()))
                return null;

            return (TypeAdapter<T>) new SerializableAdapter();
        }

    }

}
