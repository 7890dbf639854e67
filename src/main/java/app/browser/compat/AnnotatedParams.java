package app.browser.compat;

import serialization.SerializedKey;

public class AnnotatedParams {
    @SerializedKey("a") private final String name;
    @SerializedKey("b") private final String[] values;
    @SerializedKey("c") private final int size;

    public AnnotatedParams(int size, String name, String[] values) {
        this.name = name;
        this.values = values;
        this.size = size;
    }


    public int getSize() {
        return size;
    }

    public String[] getValues() {
        return values;
    }

    public String getName() {
        return name;
    }
}
