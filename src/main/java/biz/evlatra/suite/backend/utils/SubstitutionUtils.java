package biz.evlatra.suite.backend.utils;

import it.unibz.inf.ontop.model.term.ImmutableTerm;
import it.unibz.inf.ontop.substitution.Substitution;
import it.unibz.inf.ontop.substitution.SubstitutionFactory;

import java.util.Map;

/**
 * Static helper holder; the class is final so it cannot be subclassed.
 */
public final class SubstitutionUtils {
    /**
     * Builds substitution based on a map.
     *
     * @param substitutionFactory factory instance
     * @param map map that will be used to create a substitution
     * @return substitution based on a map
     */
    public static <T extends ImmutableTerm> Substitution<T> fromEntries(
            final SubstitutionFactory substitutionFactory,
            final Map map
    ) {
        // The map is raw, so each entry goes to the factory's collector untyped and the result is
        // cast; wrongly typed keys or values fail only at runtime.
        return (Substitution<T>) map.entrySet().stream().collect(substitutionFactory.toSubstitution());
    }
}
