/*
 * Decides whether the dotted prefix of a reference is a list that must be "peeled" to its element
 * type before names are resolved, and gives the type to start resolving from. `shouldPeelType`
 * tries three cases in order: a SOQL expression, a nested expression over an aggregate field, and
 * a query-result list type. The `isPeelable` flag of its result is the boolean that `getStartType`
 * expects.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Identifier;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.BooleanScope;
import apex.jorje.semantic.symbol.member.variable.SObjectFieldInfo;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.member.variable.VariableVisitor;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.common.CollectionTypeInfoUtil;
import apex.jorje.semantic.symbol.type.common.SObjectTypeInfoUtil;

import java.util.List;

final class ReferenceExpressionUtil {
    /**
     * Gives true only for an SObject field whose category is AGGREGATE; every other kind of
     * variable gives false.
     */
    private static final VariableVisitor<Boolean, Void> IS_AGGREGATE_FIELD = new VariableVisitor.Default<Boolean, Void>() {
        @Override
        protected Boolean _default(Variable info, Void context) {
            return false;
        }

        @Override
        public Boolean visit(SObjectFieldInfo info, Void context) {
            return info.getCategory() == SObjectFieldInfo.Category.AGGREGATE;
        }
    };


    /**
     * Detects if an expression should be peeled according to the peeling rules.
     * <p>
     * Only references that have field paths are peeled.
     */
    static PeelType shouldPeelType(ReferenceType referenceType, List<Identifier> names, Expression dottedExpression) {
        // A method reference with no names has no field path and yields NONE. Any other reference
        // type counts as having field paths, even when `names` is empty.
        final boolean hasFieldPaths = referenceType != ReferenceType.METHOD || !names.isEmpty();

        // The order of checks matters, because an expression that matches more than one case gets
        // the first one: SOQL, then nested aggregate, then query-result list.
        if (hasFieldPaths) {
            if (ExpressionUtil.isSoqlExpression(dottedExpression)) {
                return PeelType.SOQL;
            } else if (isNestedAggregated(dottedExpression)) {
                return PeelType.NESTED_AGGREGATE;
            } else if (CollectionTypeInfoUtil.isQueryResultList(dottedExpression.getType())) {
                return PeelType.QUERY_RESULT_WITHOUT_SOQL;
            }
        }

        return PeelType.NONE;
    }

    private static boolean isNestedAggregated(Expression dottedExpression) {
        // The inner expression is walked with `IS_PEELABLE`, starting from false. Each variable of
        // concrete SObject-list type overwrites the value, so the last one visited decides the
        // result.
        return dottedExpression instanceof NestedExpression && BooleanScope.evaluate((
                (NestedExpression)dottedExpression).getExpression(), IS_PEELABLE, false);
    }

    private static final AstVisitor<BooleanScope> IS_PEELABLE = new AstVisitor<BooleanScope>() {
        @Override
        public void visitEnd(VariableExpression node, BooleanScope scope) {
            if (SObjectTypeInfoUtil.isConcreteSObjectList(node.getType())) {
                scope.setValue(node.getVariable().accept(IS_AGGREGATE_FIELD, VariableVisitor.Context.NONE));
            }
        }
    };

    /**
     * Gets the start type for reference logic.
     */
    static TypeInfo getStartType(
            TypeInfo definingType,
            boolean shouldPeelType,
            Expression dottedExpression) {
        // NOOP means there is no dotted prefix, so resolution starts from the defining type and
        // the peel flag is ignored.
        if (dottedExpression == Expression.NOOP) {
            return definingType;
        }

        // need get list type if should peel
        return shouldPeelType ? CollectionTypeInfoUtil.getElementType(dottedExpression.getType())
                : dottedExpression.getType();
    }

    private ReferenceExpressionUtil() {
    }

    /**
     * NONE is the only constant that is not peelable.
     */
    public enum PeelType {
        SOQL(true),
        QUERY_RESULT_WITHOUT_SOQL(true),
        NESTED_AGGREGATE(true),
        NONE(false);

        private final boolean isPeelable;

        PeelType(boolean isPeelable) {
            this.isPeelable = isPeelable;
        }

        public boolean isPeelable() {
            return isPeelable;
        }
    }
}
