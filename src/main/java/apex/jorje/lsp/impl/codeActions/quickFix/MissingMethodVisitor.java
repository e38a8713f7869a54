/*
 * An extra compiler pass that, at the end of each method call, decides whether to record a
 * MissingMethodException for it. A stack of the user classes being visited and a flag for being
 * inside a static method supply the class to declare the method in and whether the stub must be
 * static. A call is recorded only when it is unqualified or goes through this, has no resolved
 * method, its class has no method of that name, and every argument type is resolved. Callers read
 * getQuickFixes after the compile.
 */
package apex.jorje.lsp.impl.codeActions.quickFix;

import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.expression.ReferenceContext;
import apex.jorje.semantic.ast.expression.ThisVariableExpression;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.statement.VariableDeclaration;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.member.method.signature.Signature;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;

/**
 * An additional pass that finds the calls, unqualified or through {@code this}, to a method the
 * enclosing user class does not declare; one instance per pass.
 */
public class MissingMethodVisitor extends AstVisitor<AdditionalPassScope> {
    /**
     * Innermost class on top, so a call inside an inner class is attributed to that inner class.
     */
    private final Deque<UserClass> classes = new ArrayDeque<>();
    private final List<MissingMethodException> quickFixes = new ArrayList<>();
    /**
     * Set on entering a method and cleared on leaving it; outside methods it stays false.
     */
    private boolean inStaticMethod;

    public List<MissingMethodException> getQuickFixes() {
        return quickFixes;
    }

    @Override
    protected boolean defaultVisit() {
        return true;
    }

    @Override
    public boolean visit(UserClass node, AdditionalPassScope scope) {
        classes.push(node);
        return true;
    }

    @Override
    public void visitEnd(UserClass node, AdditionalPassScope scope) {
        classes.pop();
    }

    @Override
    public boolean visit(Method node, AdditionalPassScope scope) {
        inStaticMethod = node.getMethodInfo().getModifiers().has(ModifierTypeInfos.STATIC);
        return true;
    }

    @Override
    public void visitEnd(Method node, AdditionalPassScope scope) {
        inStaticMethod = false;
    }

    @Override
    public void visitEnd(MethodCallExpression call, AdditionalPassScope scope) {
        final ReferenceContext reference = call.getReferenceContext();
        // NOOP as the dotted expression means the call has no qualifier.
        final boolean unqualified = reference.getDottedExpression() == Expression.NOOP;
        // Skipped: calls outside any class, calls the compiler resolved, calls with name
        // qualifiers, and calls qualified by anything other than this.
        if (classes.isEmpty() || call.getMethod().isPresent() || !reference.getNames().isEmpty()
                || !unqualified && !(reference.getDottedExpression() instanceof ThisVariableExpression)) {
            return;
        }
        final TypeInfo type = classes.peek().getDefiningType();
        final List<TypeInfo> argumentTypes = call.getInputParameters().stream().map(Expression::getType)
                .map(argument -> argument == TypeInfos.NULL ? TypeInfos.OBJECT : argument)
                .collect(Collectors.toList());
        // Any method of that name, whatever its parameters, suppresses the fix, as does an
        // unresolved or missing argument type.
        if (type == null || !type.methods().get(call.getMethodName()).isEmpty()
                || argumentTypes.stream().anyMatch(argument -> argument == null || !argument.isResolved())) {
            return;
        }
        // The call's location is what quickFixes later compares with the diagnostic's range.
        quickFixes.add(new MissingMethodException(call.getLoc(), classes.peek(),
                new Signature(type, call.getMethodName(), returnType(call), argumentTypes),
                inStaticMethod));
    }

    /**
     * Void for a call made as a statement, the declared type for a call that initialises a local,
     * Object otherwise.
     */
    private static TypeInfo returnType(MethodCallExpression call) {
        // Examples: "foo(1);" gives void, "Integer n = foo(1);" gives Integer, and "bar(foo(1));"
        // gives Object for the inner call.
        if (call.isTopLevel()) {
            return TypeInfos.VOID;
        }
        final TypeInfo declared = call.getDefiningNode() instanceof VariableDeclaration
                ? ((VariableDeclaration) call.getDefiningNode()).getTypeInfoUsed() : null;
        return declared != null && declared.isResolved() ? declared : TypeInfos.OBJECT;
    }
}
