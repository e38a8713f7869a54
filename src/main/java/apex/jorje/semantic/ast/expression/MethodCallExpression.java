/*
 * Models a named method call. The constructor splits the written name list into the method name
 * (the last identifier) and a qualifier built by ReferenceExpression.create, and turns the
 * arguments into child expressions. Validation checks the qualifier and the arguments first. It
 * then asks the symbol resolver for a method matching the qualifier's context and type, the name
 * and the argument types. On success it records the method and takes its return type. Traversal
 * visits the qualifier before the arguments, in the same order as validation.
 */
package apex.jorje.semantic.ast.expression;

import apex.common.base.Result;
import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.MoreLists;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * A call of a method by name, a.b.m(x); the overload is chosen by the argument types. Its location
 * is the method name's.
 */
public class MethodCallExpression extends Expression {
    private final Identifier name;
    private final ReferenceContext reference;
    private final List<Expression> inputParameters;
    private Optional<MethodInfo> method = Optional.empty();

    public MethodCallExpression(AstNode definingNode, Expr.MethodCallExpr expr) {
        super(definingNode);
        // For a.b.m the method name is m, and a and b become the qualifier names; an empty name
        // list makes getLast throw.
        this.name = Iterables.getLast(expr.names);
        // create gives an empty qualifier when there is neither a dotted expression nor any
        // qualifier name.
        this.reference = ReferenceExpression.create(this, ReferenceType.METHOD, expr.dottedExpr, expr.isSafeNav,
                MoreLists.removeLast(expr.names), name);
        this.inputParameters = AstNodes.get().createExpressions(this, expr.inputParameters);
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            reference.getExpression().traverse(visitor, scope);
            inputParameters.forEach(parameter -> parameter.traverse(visitor, scope));
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // The qualifier must be validated before the lookup because its context and type are read
        // from it. If it or any argument is invalid, this node adds no message and stops, leaving
        // method empty.
        if (validateChildren(symbols, scope, ImmutableList.<Expression>builder().add(reference.getExpression())
                .addAll(inputParameters).build())) {
            return;
        }
        // Argument types are collected in argument order, and the overload is chosen from them.
        List<TypeInfo> argumentTypes = inputParameters.stream().map(Expression::getType).collect(Collectors.toList());
        Result<MethodInfo> result = symbols.lookupMethodInfo(getDefiningType(), reference.getContext(),
                reference.getType(this), name.getValue(), argumentTypes);
        // A failed lookup puts the resolver's message on this node, whose location is the method
        // name.
        if (result.hasError()) {
            scope.getErrors().markInvalid(this, result.getError());
            return;
        }
        method = Optional.of(result.get());
        setType(result.get().getReturnType());
    }

    @Override
    public Location getLoc() {
        return name.getLoc();
    }

    public String getMethodName() {
        return name.getValue();
    }

    public List<Expression> getInputParameters() {
        return inputParameters;
    }

    public ReferenceContext getReferenceContext() {
        return reference;
    }

    /**
     * Empty unless validate found the method.
     */
    public Optional<MethodInfo> getMethod() {
        return method;
    }
}
