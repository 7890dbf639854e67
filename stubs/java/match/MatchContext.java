// Stand-in for the outside matcher library's context type (library unknown): only passed to MatcherFactory.create.
package match;

public class MatchContext {
}
