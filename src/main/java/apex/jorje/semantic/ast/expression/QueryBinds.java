/*
 * Collects the Apex expressions bound into a query parse tree by walking it recursively, and
 * returns them as an immutable list in the order they are met. The walk looks inside Optionals and
 * Lists, and inside objects whose class name starts with apex.jorje.data.so, where it reads each
 * public instance field. Anything else, including null, adds nothing.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.exception.UnexpectedCodePathException;

import com.google.common.collect.ImmutableList;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Optional;

/**
 * Finds the Apex expressions bound into a SOQL or SOSL query, in source order, by walking the
 * public fields of the query's parse-tree values.
 */
final class QueryBinds {

    private QueryBinds() {
    }

    static List<Expr> collect(Object query) {
        ImmutableList.Builder<Expr> binds = ImmutableList.builder();
        collect(query, binds);
        return binds.build();
    }

    private static void collect(Object value, ImmutableList.Builder<Expr> binds) {
        // An Expr is taken whole and its inside is not searched, so a bind nested in another bind
        // is not listed separately.
        if (value instanceof Expr) {
            binds.add((Expr) value);
        } else if (value instanceof Optional) {
            ((Optional<?>) value).ifPresent(present -> collect(present, binds));
        } else if (value instanceof List) {
            ((List<?>) value).forEach(element -> collect(element, binds));
        } else if (value != null && value.getClass().getName().startsWith("apex.jorje.data.so")) {
            // getFields returns only public fields, including inherited ones; values of other
            // types reached through a field end the walk there.
            for (Field field : value.getClass().getFields()) {
                // Static fields are skipped, so class-level constants are not walked.
                if (!Modifier.isStatic(field.getModifiers())) {
                    try {
                        collect(field.get(value), binds);
                    } catch (IllegalAccessException e) {
                        throw new UnexpectedCodePathException("query fields are public: " + field);
                    }
                }
            }
        }
    }
}
