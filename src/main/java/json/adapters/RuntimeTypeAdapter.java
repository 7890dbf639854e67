package json.adapters;

import f2.t_2;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

/**
 * Reading always uses the delegate. Writing may switch to the adapter for the value's runtime
 * class.
 */
final class RuntimeTypeAdapter<T> extends t_2<T> {
    private final f2.e_2 gson;
    private final Type type;
    private final t_2<T> delegate;

    RuntimeTypeAdapter(f2.e_2 gson, t_2<T> delegate, Type type) {
        this.gson = gson;
        this.delegate = delegate;
        this.type = type;
    }

    @Override
    public T b(m2.a_2 in) {
        return this.delegate.b(in);
    }

    @Override
    public void d(m2.c_2 out, T value) {
        t_2<T> chosen = this.delegate;
        Type runtimeType = getRuntimeTypeIfMoreSpecific(this.type, value);
        // Compares references; the helper returns the same object when no switch applies.
        if (runtimeType != this.type) {
            chosen = (t_2<T>) this.gson.k(l2.a_2.b(runtimeType));
            // a reflective runtime adapter gives way to a declared adapter that is not reflective
            if (chosen instanceof ReflectiveTypeAdapterFactory.BoundFieldsAdapter) {
                if (!(this.delegate instanceof ReflectiveTypeAdapterFactory.BoundFieldsAdapter)) {
                    chosen = this.delegate;
                }
            }
        }
        chosen.d(out, value);
    }

    /**
     * The runtime class is used only for a non-null value whose declared type is Object, a type
     * variable or a plain Class. Parameterized types keep the declared type. Example: an Object
     * field holding an Integer is written with the Integer adapter.
     */
    private Type getRuntimeTypeIfMoreSpecific(Type type, Object o) {
        return (o == null || !(type == Object.class || type instanceof TypeVariable || type instanceof Class))
                ? type
                : o.getClass();
    }
}
