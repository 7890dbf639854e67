/*
 * Builds a Matcher2 for a given match context and hooked-method requirement.
 */
package app.util.hook;

import match.MatchContext;

public interface MatcherFactory<R> {
   Matcher2<R> create(MatchContext ctx, boolean requiresHookedMethod);
}
