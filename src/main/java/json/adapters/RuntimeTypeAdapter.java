/*
 * Wraps a Gson adapter so that writing can use the value's runtime class instead of the declared
 * type. Reading always goes straight to the wrapped adapter. When writing, a runtime-class adapter
 * is looked up from gson and used, except in the case the reflective check below keeps the
 * declared one.
 */
package json.adapters;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.ReflectiveTypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

final class RuntimeTypeAdapter<T> extends TypeAdapter<T> {
    private final Gson gson;
    private final Type type;
    private final TypeAdapter<T> delegate;

    RuntimeTypeAdapter(Gson gson, TypeAdapter<T> delegate, Type type) {
        this.gson = gson;
        this.delegate = delegate;
        this.type = type;
    }

    @Override
    public T read(JsonReader in) throws IOException {
        return this.delegate.read(in);
    }

    @Override
    public void write(JsonWriter out, T value) throws IOException {
        TypeAdapter<T> chosen = this.delegate;
        Type runtimeType = getRuntimeTypeIfMoreSpecific(this.type, value);
        if (runtimeType != this.type) {
            chosen = (TypeAdapter<T>) this.gson.getAdapter(TypeToken.get(runtimeType));
            // a reflective runtime adapter gives way to a declared adapter that is not reflective
            if (chosen instanceof ReflectiveTypeAdapterFactory.Adapter) {
                if (!(this.delegate instanceof ReflectiveTypeAdapterFactory.Adapter)) {
                    chosen = this.delegate;
                }
            }
        }
        chosen.write(out, value);
    }

    /**
     * Null values and parameterized, generic-array or wildcard types keep the declared type; a
     * field declared as Object that holds an Integer is written with Integer's adapter.
     */
    private Type getRuntimeTypeIfMoreSpecific(Type type, Object o) {
        return (o == null || !(type == Object.class || type instanceof TypeVariable || type instanceof Class))
                ? type
                : o.getClass();
    }
}
