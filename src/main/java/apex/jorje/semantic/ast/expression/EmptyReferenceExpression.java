/*
 * Node for the missing qualifier in front of a bare name. Besides the reference type and location,
 * it passes ReferenceExpression an empty optional, false and an empty list. With nothing below it,
 * traverse just pairs visit with visitEnd.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;

import com.google.common.collect.ImmutableList;

import java.util.Optional;

/**
 * The qualifier of a name written alone: its lookups start in the defining type.
 */
public class EmptyReferenceExpression extends ReferenceExpression {

    EmptyReferenceExpression(AstNode definingNode, ReferenceType referenceType, Location loc) {
        super(definingNode, referenceType, Optional.empty(), false, ImmutableList.of(), loc);
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        visitor.visit(this, scope);
        visitor.visitEnd(this, scope);
    }
}
