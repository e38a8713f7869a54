/*
 * Gives each node type a pair of hooks, visit and visitEnd, which that node's traverse calls
 * around its own children. The statement nodes in this package call visit, walk their children
 * only on true, then call visitEnd. Every visit here returns defaultVisit and every visitEnd does
 * nothing. A subclass therefore changes descent everywhere by overriding defaultVisit, and handles
 * one node type by overriding that type's pair. Overloads are chosen at compile time from the type
 * a node passes as this, so each node class needs a pair of its own here.
 */
package apex.jorje.semantic.ast.visitor;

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
import apex.jorje.semantic.ast.expression.EmptyReferenceExpression;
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
import apex.jorje.semantic.ast.member.Field;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.Property;
import apex.jorje.semantic.ast.statement.BlockStatement;
import apex.jorje.semantic.ast.statement.BreakStatement;
import apex.jorje.semantic.ast.statement.CatchBlockStatement;
import apex.jorje.semantic.ast.statement.ContinueStatement;
import apex.jorje.semantic.ast.statement.DmlStatement;
import apex.jorje.semantic.ast.statement.DoLoopStatement;
import apex.jorje.semantic.ast.statement.ElseWhenBlock;
import apex.jorje.semantic.ast.statement.ExpressionStatement;
import apex.jorje.semantic.ast.statement.FieldDeclaration;
import apex.jorje.semantic.ast.statement.FieldDeclarationStatements;
import apex.jorje.semantic.ast.statement.ForEachStatement;
import apex.jorje.semantic.ast.statement.ForLoopStatement;
import apex.jorje.semantic.ast.statement.IfBlockStatement;
import apex.jorje.semantic.ast.statement.IfElseBlockStatement;
import apex.jorje.semantic.ast.statement.ReturnStatement;
import apex.jorje.semantic.ast.statement.RunAsBlockStatement;
import apex.jorje.semantic.ast.statement.SwitchStatement;
import apex.jorje.semantic.ast.statement.ThrowStatement;
import apex.jorje.semantic.ast.statement.TryCatchFinallyBlockStatement;
import apex.jorje.semantic.ast.statement.TypeWhenBlock;
import apex.jorje.semantic.ast.statement.ValueWhenBlock;
import apex.jorje.semantic.ast.statement.VariableDeclaration;
import apex.jorje.semantic.ast.statement.VariableDeclarationStatements;
import apex.jorje.semantic.ast.statement.WhenCases;
import apex.jorje.semantic.ast.statement.WhileLoopStatement;

/**
 * Visits the nodes of a tree. For each node type, visit runs before the node's children and tells
 * whether to descend into them; visitEnd runs after them, whatever visit returned. By default a
 * visitor does not descend, so a traversal sees only the node it starts from; visitors that walk
 * a whole tree return true from defaultVisit.
 */
public class AstVisitor<T extends Scope> {

    /**
     * This is the only switch behind every hook that is not overridden. Overriding it to return
     * true makes all of them descend, while an overridden visit for one type decides descent for
     * that type alone.
     */
    protected boolean defaultVisit() {
        return false;
    }

    public boolean visit(UserClass node, T scope) { return defaultVisit(); }
    /**
     * visitEnd hooks run even after visit returned false. A subclass can therefore pair setup in
     * visit with cleanup in visitEnd without tracking whether it descended.
     */
    public void visitEnd(UserClass node, T scope) { }

    public boolean visit(UserInterface node, T scope) { return defaultVisit(); }
    public void visitEnd(UserInterface node, T scope) { }

    public boolean visit(UserEnum node, T scope) { return defaultVisit(); }
    public void visitEnd(UserEnum node, T scope) { }

    public boolean visit(UserTrigger node, T scope) { return defaultVisit(); }
    public void visitEnd(UserTrigger node, T scope) { }

    public boolean visit(Method node, T scope) { return defaultVisit(); }
    public void visitEnd(Method node, T scope) { }

    public boolean visit(Field node, T scope) { return defaultVisit(); }
    public void visitEnd(Field node, T scope) { }

    public boolean visit(Property node, T scope) { return defaultVisit(); }
    public void visitEnd(Property node, T scope) { }

