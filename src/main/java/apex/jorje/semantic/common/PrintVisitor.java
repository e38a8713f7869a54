/*
 * Turns a semantic AST back into Apex-like source text by walking it in post-order and building
 * strings on a shared StackScope. Children are visited by default, so by the time a node's
 * visitEnd runs, each child has pushed its own text. The handler then pops those entries, last
 * child first, and pushes one combined string in their place. The stack is the only state: the
 * visitor is a stateless singleton obtained through get(), and each caller supplies its own scope.
 * Handlers rely on exact child counts, so each node must leave exactly one entry for its parent to
 * pop.
 */
package apex.jorje.semantic.common;

import apex.common.base.MoreStrings;
import apex.jorje.data.Identifier;
import apex.jorje.data.ast.LiteralType;
import apex.jorje.semantic.ast.expression.ArrayLoadExpression;
import apex.jorje.semantic.ast.expression.ArrayStoreExpression;
import apex.jorje.semantic.ast.expression.AssignmentExpression;
import apex.jorje.semantic.ast.expression.BinaryExpression;
import apex.jorje.semantic.ast.expression.BooleanExpression;
import apex.jorje.semantic.ast.expression.CastExpression;
import apex.jorje.semantic.ast.expression.ClassRefExpression;
import apex.jorje.semantic.ast.expression.EmptyReferenceExpression;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.expression.InstanceOfExpression;
import apex.jorje.semantic.ast.expression.JavaVariableExpression;
import apex.jorje.semantic.ast.expression.LiteralExpression;
import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.expression.NewObjectExpression;
import apex.jorje.semantic.ast.expression.PostfixExpression;
import apex.jorje.semantic.ast.expression.PrefixExpression;
import apex.jorje.semantic.ast.expression.ReferenceExpression;
import apex.jorje.semantic.ast.expression.SoqlExpression;
import apex.jorje.semantic.ast.expression.SoslExpression;
import apex.jorje.semantic.ast.expression.SuperMethodCallExpression;
import apex.jorje.semantic.ast.expression.SuperVariableExpression;
import apex.jorje.semantic.ast.expression.TernaryExpression;
import apex.jorje.semantic.ast.expression.ThisMethodCallExpression;
import apex.jorje.semantic.ast.expression.ThisVariableExpression;
import apex.jorje.semantic.ast.expression.TriggerVariableExpression;
import apex.jorje.semantic.ast.expression.VariableExpression;
import apex.jorje.semantic.ast.statement.BlockStatement;
import apex.jorje.semantic.ast.statement.BreakStatement;
import apex.jorje.semantic.ast.statement.CatchBlockStatement;
import apex.jorje.semantic.ast.statement.ContinueStatement;
import apex.jorje.semantic.ast.statement.ExpressionStatement;
import apex.jorje.semantic.ast.statement.FieldDeclaration;
import apex.jorje.semantic.ast.statement.FieldDeclarationStatements;
import apex.jorje.semantic.ast.statement.IfBlockStatement;
import apex.jorje.semantic.ast.statement.IfElseBlockStatement;
import apex.jorje.semantic.ast.statement.ReturnStatement;
import apex.jorje.semantic.ast.statement.TryCatchFinallyBlockStatement;
import apex.jorje.semantic.ast.statement.VariableDeclaration;
import apex.jorje.semantic.ast.statement.VariableDeclarationStatements;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.StackScope;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.printers.PrintContexts;
import apex.jorje.services.printers.PrinterUtil;

import com.google.common.base.Joiner;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;
import java.util.stream.Collectors;

public class PrintVisitor extends AstVisitor<StackScope<String>> {
    private static final PrintVisitor INSTANCE = new PrintVisitor();

    private PrintVisitor() {
    }

    public static PrintVisitor get() {
        return INSTANCE;
    }

    /**
     * Returning true makes every node type without its own visit override descend into its
     * children, which is what fills the stack before visitEnd runs.
     */
    @Override
    protected boolean defaultVisit() {
        return true;
    }

