/*
 * Lets Gson turn a Bundle into a flat JSON object and back, and offers an adapter only when the
 * requested type is exactly Bundle. Writing emits each key with its boolean, string or null value
 * and throws IllegalArgumentException on any other value type. Reading accepts the same three
 * token kinds and throws JsonSyntaxException on numbers, arrays or nested objects.
 */
package com.dorrelor.utility.factory;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Writes a Bundle as a JSON object of its keys. Values may be booleans, strings or null, which
 * are all the values the app keeps in bundles; others are refused.
 */
public class BundleTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // The exact class comparison means a subclass of Bundle gets no adapter here; returning
        // null lets Gson ask its other factories.
        if (type.getRawType() != Bundle.class) return null;
        // nullSafe handles a null Bundle itself as JSON null, so write and read below only ever
        // see a real Bundle or a JSON object.
        return (TypeAdapter<T>) new BundleAdapter().nullSafe();
    }

    private static final class BundleAdapter extends TypeAdapter<Bundle> {

        @Override
        public void write(JsonWriter out, Bundle bundle) throws IOException {
            out.beginObject();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                out.name(key);
                if (value == null) out.nullValue();
                else if (value instanceof Boolean) out.value((Boolean) value);
                else if (value instanceof String) out.value((String) value);
                else throw new IllegalArgumentException("Unsupported value of " + key + ": " + value.getClass().getName());
            }
            out.endObject();
        }

        @Override
        public Bundle read(JsonReader in) throws IOException {
            Bundle bundle = new Bundle();
            in.beginObject();
            while (in.hasNext()) {
                String key = in.nextName();
                JsonToken token = in.peek();
                if (token == JsonToken.BOOLEAN) bundle.putBoolean(key, in.nextBoolean());
                else if (token == JsonToken.STRING) bundle.putString(key, in.nextString());
                else if (token == JsonToken.NULL) {
                    in.nextNull();
                    // A JSON null comes back as a null string entry, so the key survives a round
                    // trip but no value type is kept.
                    bundle.putString(key, null);
                } else throw new JsonSyntaxException("Unsupported value of " + key + ": " + token);
            }
            in.endObject();
            return bundle;
        }
    }
}
