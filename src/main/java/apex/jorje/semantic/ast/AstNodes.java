/*
 * Turns parse-tree nodes into semantic nodes by matching on each node's case and calling the
 * matching constructor or factory. The parent is passed along so each new node knows its defining
 * node. create(CompilationUnit, SourceFile) is the entry for a whole file and yields the declared
 * type, with no parent node. The list helpers map each element through the single-node create in
 * order. A NewExpr is dispatched a second time, on its creator, to pick among the collection and
 * object forms. The class holds no fields besides its instance, so the shared object from get()
 * carries nothing between calls.
 */
package apex.jorje.semantic.ast;

import apex.jorje.data.Location;
import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.NewObject;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.semantic.ast.compilation.Compilation;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.compilation.UserEnum;
import apex.jorje.semantic.ast.compilation.UserInterface;
import apex.jorje.semantic.ast.compilation.UserTrigger;
import apex.jorje.semantic.ast.expression.ArrayLoadExpression;
import apex.jorje.semantic.ast.expression.ArrayStoreExpression;
import apex.jorje.semantic.ast.expression.AssignmentExpression;
import apex.jorje.semantic.ast.expression.BinaryExpression;
import apex.jorje.semantic.ast.expression.BooleanExpression;
import apex.jorje.semantic.ast.expression.CastExpression;
import apex.jorje.semantic.ast.expression.ClassRefExpression;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.expression.InstanceOfExpression;
import apex.jorje.semantic.ast.expression.JavaVariableExpression;
import apex.jorje.semantic.ast.expression.LiteralExpression;
import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.expression.NestedExpression;
import apex.jorje.semantic.ast.expression.NewKeyValueObjectExpression;
import apex.jorje.semantic.ast.expression.NewListInitExpression;
import apex.jorje.semantic.ast.expression.NewListLiteralExpression;
import apex.jorje.semantic.ast.expression.NewMapInitExpression;
import apex.jorje.semantic.ast.expression.NewMapLiteralExpression;
import apex.jorje.semantic.ast.expression.NewObjectExpression;
import apex.jorje.semantic.ast.expression.NewSetInitExpression;
import apex.jorje.semantic.ast.expression.NewSetLiteralExpression;
import apex.jorje.semantic.ast.expression.PackageVersionExpression;
import apex.jorje.semantic.ast.expression.PostfixExpression;
import apex.jorje.semantic.ast.expression.PrefixExpression;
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
import apex.jorje.semantic.ast.statement.ContinueStatement;
import apex.jorje.semantic.ast.statement.DmlStatement;
import apex.jorje.semantic.ast.statement.DoLoopStatement;
import apex.jorje.semantic.ast.statement.ExpressionStatement;
import apex.jorje.semantic.ast.statement.ForEachStatement;
import apex.jorje.semantic.ast.statement.ForLoopStatement;
import apex.jorje.semantic.ast.statement.IfElseBlockStatement;
import apex.jorje.semantic.ast.statement.ReturnStatement;
import apex.jorje.semantic.ast.statement.RunAsBlockStatement;
import apex.jorje.semantic.ast.statement.Statement;
import apex.jorje.semantic.ast.statement.SwitchStatement;
import apex.jorje.semantic.ast.statement.ThrowStatement;
import apex.jorje.semantic.ast.statement.TryCatchFinallyBlockStatement;
import apex.jorje.semantic.ast.statement.VariableDeclarationStatements;
import apex.jorje.semantic.ast.statement.WhileLoopStatement;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.exception.UnexpectedCodePathException;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Builds the semantic nodes of a parse tree, each with the node it belongs to.
 */
public final class AstNodes {
    /**
     * The only instance. The private constructor keeps others from being made, and the class has
     * no other fields, so sharing it carries no state from one call to the next.
     */
    private static final AstNodes INSTANCE = new AstNodes();

    private AstNodes() {
    }

    /**
     * Each call returns the same object.
     */
    public static AstNodes get() {
        return INSTANCE;
    }

    /**
     * The node of the declared type; null for a unit the parser found nothing usable in.
     */
    public Compilation create(CompilationUnit unit, SourceFile source) {
        // Dispatches on the unit's case. Top-level class, interface and enum nodes get a null
        // enclosing compilation, which leaves their TypeInfo with no enclosing type and marks them
        // as top level.
        return unit.match(new CompilationUnit.MatchBlock<Compilation>() {
            @Override
            public Compilation _case(CompilationUnit.ClassDeclUnit x) {
                return new UserClass(null, source, x.body);
            }

            @Override
            public Compilation _case(CompilationUnit.InterfaceDeclUnit x) {
                return new UserInterface(null, source, x.body);
            }

            @Override
            public Compilation _case(CompilationUnit.EnumDeclUnit x) {
                return new UserEnum(null, source, x.body);
            }

            @Override
            public Compilation _case(CompilationUnit.TriggerDeclUnit x) {
                // A trigger takes the whole unit rather than a body, unlike the three declaration
                // cases above.
                return new UserTrigger(source, x);
            }

            @Override
            public Compilation _case(CompilationUnit.InvalidDeclUnit x) {
                // Callers must handle the null. No placeholder node and no error is produced here
                // for an invalid unit.
                return null;
            }
        });
    }

