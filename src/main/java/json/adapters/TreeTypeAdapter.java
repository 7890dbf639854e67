package json.adapters;

import f2.p_2;
import f2.q_2;
import f2.t_2;
import f2.u_2;

/**
 * Uses the tree serializer and deserializer when present. Each missing one falls back to the next
 * adapter gson finds after this factory.
 */
public final class TreeTypeAdapter<T> extends t_2<T> {
    final f2.e_2 gson;
    private final q_2<T> serializer;
    private final f2.i_2<T> deserializer;
    private final l2.a_2<T> typeToken;
    private final u_2 factory;
    private final TreeTypeAdapter<T>.TreeContext context = new TreeContext();
    private t_2<T> delegate;

    public TreeTypeAdapter(
            q_2<T> serializer, f2.i_2<T> deserializer, f2.e_2 gson, l2.a_2<T> typeToken, u_2 factory) {
        this.serializer = serializer;
        this.deserializer = deserializer;
        this.gson = gson;
        this.typeToken = typeToken;
        this.factory = factory;
    }

    @Override
    public T b(m2.a_2 in) {
        if (this.deserializer == null) {
            return delegate().b(in);
        }
        // The whole value is parsed into a tree first. A null tree returns null without calling
        // the deserializer.
        f2.j_2 value = h2.l_2.a(in);
        if (value.f()) {
            return null;
        }
        return this.deserializer.a(value, this.typeToken.e(), this.context);
    }

    @Override
    public void d(m2.c_2 out, T value) {
        if (this.serializer == null) {
            delegate().d(out, value);
            return;
        }
        // A null value is written as JSON null and never reaches the serializer.
        if (value == null) {
            out.G();
        } else {
            h2.l_2.b(this.serializer.a(value, this.typeToken.e(), this.context), out);
        }
    }

    // looked up lazily, skipping this factory
    private t_2<T> delegate() {
        // The lookup is cached after the first call. The field is not synchronized, so concurrent
        // first calls may each look it up.
        t_2<T> d = this.delegate;
        return d != null ? d : (this.delegate = this.gson.l(this.factory, this.typeToken));
    }

    private final class TreeContext implements p_2, f2.h_2 {
    }
}
