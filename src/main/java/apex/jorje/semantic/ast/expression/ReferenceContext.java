package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Identifier;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.List;

/**
 * What is written before the last name of a variable or method reference: a dotted expression
 * and qualifier names, resolved by validate.
 */
public interface ReferenceContext {
    /**
     * The qualifier node, traversed and validated before its owner.
     */
    Expression getExpression();

    /**
     * The expression written before the names, NOOP when there is none.
     */
    Expression getDottedExpression();

    /**
     * A variable that replaces the lookup of the last name; null when there is none.
     */
    Variable getSpecialStatic();

    /**
     * What the last name is looked up in.
     */
    IdentifierContext getContext();

    /**
     * The type the last name is looked up in.
     */
    TypeInfo getType(Expression owner);

    /**
     * The first sObject type met along the qualifier; null when there is none.
     */
    TypeInfo getFirstSObjectTypeInfo();

    /**
     * Whether the start type is peeled, as decided by shouldPeelType.
     */
    boolean shouldPeelSObject();

    boolean isSafeNav();

    /**
     * The variables the qualifier names resolved to; they match the last qualifier names.
     */
    List<Variable> getVariables();

    /**
     * The qualifier names, without the owner's last name.
     */
    List<Identifier> getNames();
}