    /**
     * Keeps order: element i of the result is built from exprs.get(i), all with the same parent.
     * An empty list gives an empty list.
     */
    public List<Expression> createExpressions(AstNode parent, List<Expr> exprs) {
        return exprs.stream().map(expr -> create(parent, expr)).collect(Collectors.toList());
    }

    /**
     * An expression that is assigned to: a variable or list element is built as a store.
     */
    public Expression createStore(AstNode parent, Expr expr) {
        // Only the two assignable forms differ from create. A VariableExpr goes to
        // VariableExpression.createStore instead of createLoad, and an ArrayExpr becomes an
        // ArrayStoreExpression instead of an ArrayLoadExpression. Any other expression, such as a
        // method call on the left of an assignment, is built exactly as a read through create.
        return expr instanceof Expr.VariableExpr ? VariableExpression.createStore(parent, (Expr.VariableExpr) expr)
                : expr instanceof Expr.ArrayExpr ? new ArrayStoreExpression(parent, (Expr.ArrayExpr) expr)
                : create(parent, expr);
    }

    public Expression create(AstNode parent, Expr expr) {
        // Each case maps one-to-one onto a node class, with three exceptions: variables go through
        // the load factory, array access becomes a load node, and NewExpr is dispatched again on
        // its creator.
        return expr.match(new Expr.MatchBlock<Expression>() {
            @Override public Expression _case(Expr.AssignmentExpr x) { return new AssignmentExpression(parent, x); }
            @Override public Expression _case(Expr.BinaryExpr x) { return new BinaryExpression(parent, x); }
            @Override public Expression _case(Expr.BooleanExpr x) { return new BooleanExpression(parent, x); }
            @Override public Expression _case(Expr.PrefixExpr x) { return new PrefixExpression(parent, x); }
            @Override public Expression _case(Expr.PostfixExpr x) { return new PostfixExpression(parent, x); }
            @Override public Expression _case(Expr.TernaryExpr x) { return new TernaryExpression(parent, x); }
            @Override public Expression _case(Expr.CastExpr x) { return new CastExpression(parent, x); }
            @Override public Expression _case(Expr.InstanceOf x) { return new InstanceOfExpression(parent, x); }
            @Override public Expression _case(Expr.ClassRefExpr x) { return new ClassRefExpression(parent, x); }
            // Variable reads go through a static factory rather than a constructor. createStore
            // uses the matching store factory for assignment targets.
            @Override public Expression _case(Expr.VariableExpr x) { return VariableExpression.createLoad(parent, x); }
            @Override public Expression _case(Expr.MethodCallExpr x) { return new MethodCallExpression(parent, x); }
            @Override public Expression _case(Expr.JavaVariableExpr x) { return new JavaVariableExpression(parent, x); }
            @Override public Expression _case(Expr.SuperMethodCallExpr x) { return new SuperMethodCallExpression(parent, x); }
            @Override public Expression _case(Expr.SuperVariableExpr x) { return new SuperVariableExpression(parent, x); }
            @Override public Expression _case(Expr.ThisMethodCallExpr x) { return new ThisMethodCallExpression(parent, x); }
            @Override public Expression _case(Expr.ThisVariableExpr x) { return new ThisVariableExpression(parent, x); }
            @Override public Expression _case(Expr.TriggerVariableExpr x) { return new TriggerVariableExpression(parent, x); }
            @Override public Expression _case(Expr.ArrayExpr x) { return new ArrayLoadExpression(parent, x); }
            @Override public Expression _case(Expr.PackageVersionExpr x) { return new PackageVersionExpression(parent, x); }
            @Override public Expression _case(Expr.LiteralExpr x) { return new LiteralExpression(parent, x); }
            // Calls the private overload, because the node class for a NewExpr depends on its
            // creator case, not on the NewExpr itself.
            @Override public Expression _case(Expr.NewExpr x) { return create(parent, x); }
            @Override public Expression _case(Expr.NestedExpr x) { return new NestedExpression(parent, x); }
            @Override public Expression _case(Expr.SoqlExpr x) { return new SoqlExpression(parent, x); }
            @Override public Expression _case(Expr.SoslExpr x) { return new SoslExpression(parent, x); }

            @Override
            public Expression _case(Expr.JavaMethodCallExpr x) {
                // Throws instead of returning a node, so a JavaMethodCallExpr anywhere in the tree
                // aborts building the expression that contains it.
                throw new UnexpectedCodePathException("the parser makes no Java method calls");
            }
        });
    }

