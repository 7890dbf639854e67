/*
 * Builds an adapter that reads and writes an object's declared fields by reflection, one bound
 * field per name. a obtains an instance creator from the constructor source and collects bound
 * fields by walking the class and each superclass up to Object, giving each field a type computed
 * from the requested type. A field gets one entry under its main name and one per alternate name,
 * but only the main name writes. BoundFieldsAdapter reads by looking up each name in that ordered
 * map and writes fields in map order, so subclass fields come before superclass fields.
 */
package json.adapters;

import f2.r_2;
import f2.t_2;
import f2.u_2;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ReflectiveTypeAdapterFactory implements u_2 {
    private final h2.c_2 constructorConstructor;
    private final f2.d_2 fieldNamingStrategy;
    private final h2.d_2 excluder;
    private final JsonAdapterAnnotationFactory jsonAdapterFactory;
    private final k2.b_2 accessor = k2.b_2.a();

    public ReflectiveTypeAdapterFactory(h2.c_2 constructorConstructor, f2.d_2 fieldNamingStrategy, h2.d_2 excluder, JsonAdapterAnnotationFactory jsonAdapterFactory) {
        this.constructorConstructor = constructorConstructor;
        this.fieldNamingStrategy = fieldNamingStrategy;
        this.excluder = excluder;
        this.jsonAdapterFactory = jsonAdapterFactory;
    }

    /**
     * True when neither excluder check, on the field's type or on the field itself, returns true
     * for this direction.
     */
    public boolean isFieldIncluded(Field field, boolean serialize) {
        return shouldSkipField(field, serialize, this.excluder);
    }

    static boolean shouldSkipField(Field field, boolean serialize, h2.d_2 excluder) {
        return !excluder.c(field.getType(), serialize) && !excluder.f(field, serialize);
    }

    /**
     * Without the annotation one name comes from the naming strategy; with it, the value comes
     * first and then each alternate in order, so value "id" with alternates "ID" and "_id" gives
     * id, ID, _id.
     */
    private List<String> getFieldNames(Field field) {
        g2.c_2 annotation = field.getAnnotation(g2.c_2.class);
        if (annotation == null) {
            return Collections.singletonList(this.fieldNamingStrategy.a(field));
        }
        String value = annotation.value();
        String[] alternate = annotation.alternate();
        if (alternate.length == 0) {
            return Collections.singletonList(value);
        }
        List<String> arrayList = new ArrayList<>(alternate.length + 1);
        arrayList.add(value);
        for (String str : alternate) {
            arrayList.add(str);
        }
        return arrayList;
    }

    @Override
    public <T> t_2<T> a(f2.e_2 gson, l2.a_2<T> typeToken) {
        // Primitive classes such as int are not assignable to Object, so they get null here.
        Class<? super T> raw = typeToken.c();
        if (!Object.class.isAssignableFrom(raw)) {
            return null;
        }

        h2.i_2<T> constructor = this.constructorConstructor.a(typeToken);
        return new BoundFieldsAdapter(constructor, getBoundFields(gson, typeToken, raw));
    }

    /**
     * An adapter from the field's annotation is used when it yields one; otherwise gson supplies
     * the adapter for the field's type.
     */
    private BoundField createBoundField(
            final f2.e_2 gson, final Field field, final String str,
            final l2.a_2<?> fieldType, final boolean serialize, final boolean deserialize) {
        final boolean isPrimitive = h2.k_2.a(fieldType.c());
        g2.b_2 jsonAdapter = field.getAnnotation(g2.b_2.class);
        t_2<?> mapped;
        if (jsonAdapter != null) {
            mapped = this.jsonAdapterFactory.b(this.constructorConstructor, gson, fieldType, jsonAdapter);
        } else {
            mapped = null;
        }

        final boolean hasCustom = mapped != null;
        final t_2 typeAdapter = mapped == null ? gson.k(fieldType) : mapped;

        return new BoundField(str, serialize, deserialize) {
            @Override
            void writeField(m2.c_2 out, Object o) throws IllegalAccessException {
                Object object = field.get(o);
                // an adapter from the annotation is used as is, others may switch to the runtime type
                (hasCustom ? typeAdapter : new RuntimeTypeAdapter(gson, typeAdapter, fieldType.e()))
                        .d(out, object);
            }

            @Override
            void readField(m2.a_2 in, Object o) throws IllegalAccessException {
                Object obj = typeAdapter.b(in);
                // null is never assigned to a primitive field
                if (obj != null || !isPrimitive) {
                    field.set(o, obj);
                }
            }

            @Override
            public boolean isWritten(Object o) throws IllegalAccessException {
                // Entries not marked for writing, alternates included, are never written.
                if (!serialized) {
                    return false;
                }
                // a field that refers to its own object is skipped
                if (field.get(o) != o) {
                    return true;
                }
                else{
                    return false;
                }
            }
        };
    }

    private Map<String, BoundField> getBoundFields(f2.e_2 gson, l2.a_2<?> typeToken, Class<?> cls) {
        Map<String, BoundField> linkedHashMap = new LinkedHashMap<>();
        // Interfaces have no instance fields to bind, so the map stays empty.
        if (cls.isInterface()) {
            return linkedHashMap;
        }

        Type declaredType = typeToken.e();
        while (cls != Object.class) {
            for (Field field : cls.getDeclaredFields()) {
                boolean serialize = isFieldIncluded(field, true);
                boolean deserialize = isFieldIncluded(field, false);
                if (serialize || deserialize) {
                    this.accessor.b(field);
                    Type fieldType = h2.b_2.p(typeToken.e(), cls, field.getGenericType());
                    List<String> fieldNames = getFieldNames(field);
                    BoundField previous = null;
                    int size = fieldNames.size();
                    for (int i = 0; i < size; i++) {
                        String str = fieldNames.get(i);
                        // only the primary name is used for serialization
                        BoundField boundField = createBoundField(gson, field, str, l2.a_2.b(fieldType), i == 0 && serialize, deserialize);
                        // Any name already bound, whether by a subclass field, another field or
                        // this field's own alternate, makes the loop below throw.
                        BoundField replaced = linkedHashMap.put(str, boundField);
                        if (previous == null) {
                            previous = replaced;
                        }
                    }
                    if (previous != null) {
                        throw new IllegalArgumentException(declaredType + " declares multiple JSON fields named " + previous.name);
                    }
                }
            }
            // Moves to the superclass, computing its type from the current type so inherited
            // generic fields resolve in the same context.
            typeToken = l2.a_2.b(h2.b_2.p(typeToken.e(), cls, cls.getGenericSuperclass()));
            cls = typeToken.c();
        }
        return linkedHashMap;
    }

    /**
     * One entry per name: serialized and deserialized record whether this entry writes and reads.
     */
    abstract static class BoundField {
        final String name;
        final boolean serialized;
        final boolean deserialized;

        protected BoundField(String str, boolean serialized, boolean deserialized) {
            this.name = str;
            this.serialized = serialized;
            this.deserialized = deserialized;
        }

        abstract void readField(m2.a_2 in, Object o) throws IllegalAccessException;

        abstract void writeField(m2.c_2 out, Object o) throws IllegalAccessException;

        abstract boolean isWritten(Object o) throws IllegalAccessException;
    }

    public static final class BoundFieldsAdapter<T> extends t_2<T> {
        private final h2.i_2<T> instanceCreator;
        private final Map<String, BoundField> boundFields;

        BoundFieldsAdapter(h2.i_2<T> instanceCreator, Map<String, BoundField> map) {
            this.instanceCreator = instanceCreator;
            this.boundFields = map;
        }

        /**
         * A NULL token is consumed and gives null; otherwise a new instance is filled from each
         * name the reader returns, skipping unknown names and entries not marked for reading.
         */
        @Override
        public T b(m2.a_2 in) {
            if (in.R() == m2.b_2.NULL) {
                in.N();
                return null;
            }

            T t = this.instanceCreator.a();
            try {
                in.o();
                while (in.D()) {
                    BoundField boundField = this.boundFields.get(in.L());
                    if (boundField == null || !boundField.deserialized) {
                        in.b0();
                    } else {
                        boundField.readField(in, t);
                    }
                }
            } catch (IllegalStateException e) {
                // Reader state errors are rethrown wrapped; access failures are treated as
                // impossible and become AssertionError.
                throw new r_2(e);
            } catch (IllegalAccessException e2) {
                throw new AssertionError(e2);
            }
            in.A();
            return t;
        }

        @Override
        public void d(m2.c_2 out, T t) {
            if (t == null) {
                out.G();
                return;
            }

            out.x();
            try {
                for (BoundField boundField : this.boundFields.values()) {
                    if (boundField.isWritten(t)) {
                        out.E(boundField.name);
                        boundField.writeField(out, t);
                    }
                }
                out.A();
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
    }
}