    @Override
    public void visitEnd(ArrayLoadExpression node, StackScope<String> scope) {
        // The index was visited after the array expression, so it is on top and comes off first;
        // for a[i] the stack holds a, then i.
        String index = scope.pop();
        String expression = scope.pop();
        scope.push(expression + "[" + index + "]");
    }

    @Override
    public void visitEnd(ArrayStoreExpression node, StackScope<String> scope) {
        String index = scope.pop();
        String expression = scope.pop();
        scope.push(expression + "[" + index + "]");
    }

    @Override
    public void visitEnd(AssignmentExpression node, StackScope<String> scope) {
        String rhs = scope.pop();
        String lhs = scope.pop();
        scope.push(lhs + " = " + rhs);
    }

    @Override
    public void visitEnd(BinaryExpression node, StackScope<String> scope) {
        // Pops the right operand before the left, so children a and b produce a + b, with the
        // operator's own string form between them.
        String rhs = scope.pop();
        String lhs = scope.pop();
        scope.push(lhs + " " + node.getOp() + " " + rhs);
    }

    @Override
    public void visitEnd(BooleanExpression node, StackScope<String> scope) {
        String rhs = scope.pop();
        String lhs = scope.pop();
        scope.push(lhs + " " + node.getOp() + " " + rhs);
    }

    @Override
    public void visitEnd(ClassRefExpression node, StackScope<String> scope) {
        scope.push(node.getTypeRef() + ".class");
    }

    @Override
    public void visitEnd(CastExpression node, StackScope<String> scope) {
        scope.push("(" + node.getType() + ")" + scope.pop());
    }

    @Override
    public void visitEnd(InstanceOfExpression node, StackScope<String> scope) {
        scope.push(scope.pop() + " instanceof " + node.getTypeRef());
    }

    @Override
    public void visitEnd(JavaVariableExpression node, StackScope<String> scope) {
        scope.push("java:" + PrinterUtil.get().getFactory().dottedIdentifier().print(node.getNames(),
                                                                                      PrintContexts.empty()));
    }

    /**
     * Children of a literal are not visited, so the literal handler pushes exactly one entry,
     * built from the node's own value.
     */
    @Override
    public boolean visit(LiteralExpression node, StackScope<String> scope) {
        return false;
    }

    @Override
    public void visitEnd(LiteralExpression node, StackScope<String> scope) {
        // Objects.toString turns a null literal into the text null.
        final String value = Objects.toString(node.getLiteral());

        // Strings get single quotes, doubles a D suffix, longs an L suffix, and every other type
        // its plain text: 5 as a LONG prints 5L.
        if (node.getLiteralType() == LiteralType.STRING) {
            scope.push("'" + value + "'");
        } else if (node.getLiteralType() == LiteralType.DOUBLE) {
            scope.push(value + "D");
        } else if (node.getLiteralType() == LiteralType.LONG) {
            scope.push(value + "L");
        } else {
            scope.push(value);
        }
    }

    @Override
    public void visitEnd(ReferenceExpression node, StackScope<String> scope) {
        final String dot = node.isSafeNav() ? "?." : ".";
        // A no-op dotted expression has put nothing on the stack to pop. Only a real prefix is
        // popped, and it is joined with a dot, or with ?. for safe navigation.
        final String dottedExpr =
                node.isNoopDottedExpression()
                        ? ""
                        : scope.pop() + dot;

        // Names are joined with dots and given a trailing dot, so [a, b] gives a.b. and the
        // variable handler that pops it appends its own identifier, as in a.b.c.
        final String identifiers =
                node.getNames().isEmpty()
                        ? ""
                        : node.getNames()
                              .stream()
                              .map(Identifier::getValue)
                              .collect(Collectors.joining(".", "", "."));

        scope.push(dottedExpr + identifiers);
    }

    @Override
    public void visitEnd(EmptyReferenceExpression node, StackScope<String> scope) {
        scope.push("");
    }

    @Override
    public void visitEnd(MethodCallExpression node, StackScope<String> scope) {
        // The arguments were visited after the reference, so they sit on top. They must be popped
        // before the reference prefix that the method name is appended to.
        final String methodCallTail = getMethodCallTail(scope, node.getInputParameters().size());

        scope.push(scope.pop() + node.getMethodName() + methodCallTail);
    }

