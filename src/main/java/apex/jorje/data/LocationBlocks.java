/*
 * Holds one stateless matcher per parse-tree or error sum type, each returning the Location of
 * whichever variant it is given, so callers get a position without switching on variant classes
 * themselves. Almost every case reads the node's loc field directly; the exceptions are the
 * if/else statement, which borrows the location of its first if block, and written types, which
 * are located from their names or, for arrays, from the element type.
 */
package apex.jorje.data;

import apex.jorje.data.ast.AnnotationValue;
import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.TypeRefs;
import apex.jorje.data.ast.WhenCase;
import apex.jorje.data.errors.LexicalError;
import apex.jorje.data.errors.SyntaxError;
import apex.jorje.data.errors.UserError;

/**
 * The matchers that read the location of each parse-tree variant.
 */
final class LocationBlocks {

    /**
     * Every statement kind other than if/else answers with the loc field stored on the node, so
     * the reported position is exactly what was stored when the node was built.
     */
    public static final Stmnt.MatchBlock<Location> STATEMENT_LOC = new Stmnt.MatchBlock<Location>() {
        @Override public Location _case(Stmnt.BlockStmnt x) { return x.loc; }
        @Override public Location _case(Stmnt.ExpressionStmnt x) { return x.loc; }
        @Override public Location _case(Stmnt.VariableDeclStmnt x) { return x.loc; }
        // Locates the whole if/else at its first if block through Locations.from; this assumes
        // ifBlocks holds at least one block, since get(0) on an empty list throws.
        @Override public Location _case(Stmnt.IfElseStmnt x) { return Locations.from(x.ifBlocks.get(0)); }
        @Override public Location _case(Stmnt.ForLoop x) { return x.loc; }
        @Override public Location _case(Stmnt.ForEachStmnt x) { return x.loc; }
        @Override public Location _case(Stmnt.WhileLoop x) { return x.loc; }
        @Override public Location _case(Stmnt.DoLoop x) { return x.loc; }
        @Override public Location _case(Stmnt.TryCatchFinallyBlock x) { return x.loc; }
        @Override public Location _case(Stmnt.ReturnStmnt x) { return x.loc; }
        @Override public Location _case(Stmnt.ThrowStmnt x) { return x.loc; }
        @Override public Location _case(Stmnt.BreakStmnt x) { return x.loc; }
        @Override public Location _case(Stmnt.ContinueStmnt x) { return x.loc; }
        @Override public Location _case(Stmnt.DmlInsertStmnt x) { return x.loc; }
        @Override public Location _case(Stmnt.DmlUpdateStmnt x) { return x.loc; }
        @Override public Location _case(Stmnt.DmlUpsertStmnt x) { return x.loc; }
        @Override public Location _case(Stmnt.DmlDeleteStmnt x) { return x.loc; }
        @Override public Location _case(Stmnt.DmlUndeleteStmnt x) { return x.loc; }
        @Override public Location _case(Stmnt.DmlMergeStmnt x) { return x.loc; }
        @Override public Location _case(Stmnt.RunAsBlock x) { return x.loc; }
        @Override public Location _case(Stmnt.SwitchStmnt x) { return x.loc; }
    };

    /**
     * Expression locations come straight from each node's loc, so a nested expression such as (a +
     * b) reports the span stored on the NestedExpr itself, not that of the inner BinaryExpr.
     */
    public static final Expr.MatchBlock<Location> EXPRESSION_LOC = new Expr.MatchBlock<Location>() {
        @Override public Location _case(Expr.AssignmentExpr x) { return x.loc; }
        @Override public Location _case(Expr.BinaryExpr x) { return x.loc; }
        @Override public Location _case(Expr.BooleanExpr x) { return x.loc; }
        @Override public Location _case(Expr.PrefixExpr x) { return x.loc; }
        @Override public Location _case(Expr.PostfixExpr x) { return x.loc; }
        @Override public Location _case(Expr.TernaryExpr x) { return x.loc; }
        @Override public Location _case(Expr.CastExpr x) { return x.loc; }
        @Override public Location _case(Expr.InstanceOf x) { return x.loc; }
        @Override public Location _case(Expr.ClassRefExpr x) { return x.loc; }
        @Override public Location _case(Expr.VariableExpr x) { return x.loc; }
        @Override public Location _case(Expr.MethodCallExpr x) { return x.loc; }
        @Override public Location _case(Expr.JavaMethodCallExpr x) { return x.loc; }
        @Override public Location _case(Expr.JavaVariableExpr x) { return x.loc; }
        @Override public Location _case(Expr.SuperMethodCallExpr x) { return x.loc; }
        @Override public Location _case(Expr.SuperVariableExpr x) { return x.loc; }
        @Override public Location _case(Expr.ThisMethodCallExpr x) { return x.loc; }
        @Override public Location _case(Expr.ThisVariableExpr x) { return x.loc; }
        @Override public Location _case(Expr.TriggerVariableExpr x) { return x.loc; }
        @Override public Location _case(Expr.ArrayExpr x) { return x.loc; }
        @Override public Location _case(Expr.PackageVersionExpr x) { return x.loc; }
        @Override public Location _case(Expr.LiteralExpr x) { return x.loc; }
        @Override public Location _case(Expr.NewExpr x) { return x.loc; }
        @Override public Location _case(Expr.NestedExpr x) { return x.loc; }
        @Override public Location _case(Expr.SoqlExpr x) { return x.loc; }
        @Override public Location _case(Expr.SoslExpr x) { return x.loc; }
    };

