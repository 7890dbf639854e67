/*
 * Converts java.sql.Time values to and from strings in a 12-hour pattern with an AM/PM marker,
 * such as "07:05:09 PM". FACTORY hands out a new adapter only when the raw type is exactly
 * java.sql.Time, and returns null for every other type.
 */
package json.adapters;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public final class SqlTimeAdapter extends TypeAdapter<Time> {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            if (typeToken.getRawType() == Time.class) {
                return (TypeAdapter<T>) new SqlTimeAdapter();
            }
            return null;
        }
    };
    /**
     * SimpleDateFormat keeps parsing state in the instance, so read and write are synchronized on
     * the adapter that shares it.
     */
    private final DateFormat format = new SimpleDateFormat("hh:mm:ss a");

    @Override
    public synchronized Time read(JsonReader in) throws java.io.IOException {
        // A JSON null is consumed and gives null; text that does not parse becomes a
        // JsonSyntaxException.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        try {
            return new Time(this.format.parse(in.nextString()).getTime());
        } catch (ParseException e) {
            throw new JsonSyntaxException(e);
        }
    }

    @Override
    public synchronized void write(JsonWriter out, Time time) throws java.io.IOException {
        // A null time is written as a JSON null.
        out.value(time == null ? null : this.format.format(time));
    }
}