    @Override
    public void visitEnd(NewObjectExpression node, StackScope<String> scope) {
        // Unlike a method call, no reference prefix is popped here; only the constructor arguments
        // are consumed.
        scope.push("new " + node.getMethodName() + getMethodCallTail(scope, node.getParameters().size()));
    }

    @Override
    public void visitEnd(PostfixExpression node, StackScope<String> scope) {
        scope.push(scope.pop() + node.getOp());
    }

    @Override
    public void visitEnd(PrefixExpression node, StackScope<String> scope) {
        scope.push(node.getOp() + scope.pop());
    }

    @Override
    public void visitEnd(TernaryExpression node, StackScope<String> scope) {
        // Pops in reverse of visit order: the false branch, then the true branch, then the
        // condition.
        final String falseExpression = scope.pop();
        final String trueExpression = scope.pop();
        final String condition = scope.pop();

        scope.push(condition + " ? " + trueExpression + " : " + falseExpression);
    }

    @Override
    public void visitEnd(TriggerVariableExpression node, StackScope<String> scope) {
        scope.push("Trigger." + node.getName());
    }

    @Override
    public void visitEnd(VariableExpression node, StackScope<String> scope) {
        // Appends the identifier to the prefix left by its reference, which already ends with a
        // dot when it is non-empty.
        scope.push(scope.pop() + node.getIdentifier().getValue());
    }

    @Override
    public void visitEnd(BlockStatement node, StackScope<String> scope) {
        // Each statement's text already carries its own line ending, so the statements are joined
        // with nothing between them inside the braces.
        final int numStatements = node.getStatements().size();
        final Deque<String> statements = new ArrayDeque<>();
        // Pushing onto the front of a deque reverses the popped order back into source order:
        // popping s3, s2, s1 leaves the deque as s1, s2, s3.
        for (int i = 0; i < numStatements; i++) {
            statements.push(scope.pop());
        }

        final String block =
                statements.stream()
                          .collect(Collectors.joining("", "{\n", "}"));

        scope.push(block);
    }

    @Override
    public void visitEnd(BreakStatement node, StackScope<String> scope) {
        scope.push("break;\n");
    }

    @Override
    public void visitEnd(ContinueStatement node, StackScope<String> scope) {
        scope.push("continue;\n");
    }

    @Override
    public void visitEnd(ExpressionStatement node, StackScope<String> scope) {
        scope.push(scope.pop() + ";\n");
    }

    @Override
    public void visitEnd(FieldDeclaration node, StackScope<String> scope) {
        pushDeclaration(scope, node.getFieldInfo(), node.getAssignment());
    }

    @Override
    public void visitEnd(FieldDeclarationStatements node, StackScope<String> scope) {
        pushDeclarations(scope, node.getType(), node.getDeclarations().size());
    }

    @Override
    public void visitEnd(IfBlockStatement node, StackScope<String> scope) {
        final String statement = scope.pop();
        final String condition = scope.pop();

        scope.push("if (" + condition + ") " + statement);
    }

    @Override
    public void visitEnd(IfElseBlockStatement node, StackScope<String> scope) {
        StringBuilder builder = new StringBuilder();
        final String elseBlock;
        // The else block was visited last, so it must come off before the if blocks.
        if (node.hasElseStatement()) {
            elseBlock = " else " + scope.pop();
        } else {
            elseBlock = "";
        }

        final Deque<String> statements = new ArrayDeque<>();
        // Each if block has already been rendered as if (cond) statement by the IfBlockStatement
        // handler, so joining them with else yields if (a) {...} else if (b) {...} else {...}.
        for (int i = 0; i < node.getIfBlocks().size(); i++) {
            statements.push(scope.pop());
        }

        final String block =
                Joiner.on(" else ")
                      .appendTo(builder, statements)
                      .append(elseBlock)
                      .toString();

        scope.push(block);
    }

    @Override
    public boolean visit(ReturnStatement node, StackScope<String> scope) {
        // Children are visited so that the returned expression, if any, is on the stack.
        return true;
    }

