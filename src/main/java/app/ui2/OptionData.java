/*
 * Holds three string arrays used by index: labels shown to the user, the values they map to, and
 * optional per-choice summaries, which OptionPicker.applyOptions reads.
 */
package app.ui2;

public class OptionData {
    private String[] options;
    private String[] values;
    private String[] summaries;
    public String[] getSummaries() {
        return summaries;
    }
    public String[] getOptions() {
        return options;
    }
    public String[] getValues() {
        return values;
    }
    public void setSummaries(String[] summaries) {
        this.summaries = summaries;
    }
    public void setOptions(String[] options) {
        this.options = options;
    }
    public void setValues(String[] values) {
        this.values = values;
    }
}
