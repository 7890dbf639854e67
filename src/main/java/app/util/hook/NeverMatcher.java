/*
 * Matcher2 that rejects every input. One shared instance serves all type arguments, since matches
 * returns false without using R; the factory hands it back whatever context and flag it receives.
 */
package app.util.hook;

import match.MatchContext;

public class NeverMatcher<R> implements Matcher2<R> {
    static final NeverMatcher<?> NEVER = new NeverMatcher<>();
    private static final MatcherFactory<?> FACTORY = new NeverMatcherFactory<>();

    @SuppressWarnings("unchecked")
    public static <R> MatcherFactory<R> factory() {
        return (MatcherFactory<R>) FACTORY;
    }

    @Override
    public boolean matches(Object it, Matcher2.Adapter p) {
        return false;
    }

    public static class NeverMatcherFactory<R> implements MatcherFactory<R> {
        @Override
        public Matcher2<R> create(MatchContext c, boolean t) {
            return (Matcher2<R>) NeverMatcher.NEVER;
        }
    }
}
