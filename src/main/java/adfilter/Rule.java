/*
 * Holds a fixed key and value with an enabled flag, which starts true and is the only field that
 * can change.
 */
package adfilter;

class Rule {
    private final String key;
    private final String value;
    private boolean enabled = true;

    Rule(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