    /**
     * Every compilation-unit kind, the invalid one included, answers with its stored loc, so a
     * caller can place a unit without first checking that it is valid.
     */
    public static final CompilationUnit.MatchBlock<Location> COMPILATION_UNIT_LOC = new CompilationUnit.MatchBlock<Location>() {
        @Override public Location _case(CompilationUnit.ClassDeclUnit x) { return x.loc; }
        @Override public Location _case(CompilationUnit.InterfaceDeclUnit x) { return x.loc; }
        @Override public Location _case(CompilationUnit.EnumDeclUnit x) { return x.loc; }
        @Override public Location _case(CompilationUnit.TriggerDeclUnit x) { return x.loc; }
        @Override public Location _case(CompilationUnit.InvalidDeclUnit x) { return x.loc; }
    };

    /**
     * Each literal kind of annotation value reports its own stored location.
     */
    public static final AnnotationValue.MatchBlock<Location> ANNOTATION_VALUE_LOC = new AnnotationValue.MatchBlock<Location>() {
        @Override public Location _case(AnnotationValue.TrueAnnotationValue x) { return x.loc; }
        @Override public Location _case(AnnotationValue.FalseAnnotationValue x) { return x.loc; }
        @Override public Location _case(AnnotationValue.StringAnnotationValue x) { return x.loc; }
        @Override public Location _case(AnnotationValue.IntegerAnnotationValue x) { return x.loc; }
    };

    /**
     * Both when-case forms, literal and identifier, report their stored location.
     */
    public static final WhenCase.MatchBlock<Location> WHEN_CASE_LOC = new WhenCase.MatchBlock<Location>() {
        @Override public Location _case(WhenCase.LiteralCase x) { return x.loc; }
        @Override public Location _case(WhenCase.IdentifierCase x) { return x.loc; }
    };

    /**
     * The three error matchers follow the same pattern as the tree ones, so a lexical, syntax or
     * user error is placed in the source the same way as a node.
     */
    public static final LexicalError.MatchBlock<Location> LEXICAL_ERROR_LOC = new LexicalError.MatchBlock<Location>() {
        @Override public Location _case(LexicalError.UnrecognizedSymbol x) { return x.loc; }
        @Override public Location _case(LexicalError.InvalidToken x) { return x.loc; }
    };

    /**
     * Unexpected tokens, missing tokens and an unexpected end of input are all placed at their
     * stored loc.
     */
    public static final SyntaxError.MatchBlock<Location> SYNTAX_ERROR_LOC = new SyntaxError.MatchBlock<Location>() {
        @Override public Location _case(SyntaxError.UnexpectedToken x) { return x.loc; }
        @Override public Location _case(SyntaxError.MissingToken x) { return x.loc; }
        @Override public Location _case(SyntaxError.UnexpectedEof x) { return x.loc; }
    };

    /**
     * Unsupported syntax and over-long identifiers are both placed at their stored loc.
     */
    public static final UserError.MatchBlock<Location> USER_ERROR_LOC = new UserError.MatchBlock<Location>() {
        @Override public Location _case(UserError.UnsupportedSyntax x) { return x.loc; }
        @Override public Location _case(UserError.IdentifierTooLong x) { return x.loc; }
    };

    /**
     * A written type spans its names; one written with no names has no location.
     */
    public static final TypeRef.Visitor<Location> TYPE_REF_LOC = new TypeRef.Visitor<Location>() {
        // Java and class types both pass their name list to Locations.from; type arguments are not
        // part of that list, so for Map<String, Account> the location comes from the name Map
        // alone.
        @Override public Location visit(TypeRefs.JavaTypeRef typeRef) { return Locations.from(typeRef.getNames()); }
        @Override public Location visit(TypeRefs.ClassTypeRef typeRef) { return Locations.from(typeRef.getNames()); }
        // An array is located by passing its element type to Locations.from, so for String[] the
        // location is derived from the String type rather than from the brackets.
        @Override public Location visit(TypeRefs.ArrayTypeRef typeRef) { return Locations.from(typeRef.getHeldType()); }
    };

    /**
     * Holds only constants, so it is never instantiated.
     */
    private LocationBlocks() {
    }
}