    public boolean visit(ArrayLoadExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(ArrayLoadExpression node, T scope) { }

    public boolean visit(ArrayStoreExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(ArrayStoreExpression node, T scope) { }

    public boolean visit(AssignmentExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(AssignmentExpression node, T scope) { }

    public boolean visit(BinaryExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(BinaryExpression node, T scope) { }

    public boolean visit(BooleanExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(BooleanExpression node, T scope) { }

    public boolean visit(CastExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(CastExpression node, T scope) { }

    public boolean visit(ClassRefExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(ClassRefExpression node, T scope) { }

    public boolean visit(EmptyReferenceExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(EmptyReferenceExpression node, T scope) { }

    public boolean visit(InstanceOfExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(InstanceOfExpression node, T scope) { }

    public boolean visit(JavaVariableExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(JavaVariableExpression node, T scope) { }

    public boolean visit(LiteralExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(LiteralExpression node, T scope) { }

    public boolean visit(MethodCallExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(MethodCallExpression node, T scope) { }

    public boolean visit(NestedExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(NestedExpression node, T scope) { }

    public boolean visit(NewKeyValueObjectExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(NewKeyValueObjectExpression node, T scope) { }

    public boolean visit(NewListInitExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(NewListInitExpression node, T scope) { }

    public boolean visit(NewListLiteralExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(NewListLiteralExpression node, T scope) { }

    public boolean visit(NewMapInitExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(NewMapInitExpression node, T scope) { }

    public boolean visit(NewMapLiteralExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(NewMapLiteralExpression node, T scope) { }

    public boolean visit(NewObjectExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(NewObjectExpression node, T scope) { }

    public boolean visit(NewSetInitExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(NewSetInitExpression node, T scope) { }

    public boolean visit(NewSetLiteralExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(NewSetLiteralExpression node, T scope) { }

    public boolean visit(PackageVersionExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(PackageVersionExpression node, T scope) { }

    public boolean visit(PostfixExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(PostfixExpression node, T scope) { }

    public boolean visit(PrefixExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(PrefixExpression node, T scope) { }

    public boolean visit(ReferenceExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(ReferenceExpression node, T scope) { }

    public boolean visit(SoqlExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(SoqlExpression node, T scope) { }

    public boolean visit(SoslExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(SoslExpression node, T scope) { }

    public boolean visit(SuperMethodCallExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(SuperMethodCallExpression node, T scope) { }

    public boolean visit(SuperVariableExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(SuperVariableExpression node, T scope) { }

    public boolean visit(TernaryExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(TernaryExpression node, T scope) { }

    public boolean visit(ThisMethodCallExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(ThisMethodCallExpression node, T scope) { }

    public boolean visit(ThisVariableExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(ThisVariableExpression node, T scope) { }

    public boolean visit(TriggerVariableExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(TriggerVariableExpression node, T scope) { }

    public boolean visit(VariableExpression node, T scope) { return defaultVisit(); }
    public void visitEnd(VariableExpression node, T scope) { }

    public boolean visit(BlockStatement node, T scope) { return defaultVisit(); }
    public void visitEnd(BlockStatement node, T scope) { }

    public boolean visit(BreakStatement node, T scope) { return defaultVisit(); }
    public void visitEnd(BreakStatement node, T scope) { }

    public boolean visit(CatchBlockStatement node, T scope) { return defaultVisit(); }
    public void visitEnd(CatchBlockStatement node, T scope) { }

    public boolean visit(ContinueStatement node, T scope) { return defaultVisit(); }
    public void visitEnd(ContinueStatement node, T scope) { }

    public boolean visit(DmlStatement node, T scope) { return defaultVisit(); }
    public void visitEnd(DmlStatement node, T scope) { }

    public boolean visit(DoLoopStatement node, T scope) { return defaultVisit(); }
    public void visitEnd(DoLoopStatement node, T scope) { }

    public boolean visit(ElseWhenBlock node, T scope) { return defaultVisit(); }
    public void visitEnd(ElseWhenBlock node, T scope) { }

    public boolean visit(ExpressionStatement node, T scope) { return defaultVisit(); }
    public void visitEnd(ExpressionStatement node, T scope) { }

    public boolean visit(FieldDeclaration node, T scope) { return defaultVisit(); }
    public void visitEnd(FieldDeclaration node, T scope) { }

    public boolean visit(FieldDeclarationStatements node, T scope) { return defaultVisit(); }
    public void visitEnd(FieldDeclarationStatements node, T scope) { }

    public boolean visit(ForEachStatement node, T scope) { return defaultVisit(); }
    public void visitEnd(ForEachStatement node, T scope) { }

    public boolean visit(ForLoopStatement node, T scope) { return defaultVisit(); }
    public void visitEnd(ForLoopStatement node, T scope) { }

    public boolean visit(IfBlockStatement node, T scope) { return defaultVisit(); }
    public void visitEnd(IfBlockStatement node, T scope) { }

    public boolean visit(IfElseBlockStatement node, T scope) { return defaultVisit(); }
    public void visitEnd(IfElseBlockStatement node, T scope) { }

    public boolean visit(ReturnStatement node, T scope) { return defaultVisit(); }
    public void visitEnd(ReturnStatement node, T scope) { }

    public boolean visit(RunAsBlockStatement node, T scope) { return defaultVisit(); }
    public void visitEnd(RunAsBlockStatement node, T scope) { }

    /**
     * For a switch, the type-matching and value-matching branches get their own pairs further
     * down, so a visitor can tell them apart.
     */
    public boolean visit(SwitchStatement node, T scope) { return defaultVisit(); }
    public void visitEnd(SwitchStatement node, T scope) { }

    /**
     * ThrowStatement calls this pair. A true result walks the thrown expression, so a visitor sees
     * visit(throw), the expression's hooks, then visitEnd(throw).
     */
    public boolean visit(ThrowStatement node, T scope) { return defaultVisit(); }
    public void visitEnd(ThrowStatement node, T scope) { }

    /**
     * A true result walks the try block, each catch block in order, then the finally block, which
     * exists even when the source has none. With one catch and descent on, the calls are:
     * visit(try), then the hooks of the try block, the catch block and the finally block, then
     * visitEnd(try).
     */
    public boolean visit(TryCatchFinallyBlockStatement node, T scope) { return defaultVisit(); }
    public void visitEnd(TryCatchFinallyBlockStatement node, T scope) { }

    /**
     * A true result walks only the branch's block. The type reference and the local it declares
     * are not passed to the visitor.
     */
    public boolean visit(TypeWhenBlock node, T scope) { return defaultVisit(); }
    public void visitEnd(TypeWhenBlock node, T scope) { }

    /**
     * A true result walks each case value first, through the two WhenCases pairs below, and then
     * the block.
     */
    public boolean visit(ValueWhenBlock node, T scope) { return defaultVisit(); }
    public void visitEnd(ValueWhenBlock node, T scope) { }

    /**
     * A true result walks the initializer, or Expression.NOOP when there is none, and then the
     * store expression built from the variable's name.
     */
    public boolean visit(VariableDeclaration node, T scope) { return defaultVisit(); }
    public void visitEnd(VariableDeclaration node, T scope) { }

    /**
     * A true result walks each declaration in source order. The modifiers node is not walked, so
     * overriding the modifier-related hooks sees nothing from here.
     */
    public boolean visit(VariableDeclarationStatements node, T scope) { return defaultVisit(); }
    public void visitEnd(VariableDeclarationStatements node, T scope) { }

    /**
     * The return value has no effect for this node. An identifier case has no children, so
     * visitEnd follows visit at once.
     */
    public boolean visit(WhenCases.IdentifierCase node, T scope) { return defaultVisit(); }
    public void visitEnd(WhenCases.IdentifierCase node, T scope) { }

    /**
     * A true result walks the literal expression that the case wraps.
     */
    public boolean visit(WhenCases.LiteralCase node, T scope) { return defaultVisit(); }
    public void visitEnd(WhenCases.LiteralCase node, T scope) { }

    /**
     * A true result walks the condition and then the body, in that order, matching the order of
     * validation.
     */
    public boolean visit(WhileLoopStatement node, T scope) { return defaultVisit(); }
    public void visitEnd(WhileLoopStatement node, T scope) { }
}