    @Override
    public void visitEnd(ReturnStatement node, StackScope<String> scope) {
        // A NOOP expression pushed nothing, so only a real returned expression is popped; popping
        // in the NOOP case would take another node's text.
        scope.push(node.getExpression() == Expression.NOOP ? "return;\n" : "return " + scope.pop() + ";\n");
    }

    @Override
    public void visitEnd(VariableDeclaration node, StackScope<String> scope) {
        pushDeclaration(scope, node.getLocalInfo(), node.getAssignment());
    }

    @Override
    public void visitEnd(VariableDeclarationStatements node, StackScope<String> scope) {
        pushDeclarations(scope, node.getType(), node.getDeclarations().size());
    }

    @Override
    public void visitEnd(SoqlExpression node, StackScope<String> output) {
        output.push("[" + node.getCanonicalQuery() + "]");
    }

    @Override
    public void visitEnd(SoslExpression node, StackScope<String> output) {
        output.push("[" + node.getCanonicalQuery() + "]");
    }

    @Override
    public void visitEnd(CatchBlockStatement node, StackScope<String> output) {
        // The leading space lets this text be appended straight after the try block's closing
        // brace.
        output.push(" catch (" + node.getVariable().getType() + " " +  node.getVariable().getName() + ") " + output.pop());
    }

    @Override
    public void visitEnd(TryCatchFinallyBlockStatement node, StackScope<String> output) {
        // Expects the stack to hold, from the top down, the finally block, one entry per catch
        // block, then the try block. The deque puts them back in the order try, catches, finally.
        final Deque<String> statements = new ArrayDeque<>();
        statements.push(" finally " + output.pop() + "\n");
        for (int i = 0; i < node.getCatchBlocks().size(); i++) {
            statements.push(output.pop());
        }
        statements.push("try " + output.pop());

        output.push(statements.stream().collect(Collectors.joining("")));
    }

    @Override
    public void visitEnd(SuperMethodCallExpression node, StackScope<String> output) {
        // Only the arguments are popped, and the call is printed as super followed by them.
        output.push("super" + getMethodCallTail(output, node.getNumParameters()));
    }

    @Override
    public void visitEnd(ThisMethodCallExpression node, StackScope<String> output) {
        output.push("this" + getMethodCallTail(output, node.getNumParameters()));
    }

    @Override
    public void visitEnd(SuperVariableExpression node, StackScope<String> output) {
        output.push("super");
    }

    @Override
    public void visitEnd(ThisVariableExpression node, StackScope<String> output) {
        output.push("this");
    }

    /**
     * Either branch leaves exactly one entry. With an initializer, the top entry is dropped and
     * the one beneath becomes the text after =, giving x = 5. Without one, a single entry is
     * dropped and only the name remains.
     */
    private void pushDeclaration(StackScope<String> scope, Variable variable, Expression assignment) {
        final String name;
        if (assignment != Expression.NOOP) {
            scope.pop();
            name = variable.getName() + " = " + scope.pop();
        } else {
            scope.pop();
            name = variable.getName();
        }
        scope.push(name);
    }

    /**
     * Joins the per-declaration texts after the type and a space: type Integer with a = 1 and b
     * gives Integer a = 1, b; followed by a newline.
     */
    private void pushDeclarations(StackScope<String> scope, TypeInfo type, int declarationSize) {
        final Deque<String> declarations = new ArrayDeque<>();
        for (int i = 0; i < declarationSize; i++) {
            declarations.push(scope.pop());
        }

        final String declaration =
                declarations.stream()
                            .collect(Collectors.joining(", ", type + " ", ";\n"));

        scope.push(declaration);
    }

    /**
     * Pops parameterSize arguments, restores their source order by pushing each onto the deque's
     * front, and joins them with the MoreStrings collector. With zero arguments nothing is popped.
     */
    private String getMethodCallTail(StackScope<String> scope, int parameterSize) {
        final Deque<String> params = new ArrayDeque<>();
        for (int i = 0; i < parameterSize; i++) {
            params.push(scope.pop());
        }

        return params.stream().collect(MoreStrings.ON_COMMA_AND_SPACE_ENCLOSING_PARENTHESES);
    }
}
