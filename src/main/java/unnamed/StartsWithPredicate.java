/*
 * Predicate accepting strings that begin with the stored prefix; testing a null string throws
 * NullPointerException.
 */
package unnamed;

import java.util.function.Predicate;

public final class StartsWithPredicate implements Predicate<String> {

    public final String prefix;

    public StartsWithPredicate(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean test(String s) {
        return s.startsWith(prefix);
    }
}
