package apex.jorje.semantic.ast.expression;

import apex.jorje.data.ast.AssignmentOp;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.DefaultAstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.common.util.VersionUtil;
import apex.jorje.services.Version;

public class SpecialAssignmentCalculator {
    private static final SpecialAssignmentCalculator INSTANCE = new SpecialAssignmentCalculator();

    private static final AstVisitor<SpecialAssignmentScope> IS_BINARY_LOAD = new AstVisitor<SpecialAssignmentScope>() {
        @Override
        public void visitEnd(BinaryExpression node, SpecialAssignmentScope scope) {
            // True only when the expression is the left operand, i.e. the value is both read and
            // then combined.
            scope.value = scope.expression == node.getLeft();
        }
    };

    /**
     * Detects whether the expression is both loaded and stored by a compound assignment, or sits in an
     * increment/decrement from V192 on.
     */
    private static final AstVisitor<SpecialAssignmentScope> IS_SPECIAL_ASSIGNMENT = new DefaultAstVisitor<SpecialAssignmentScope>() {
        @Override
        public void visitEnd(AssignmentExpression node, SpecialAssignmentScope scope) {
            // Plain assignment is skipped; only compound operators read the target before writing
            // it.
            if (node.getOp() != AssignmentOp.EQUALS) {
                // check whether the expression is the left operand of a binary expression on the right
                node.getRight().traverse(IS_BINARY_LOAD, scope);
                // a compound assignment is implicitly a load and store so we need to pass it back
                scope.value |= scope.expression == node.getLeft();
            }
        }

        @Override
        public void visitEnd(PrefixExpression node, SpecialAssignmentScope scope) {
            // Prefix operators count only for increment or decrement, and only from V192 on;
            // postfix counts for any operator from V192 on.
            scope.value = node.getOp().isIncOrDec() && Version.V192.isLessThanOrEqual(VersionUtil.get(node));
        }

        @Override
        public void visitEnd(PostfixExpression node, SpecialAssignmentScope scope) {
            scope.value = Version.V192.isLessThanOrEqual(VersionUtil.get(node));
        }

        @Override
        public void visitEnd(NestedExpression node, SpecialAssignmentScope scope) {
            // Parentheses do not stop the check: the enclosing node is examined instead.
            node.getDefiningNode().traverse(this, scope);
        }
    };

    private SpecialAssignmentCalculator() {
    }

    public static SpecialAssignmentCalculator get() {
        return INSTANCE;
    }

    /**
     * Only the direct parent of the expression is examined, plus its parents through any
     * parentheses.
     */
    public boolean calculate(Expression expression) {
        SpecialAssignmentScope scope = new SpecialAssignmentScope(expression);
        expression.getDefiningNode().traverse(IS_SPECIAL_ASSIGNMENT, scope);
        return scope.value;
    }

    private static class SpecialAssignmentScope extends Scope {
        private final Expression expression;
        private boolean value;

        private SpecialAssignmentScope(Expression expression) {
            this.expression = expression;
            this.value = false;
        }
    }
}