    /**
     * Each node receives both the outer NewExpr and its creator case. It can therefore read the
     * creator's contents and whatever the NewExpr itself carries, such as its location.
     */
    private Expression create(AstNode parent, Expr.NewExpr expr) {
        return expr.creator.match(new NewObject.MatchBlock<Expression>() {
            @Override public Expression _case(NewObject.NewListInit x) { return new NewListInitExpression(parent, expr, x); }
            @Override public Expression _case(NewObject.NewListLiteral x) { return new NewListLiteralExpression(parent, expr, x); }
            @Override public Expression _case(NewObject.NewSetInit x) { return new NewSetInitExpression(parent, expr, x); }
            @Override public Expression _case(NewObject.NewSetLiteral x) { return new NewSetLiteralExpression(parent, expr, x); }
            @Override public Expression _case(NewObject.NewMapInit x) { return new NewMapInitExpression(parent, expr, x); }
            @Override public Expression _case(NewObject.NewMapLiteral x) { return new NewMapLiteralExpression(parent, expr, x); }
            @Override public Expression _case(NewObject.NewKeyValue x) { return new NewKeyValueObjectExpression(parent, expr, x); }
            @Override public Expression _case(NewObject.NewStandard x) { return new NewObjectExpression(parent, expr, x); }
        });
    }

    /**
     * Same contract as createExpressions: order kept, one statement per element, a shared parent,
     * and an empty list in for an empty list out.
     */
    public List<Statement> createStatements(AstNode parent, List<Stmnt> stmnts) {
        return stmnts.stream().map(stmnt -> create(parent, stmnt)).collect(Collectors.toList());
    }

    public Statement create(AstNode parent, Stmnt stmnt) {
        return stmnt.match(new Stmnt.MatchBlock<Statement>() {
            @Override
            public Statement _case(Stmnt.BlockStmnt x) {
                // Blocks are built with a builder whose defining node is the parent. Compilation
                // uses the same path for initialiser blocks in a type body.
                return BlockStatement.builder().setDefiningNode(parent).setStmnt(x).build();
            }

            @Override
            public Statement _case(Stmnt.VariableDeclStmnt x) {
                // Only the location and the declarations are passed, not the statement node
                // itself.
                return new VariableDeclarationStatements(parent, x.loc, x.variableDecls);
            }

            @Override public Statement _case(Stmnt.ExpressionStmnt x) { return new ExpressionStatement(parent, x); }
            @Override public Statement _case(Stmnt.IfElseStmnt x) { return new IfElseBlockStatement(parent, x); }
            @Override public Statement _case(Stmnt.ForLoop x) { return new ForLoopStatement(parent, x); }
            @Override public Statement _case(Stmnt.ForEachStmnt x) { return new ForEachStatement(parent, x); }
            @Override public Statement _case(Stmnt.WhileLoop x) { return new WhileLoopStatement(parent, x); }
            @Override public Statement _case(Stmnt.DoLoop x) { return new DoLoopStatement(parent, x); }
            @Override public Statement _case(Stmnt.TryCatchFinallyBlock x) { return new TryCatchFinallyBlockStatement(parent, x); }
            @Override public Statement _case(Stmnt.ReturnStmnt x) { return new ReturnStatement(parent, x); }
            @Override public Statement _case(Stmnt.ThrowStmnt x) { return new ThrowStatement(parent, x); }
            @Override public Statement _case(Stmnt.BreakStmnt x) { return new BreakStatement(parent, x); }
            @Override public Statement _case(Stmnt.ContinueStmnt x) { return new ContinueStatement(parent, x); }
            // All five single-operand DML forms build the same DmlStatement from the location and
            // one-element operand list. The kind of operation (insert, update, upsert, delete,
            // undelete) is not passed to the node.
            @Override public Statement _case(Stmnt.DmlInsertStmnt x) { return dml(x.loc, x.expr); }
            @Override public Statement _case(Stmnt.DmlUpdateStmnt x) { return dml(x.loc, x.expr); }
            @Override public Statement _case(Stmnt.DmlUpsertStmnt x) { return dml(x.loc, x.expr); }
            @Override public Statement _case(Stmnt.DmlDeleteStmnt x) { return dml(x.loc, x.expr); }
            @Override public Statement _case(Stmnt.DmlUndeleteStmnt x) { return dml(x.loc, x.expr); }
            // Merge is the only form with two operands. They go into the list in the order expr1,
            // then expr2.
            @Override public Statement _case(Stmnt.DmlMergeStmnt x) { return dml(x.loc, x.expr1, x.expr2); }
            @Override public Statement _case(Stmnt.RunAsBlock x) { return new RunAsBlockStatement(parent, x); }
            @Override public Statement _case(Stmnt.SwitchStmnt x) { return new SwitchStatement(parent, x); }

            // Copies the varargs into an immutable list, so the statement's operands cannot be
            // added to or removed after construction. The list has one element for the
            // single-operand forms and two for merge.
            private Statement dml(Location loc, Expr... exprs) {
                return new DmlStatement(parent, loc, ImmutableList.copyOf(exprs));
            }
        });
    }
}
