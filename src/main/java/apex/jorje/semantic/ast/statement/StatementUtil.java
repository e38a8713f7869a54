/*
 * Tells whether a block ends with a returnable statement.
 */
package apex.jorje.semantic.ast.statement;

import com.google.common.collect.Iterables;

public final class StatementUtil {

    private StatementUtil() {
    }

    public static boolean isLastStatementReturnable(BlockStatement block) {
        // An empty block gives false, and the check avoids Iterables.getLast on an empty list,
        // which would throw NoSuchElementException.
        return !block.getStatements().isEmpty() && Iterables.getLast(block.getStatements()).isReturnable();
    }
}
