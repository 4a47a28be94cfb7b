/*
 * Reads and writes single JSON values with Gson's streaming JsonReader and JsonWriter, falling
 * back to a default value when a token is missing or of the wrong type. Each read helper first
 * skips any pending property names, so it works whether or not the caller has already consumed the
 * name. A null token is consumed and gives the default. Any other mismatched token, including a
 * whole object or array, is skipped, which leaves the reader positioned at the next value. The
 * write helpers take boxed values and emit JSON null for a Java null.
 */
package com.dorrelor.explorer.tools;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class JsonTools {

    public static final String readString(JsonReader reader, String defValue) throws IOException {
        JsonToken token;
        // Consuming names here means that calling this method just after beginObject reads the
        // first property's value and discards its name.
        while ((token = reader.peek()) == JsonToken.NAME) {
            reader.nextName();
        }
        if (token == JsonToken.NULL) {
            reader.nextNull();
            return defValue;
        }
        if (token == JsonToken.STRING) {
            return reader.nextString();
        }
        // skipValue consumes the whole mismatched value, so the next read starts at the following
        // token. For example, {"x":5} read as a string returns defValue, and the 5 is consumed.
        reader.skipValue();
        return defValue;
    }

    public static final int readInt(JsonReader reader, int defValue) throws IOException {
        JsonToken token;
        while ((token = reader.peek()) == JsonToken.NAME) {
            reader.nextName();
        }
        if (token == JsonToken.NULL) {
            reader.nextNull();
            return defValue;
        }
        // A quoted number such as "5" peeks as STRING, not NUMBER, so it is skipped and gives
        // defValue. Gson's nextInt throws NumberFormatException for a NUMBER that does not fit an
        // int, such as 1.5 or 3000000000.
        if (token == JsonToken.NUMBER) {
            return reader.nextInt();
        }
        reader.skipValue();
        return defValue;
    }

    public static final long readLong(JsonReader reader, long defValue) throws IOException {
        JsonToken token;
        while ((token = reader.peek()) == JsonToken.NAME) {
            reader.nextName();
        }
        if (token == JsonToken.NULL) {
            reader.nextNull();
            return defValue;
        }
        // Gson's nextLong throws NumberFormatException for a number with a fractional part, such
        // as 2.5.
        if (token == JsonToken.NUMBER) {
            return reader.nextLong();
        }
        reader.skipValue();
        return defValue;
    }

    public static final double readDouble(JsonReader reader, double defValue) throws IOException {
        JsonToken token;
        while ((token = reader.peek()) == JsonToken.NAME) {
            reader.nextName();
        }
        if (token == JsonToken.NULL) {
            reader.nextNull();
            return defValue;
        }
        if (token == JsonToken.NUMBER) {
            return reader.nextDouble();
        }
        reader.skipValue();
        return defValue;
    }

    public static final boolean readBool(JsonReader reader, boolean defValue) throws IOException {
        JsonToken token;
        while ((token = reader.peek()) == JsonToken.NAME) {
            reader.nextName();
        }
        if (token == JsonToken.NULL) {
            reader.nextNull();
            return defValue;
        }
        // Only literal true and false match; strings such as "true" are skipped.
        if (token == JsonToken.BOOLEAN) {
            return reader.nextBoolean();
        }
        reader.skipValue();
        return defValue;
    }

    public static final void writeString(JsonWriter writer, String string) throws IOException {
        if (string != null) {
            writer.value(string);
        } else {
            writer.nullValue();
        }
    }

    /**
     * Takes an Integer rather than an int so that callers can write null for an absent field.
     */
    public static final void writeInt(JsonWriter writer, Integer integer) throws IOException {
        if (integer != null) {
            writer.value(integer);
        } else {
            writer.nullValue();
        }
    }

    public static final void writeLong(JsonWriter writer, Long l) throws IOException {
        if (l != null) {
            writer.value(l);
        } else {
            writer.nullValue();
        }
    }

    public static final void writeDouble(JsonWriter writer, Double d) throws IOException {
        if (d != null) {
            writer.value(d);
        } else {
            writer.nullValue();
        }
    }

    public static final void writeBool(JsonWriter writer, Boolean bool) throws IOException {
        if (bool != null) {
            writer.value(bool);
        } else {
            writer.nullValue();
        }
    }

}
