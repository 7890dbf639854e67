package app.settings;

/**
 * Two ints kept together: a toolbar slot's tap action (first) and its long-press action (second),
 * or two label keys. Stored as JSON by Settings.putPageMap, whose reader takes the first two
 * values in field order.
 */
public class IntPair {
    private final int first;
    private final int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public int first() {
        return first;
    }

    public int second() {
        return second;
    }

    public int getAction() {
        return first;
    }

    public IntPair withAction(int action) {
        return new IntPair(action, second);
    }

    public int getLongAction() {
        return second;
    }

    public IntPair withLongAction(int longAction) {
        return new IntPair(first, longAction);
    }
}
