/*
 * Holds a name, a string array and an int size in final fields that Gson reads and writes under
 * the short JSON keys a, b and c set by SerializedName.
 */
package app.browser.compat;

import com.google.gson.annotations.SerializedName;

public class AnnotatedParams {
    @SerializedName("a") private final String name;
    @SerializedName("b") private final String[] values;
    @SerializedName("c") private final int size;

    /**
     * The size comes first here, although the field order puts it last.
     */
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
