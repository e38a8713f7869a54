/*
 * Holds a java-prefixed variable reference and rejects it in every case: validate marks the node
 * invalid with the java.not.supported label and never sets a type. The written names are kept as
 * plain identifiers rather than child expressions, so traverse has no children to walk and only
 * calls visit and visitEnd.
 */
package apex.jorje.semantic.ast.expression;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.services.I18nSupport;

import java.util.List;

/**
 * java:a.b, a Java field named from trusted code; this compiler has no Java types.
 */
public class JavaVariableExpression extends Expression {
    /**
     * Location of the whole expression, which is where the error is reported.
     */
    private final Location loc;
    private final List<Identifier> names;

    public JavaVariableExpression(AstNode definingNode, Expr.JavaVariableExpr expr) {
        super(definingNode);
        this.loc = expr.loc;
        this.names = expr.names;
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        visitor.visit(this, scope);
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        scope.getErrors().markInvalid(this, I18nSupport.getLabel("java.not.supported"));
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    public List<Identifier> getNames() {
        return names;
    }
}
