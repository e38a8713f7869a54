/*
 * Turns the ANTLR contexts of apex-parser into the jorje data model, top down: unit and trigger
 * build the declaration, its members, their statements and then expressions, while SOQL and SOSL
 * literals go to a QueryBuilder that is handed this builder. A piece that cannot be built throws
 * the one shared Unbuildable instance. addBuilt catches it per member, statement or annotation
 * parameter and drops just that piece, and unit and trigger catch what is left and return an
 * invalid unit. Errors of its own, unsupported syntax and numbers that do not parse, go into the
 * caller's error list.
 */
package apex.jorje.semantic.compiler.parser;

import apex.jorje.data.Identifier;
import apex.jorje.data.Identifiers;
import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.AnnotationParameter;
import apex.jorje.data.ast.AnnotationValue;
import apex.jorje.data.ast.AssignmentOp;
import apex.jorje.data.ast.BinaryOp;
import apex.jorje.data.ast.BlockMember;
import apex.jorje.data.ast.BooleanOp;
import apex.jorje.data.ast.CatchBlock;
import apex.jorje.data.ast.ClassDecl;
import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.data.ast.ElseBlock;
import apex.jorje.data.ast.EnumDecl;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.FinallyBlock;
import apex.jorje.data.ast.IfBlock;
import apex.jorje.data.ast.InterfaceDecl;
import apex.jorje.data.ast.LiteralType;
import apex.jorje.data.ast.MapLiteralKeyValue;
import apex.jorje.data.ast.MethodDecl;
import apex.jorje.data.ast.Modifier;
import apex.jorje.data.ast.NameValueParameter;
import apex.jorje.data.ast.NewObject;
import apex.jorje.data.ast.ParameterRef;
import apex.jorje.data.ast.PostfixOp;
import apex.jorje.data.ast.PrefixOp;
import apex.jorje.data.ast.PropertyDecl;
import apex.jorje.data.ast.PropertyGetter;
import apex.jorje.data.ast.PropertySetter;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.data.ast.TriggerUsage;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.TypeRefs;
import apex.jorje.data.ast.VariableDecl;
import apex.jorje.data.ast.VariableDecls;
import apex.jorje.data.ast.VersionRef;
import apex.jorje.data.ast.WhenBlock;
import apex.jorje.data.ast.WhenCase;
import apex.jorje.data.errors.LexicalError;
import apex.jorje.data.errors.UserError;
import apex.jorje.services.exception.ParseException;

import io.github.apexdevtools.apexparser.ApexLexer;
import io.github.apexdevtools.apexparser.ApexParser.*;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Converts an apex-parser tree into the parse-tree data model. A member or statement whose subtree
 * the parser could not complete is left out; the parser has already reported why.
 */
final class AstBuilder {

    /**
     * Each map is keyed by the toString of its enum constants; expr looks them up with the joined
     * text of an expression's operator tokens.
     */
    private static final Map<String, BinaryOp> BINARY_OPS = byToken(BinaryOp.values());
    private static final Map<String, BooleanOp> BOOLEAN_OPS = byToken(BooleanOp.values());
    private static final Map<String, AssignmentOp> ASSIGNMENT_OPS = byToken(AssignmentOp.values());
    private static final Map<String, PrefixOp> PREFIX_OPS = byToken(PrefixOp.values());
    private static final Map<String, PostfixOp> POSTFIX_OPS = byToken(PostfixOp.values());

    /**
     * The caller's list, stored as given; unsupported and literalValue add to it, so the caller
     * sees these errors next to the parser's own.
     */
    private final List<ParseException> errors;
    /**
     * Used by primary for SOQL and SOSL literals; it receives this builder.
     */
    private final QueryBuilder queries = new QueryBuilder(this);

    AstBuilder(List<ParseException> errors) {
        this.errors = errors;
    }

    /**
     * Thrown where a subtree cannot be converted; caught at the enclosing member or statement.
     */
    static final class Unbuildable extends RuntimeException {
        /**
         * One instance serves every throw; the super call turns off suppression and the stack
         * trace, so a throw costs almost nothing and carries no message.
         */
        static final Unbuildable INSTANCE = new Unbuildable();

        private Unbuildable() {
            super(null, null, false, false);
        }
    }

    private static <T extends Enum<T>> Map<String, T> byToken(T[] values) {
        // Collectors.toMap throws an IllegalStateException if two constants share a toString,
        // which would fail class initialisation.
        return Arrays.stream(values).collect(Collectors.toMap(Object::toString, Function.identity()));
    }

    /**
     * Turns a null from the parser, such as a child that error recovery left out, into
     * Unbuildable, so calls can be written inline as need(ctx.x()).
     */
    static <T> T need(T value) {
        if (value == null) {
            throw Unbuildable.INSTANCE;
        }
        return value;
    }

    static Location loc(Token start, Token stop) {
        // A start index below zero, or a stop index below -1, cannot come from the input text, so
        // no location is made.
        if (start.getStartIndex() < 0 || stop.getStopIndex() < -1) {
            throw Unbuildable.INSTANCE; // a token conjured by error recovery
        }
        // The end is exclusive and never before the start, and the column is made 1-based; a token
        // with start 10 and stop 14 gives 10 to 15, while a stop of 9 gives the empty span 10 to
        // 10.
        return Locations.loc(start.getStartIndex(), Math.max(start.getStartIndex(), stop.getStopIndex() + 1),
                start.getLine(), start.getCharPositionInLine() + 1);
    }

    static Location loc(ParserRuleContext ctx) {
        // A context with no stop token is located by its start token alone.
        return loc(ctx.getStart(), ctx.getStop() == null ? ctx.getStart() : ctx.getStop());
    }

    static Location loc(TerminalNode node) {
        return loc(node.getSymbol(), node.getSymbol());
    }

    /**
     * The source text of a context, spaces included.
     */
    static String source(ParserRuleContext ctx) {
        Token stop = ctx.getStop() == null ? ctx.getStart() : ctx.getStop();
        int start = ctx.getStart().getStartIndex();
        // The interval is inclusive; taking the max keeps its end at most one before the start, so
        // an empty context asks for an empty range.
        return ctx.getStart().getInputStream().getText(Interval.of(start, Math.max(start - 1, stop.getStopIndex())));
    }

    Unbuildable unsupported(ParserRuleContext ctx) {
        return unsupported(ctx, source(ctx));
    }

    /**
     * Records an unsupported-syntax error and returns Unbuildable so that callers write throw
     * unsupported(...); the error stays in the list though the piece is dropped.
     */
    Unbuildable unsupported(ParserRuleContext ctx, String syntax) {
        errors.add(ParseErrorListener.error(UserError._UnsupportedSyntax(loc(ctx), syntax), "unsupported.syntax", syntax));
        return Unbuildable.INSTANCE;
    }

    static Identifier ident(TerminalNode node) {
        // An ErrorNode is a token the parser matched only during error recovery, so it gives no
        // name.
        if (need(node) instanceof ErrorNode) {
            throw Unbuildable.INSTANCE;
        }
        return Identifiers.newIdentifier(loc(node), node.getText());
    }

    static Identifier ident(ParserRuleContext ctx) {
        // getText joins the child tokens without the whitespace between them, so a qualified name
        // written "a . b" gives "a.b"; a recognition exception, no children, or any error child
        // makes the name unbuildable.
        if (need(ctx).exception != null || ctx.getChildCount() == 0
                || ctx.children.stream().anyMatch(child -> child instanceof ErrorNode)) {
            throw Unbuildable.INSTANCE;
        }
        return Identifiers.newIdentifier(loc(ctx), ctx.getText());
    }

    static TerminalNode firstToken(ParserRuleContext ctx) {
        // firstToken and lastToken accept only a real token as the first or last child; a missing
        // child, a rule context or an ErrorNode throws Unbuildable.
        return token(ctx.getChildCount() > 0 ? ctx.getChild(0) : null);
    }

    static TerminalNode lastToken(ParserRuleContext ctx) {
        return token(ctx.getChildCount() > 0 ? ctx.getChild(ctx.getChildCount() - 1) : null);
    }

    private static TerminalNode token(ParseTree node) {
        if (!(node instanceof TerminalNode) || node instanceof ErrorNode) {
            throw Unbuildable.INSTANCE;
        }
        return (TerminalNode) node;
    }

    /**
     * Adds what build makes, unless its subtree was broken.
     */
    static <T> void addBuilt(List<T> list, Supplier<T> build) {
        try {
            T value = build.get();
            // A null result is skipped, not added; member returns null for a stray semicolon.
            if (value != null) {
                list.add(value);
            }
        } catch (Unbuildable e) {
            // Left out: the error that broke it is already recorded.
        }
    }

    static List<ParseTree> children(ParserRuleContext ctx) {
        // A context that never got children has a null list, which need turns into Unbuildable.
        return need(ctx.children);
    }

    static <C, T> List<T> map(List<C> contexts, Function<C, T> convert) {
        // Eager, with no catch: one Unbuildable element breaks the whole list, unlike addBuilt,
        // which drops only that element.
        return contexts.stream().map(convert).collect(Collectors.toList());
    }

    static <T> List<T> append(List<T> list, T last) {
        // Returns a new list and leaves the given one untouched, so a VariableExpr's names are
        // never changed in place.
        return Stream.concat(list.stream(), Stream.of(last)).collect(Collectors.toList());
    }

    // Units and declarations

    CompilationUnit unit(CompilationUnitContext ctx) {
        // An Unbuildable from anywhere outside the per-member catches, such as a broken type name
        // or super type, turns the whole unit into an invalid one located at the compilation unit.
        try {
            TypeDeclarationContext type = need(ctx.typeDeclaration());
            Location loc = loc(type);
            List<Modifier> modifiers = modifiers(type.modifier());
            if (type.classDeclaration() != null) {
                return CompilationUnit._ClassDeclUnit(loc, classDecl(loc, modifiers, type.classDeclaration()));
            } else if (type.interfaceDeclaration() != null) {
                return CompilationUnit._InterfaceDeclUnit(loc, interfaceDecl(loc, modifiers, type.interfaceDeclaration()));
            }
            // Neither class nor interface means enum; need makes a missing enum declaration
            // Unbuildable as well.
            return CompilationUnit._EnumDeclUnit(loc, enumDecl(loc, modifiers, need(type.enumDeclaration())));
        } catch (Unbuildable e) {
            return CompilationUnit._InvalidDeclUnit(loc(ctx));
        }
    }

    CompilationUnit trigger(TriggerUnitContext ctx) {
        try {
            TriggerBlockContext block = need(ctx.triggerBlock());
            // Each trigger case must have exactly two children, whose texts are joined with an
            // underscore and uppercased: "before insert" gives BEFORE_INSERT, and any other child
            // count makes the whole trigger invalid.
            List<TriggerUsage> usages = map(ctx.triggerCase(), usage -> TriggerUsage.valueOf((firstToken(usage).getText()
                    + "_" + lastToken(need(usage.getChildCount() == 2 ? usage : null)).getText()).toUpperCase(Locale.ROOT)));
            List<Stmnt> stmnts = new ArrayList<>();
            // Each member is built on its own, so one broken statement drops only that statement
            // from the trigger block.
            block.triggerBlockMember().forEach(member -> addBuilt(stmnts, () -> triggerMember(member)));
            // The location runs from the trigger's first token to the end of its block; the first
            // id is the unit's name, and the second goes into a one-element list.
            return CompilationUnit._TriggerDeclUnit(loc(ctx.getStart(), block.getStop()), ident(ctx.id(0)),
                    List.of(ident(ctx.id(1))), usages, Stmnt._BlockStmnt(loc(block), stmnts));
        } catch (Unbuildable e) {
            return CompilationUnit._InvalidDeclUnit(loc(ctx));
        }
    }

    private Stmnt triggerMember(TriggerBlockMemberContext member) {
        if (member.statement() != null) {
            return statement(member.statement());
        }
        // Only a field declaration is accepted as a declaration in a trigger; anything else
        // records unsupported syntax and the member is dropped.
        FieldDeclarationContext field = need(member.triggerMemberDeclaration()).fieldDeclaration();
        if (field == null) {
            throw unsupported(member, "member declaration in a trigger");
        }
        Location loc = loc(member);
        return Stmnt._VariableDeclStmnt(loc, variableDecls(loc, modifiers(member.modifier()), field.typeRef(),
                field.variableDeclarators()));
    }

    private ClassDecl classDecl(Location loc, List<Modifier> modifiers, ClassDeclarationContext ctx) {
        List<BlockMember> members = new ArrayList<>();
        // Members are built one by one through addBuilt; a broken member is dropped while the
        // class keeps the rest.
        need(ctx.classBody()).classBodyDeclaration().forEach(member -> addBuilt(members, () -> member(member)));
        return ClassDecl._ClassDecl(loc, modifiers, ident(ctx.id()), Optional.ofNullable(ctx.typeRef()).map(this::typeRef),
                typeList(ctx.typeList()), members);
    }

    private InterfaceDecl interfaceDecl(Location loc, List<Modifier> modifiers, InterfaceDeclarationContext ctx) {
        List<BlockMember> members = new ArrayList<>();
        // Interface methods always have a return type, a void one too, and never a body.
        need(ctx.interfaceBody()).interfaceMethodDeclaration().forEach(method -> addBuilt(members, () ->
                BlockMember._MethodMember(MethodDecl._MethodDecl(loc(method), modifiers(method.modifier()),
                        Optional.of(returnType(method.typeRef(), method.VOID())), ident(method.id()),
                        parameters(method.formalParameters()), Optional.empty()))));
        return InterfaceDecl._InterfaceDecl(loc, modifiers, ident(ctx.id()), typeList(ctx.typeList()), members);
    }

    private EnumDecl enumDecl(Location loc, List<Modifier> modifiers, EnumDeclarationContext ctx) {
        // A missing constant list gives no values, but one broken constant makes the whole enum
        // unbuildable, since map does not catch.
        List<Identifier> values = ctx.enumConstants() == null ? List.of() : map(ctx.enumConstants().id(), AstBuilder::ident);
        return EnumDecl._EnumDecl(loc, modifiers, ident(ctx.id()), values);
    }

    private BlockMember member(ClassBodyDeclarationContext ctx) {
        if (ctx.block() != null) {
            Stmnt block = block(ctx.block());
            // The STATIC keyword makes the block a static initializer; without it the block is an
            // instance initializer.
            return ctx.STATIC() != null ? BlockMember._StaticStmntBlockMember(block) : BlockMember._StmntBlockMember(block);
        } else if (ctx.memberDeclaration() == null) {
            return null; // a stray semicolon
        }
        MemberDeclarationContext member = ctx.memberDeclaration();
        Location loc = loc(ctx);
        List<Modifier> modifiers = modifiers(ctx.modifier());
        if (member.methodDeclaration() != null) {
            MethodDeclarationContext method = member.methodDeclaration();
            // A method without a block, such as an abstract one, gets an empty body.
            return BlockMember._MethodMember(MethodDecl._MethodDecl(loc, modifiers,
                    Optional.of(returnType(method.typeRef(), method.VOID())), ident(method.id()),
                    parameters(method.formalParameters()), Optional.ofNullable(method.block()).map(this::block)));
        } else if (member.constructorDeclaration() != null) {
            ConstructorDeclarationContext constructor = member.constructorDeclaration();
            QualifiedNameContext name = need(constructor.qualifiedName());
            // A constructor has no return type, and its name is the last part of the qualified
            // name, so "Outer.Inner" gives Inner.
            return BlockMember._MethodMember(MethodDecl._MethodDecl(loc, modifiers, Optional.empty(),
                    ident(name.id(name.id().size() - 1)), parameters(constructor.formalParameters()),
                    Optional.of(block(constructor.block()))));
        } else if (member.fieldDeclaration() != null) {
            FieldDeclarationContext field = member.fieldDeclaration();
            return BlockMember._FieldMember(variableDecls(loc, modifiers, field.typeRef(), field.variableDeclarators()));
        } else if (member.propertyDeclaration() != null) {
            return BlockMember._PropertyMember(property(loc, modifiers, member.propertyDeclaration()));
        } else if (member.classDeclaration() != null) {
            return BlockMember._InnerClassMember(classDecl(loc, modifiers, member.classDeclaration()));
        } else if (member.interfaceDeclaration() != null) {
            return BlockMember._InnerInterfaceMember(interfaceDecl(loc, modifiers, member.interfaceDeclaration()));
        }
        return BlockMember._InnerEnumMember(enumDecl(loc, modifiers, need(member.enumDeclaration())));
    }

    private PropertyDecl property(Location loc, List<Modifier> modifiers, PropertyDeclarationContext ctx) {
        Optional<PropertyGetter> getter = Optional.empty();
        Optional<PropertySetter> setter = Optional.empty();
        // A later accessor of the same kind replaces an earlier one; an accessor without a block
        // gets an empty body.
        for (PropertyBlockContext accessor : ctx.propertyBlock()) {
            if (accessor.getter() != null) {
                getter = Optional.of(PropertyGetter._PropertyGetter(loc(accessor), modifiers(accessor.modifier()),
                        Optional.ofNullable(accessor.getter().block()).map(this::block)));
            } else {
                setter = Optional.of(PropertySetter._PropertySetter(loc(accessor), modifiers(accessor.modifier()),
                        Optional.ofNullable(need(accessor.setter()).block()).map(this::block)));
            }
        }
        return PropertyDecl._PropertyDecl(loc, modifiers, typeRef(ctx.typeRef()), ident(ctx.id()), getter, setter);
    }

    private List<ParameterRef> parameters(FormalParametersContext ctx) {
        // Empty parentheses have no parameter list and give an empty list.
        FormalParameterListContext list = need(ctx).formalParameterList();
        return list == null ? List.of() : map(list.formalParameter(), parameter -> ParameterRef._ParameterRef(
                loc(parameter), modifiers(parameter.modifier()), typeRef(parameter.typeRef()), ident(parameter.id())));
    }

    private VariableDecls variableDecls(Location loc, List<Modifier> modifiers, TypeRefContext type,
            VariableDeclaratorsContext declarators) {
        // All declarators share the type and modifiers but have their own location; an initializer
        // is built only when an equals sign is present.
        return VariableDecls._VariableDecls(loc, modifiers, typeRef(type), map(need(declarators).variableDeclarator(),
                declarator -> VariableDecl._VariableDecl(loc(declarator), ident(declarator.id()),
                        declarator.ASSIGN() == null ? Optional.empty() : Optional.of(expr(declarator.expression())))));
    }

    private List<Modifier> modifiers(List<ModifierContext> contexts) {
        // A keyword modifier's tokens are lowercased and joined with single spaces, so "WITH
        // SHARING" gives "with sharing".
        return map(contexts, modifier -> modifier.annotation() != null ? annotation(modifier.annotation())
                : Modifier._KeywordModifier(loc(modifier), children(modifier).stream().map(ParseTree::getText)
                        .map(text -> text.toLowerCase(Locale.ROOT)).collect(Collectors.joining(" "))));
    }

    /**
     * A parameter whose value is not a literal is reported and left out.
     */
    private Modifier annotation(AnnotationContext ctx) {
        List<AnnotationParameter> parameters = new ArrayList<>();
        if (ctx.elementValuePairs() != null) {
            // Each key and value pair is built on its own, so a pair whose value is not a literal
            // is dropped while the annotation keeps the others.
            ctx.elementValuePairs().elementValuePair().forEach(pair -> addBuilt(parameters, () ->
                    AnnotationParameter._AnnotationKeyValue(loc(pair), ident(pair.id()), annotationValue(need(pair.elementValue())))));
        } else if (ctx.elementValue() != null) {
            addBuilt(parameters, () -> {
                AnnotationValue value = annotationValue(ctx.elementValue());
                // A lone value must be a string: @Foo('x') keeps 'x', while @Foo(1) records
                // unsupported syntax and is left with no parameters.
                if (!(value instanceof AnnotationValue.StringAnnotationValue string)) {
                    throw unsupported(ctx.elementValue());
                }
                return AnnotationParameter._AnnotationString(loc(ctx.elementValue()), string.value);
            });
        }
        return Modifier._Annotation(loc(ctx), ident(ctx.qualifiedName()), parameters);
    }

    private AnnotationValue annotationValue(ElementValueContext ctx) {
        Location loc = loc(ctx);
        // The value goes through expr, so a negative number such as -1 has already been folded by
        // prefix into one INTEGER literal and is accepted.
        Expr value = ctx.expression() == null ? null : expr(ctx.expression());
        if (value instanceof Expr.LiteralExpr literal) {
            switch (literal.type) {
                case TRUE: return AnnotationValue._TrueAnnotationValue(loc);
                case FALSE: return AnnotationValue._FalseAnnotationValue(loc);
                case STRING: return AnnotationValue._StringAnnotationValue(loc, (String) literal.literal);
                case INTEGER: return AnnotationValue._IntegerAnnotationValue(loc, (Integer) literal.literal);
                // Other literal kinds, such as LONG, DOUBLE, DECIMAL or NULL, fall through to
                // unsupported, as does any expression that is not a literal.
                default: break;
            }
        }
        throw unsupported(ctx);
    }

    // Types

    TypeRef typeRef(TypeRefContext ctx) {
        List<Identifier> names = new ArrayList<>();
        List<TypeRef> arguments = new ArrayList<>();
        for (TypeNameContext name : need(ctx).typeName()) {
            // A name part without an id is named by its first token.
            names.add(name.id() != null ? ident(name.id()) : ident(firstToken(name)));
            if (name.typeArguments() != null) {
                // Type arguments of every name part go into one flat list: Map<String,
                // List<Integer>> gives names [Map] and arguments [String, List<Integer>].
                arguments.addAll(typeList(need(name.typeArguments().typeList())));
            }
        }
        TypeRef type = new TypeRefs.ClassTypeRef(need(names.isEmpty() ? null : names), arguments);
        // Each bracket pair wraps the type once more, so two pairs give an array type of an array
        // type.
        int dimensions = ctx.arraySubscripts() == null ? 0 : ctx.arraySubscripts().LBRACK().size();
        for (int i = 0; i < dimensions; i++) {
            type = new TypeRefs.ArrayTypeRef(type);
        }
        return type;
    }

    private List<TypeRef> typeList(TypeListContext ctx) {
        return ctx == null ? List.of() : map(ctx.typeRef(), this::typeRef);
    }

    private TypeRef returnType(TypeRefContext type, TerminalNode voidToken) {
        // void becomes a class type named by the void token's own text.
        return type != null ? typeRef(type) : new TypeRefs.ClassTypeRef(List.of(ident(voidToken)), List.of());
    }

    // Statements

    Stmnt block(BlockContext ctx) {
        List<Stmnt> stmnts = new ArrayList<>();
        // Statements are built one by one; a broken statement is dropped and the block keeps the
        // rest.
        need(ctx).statement().forEach(statement -> addBuilt(stmnts, () -> statement(statement)));
        return Stmnt._BlockStmnt(loc(ctx), stmnts);
    }

    private Stmnt statement(StatementContext ctx) {
        // A statement must wrap exactly one child; an extra or a missing child left by error
        // recovery makes it Unbuildable.
        ParseTree child = need(ctx.getChildCount() == 1 ? ctx.getChild(0) : null);
        Location loc = loc(ctx);
        if (child instanceof BlockContext block) {
            return block(block);
        } else if (child instanceof LocalVariableDeclarationStatementContext declaration) {
            return Stmnt._VariableDeclStmnt(loc, localDecls(need(declaration.localVariableDeclaration())));
        } else if (child instanceof ExpressionStatementContext expressionStatement) {
            return Stmnt._ExpressionStmnt(loc, expr(expressionStatement.expression()));
        } else if (child instanceof IfStatementContext ifStatement) {
            return ifElse(ifStatement);
        } else if (child instanceof SwitchStatementContext switchStatement) {
            return Stmnt._SwitchStmnt(loc, expr(switchStatement.expression()), map(switchStatement.whenControl(), this::when));
        } else if (child instanceof ForStatementContext loop) {
            return forLoop(loc, loop);
        } else if (child instanceof WhileStatementContext loop) {
            return Stmnt._WhileLoop(loc, parenthesized(loop.parExpression()), body(loop.statement(), loop.SEMI()));
        } else if (child instanceof DoWhileStatementContext loop) {
            return Stmnt._DoLoop(loc, block(loop.block()), parenthesized(loop.parExpression()));
        } else if (child instanceof TryStatementContext tryStatement) {
            // The catch type is built from the qualified name's ids with no type arguments; one
            // broken catch clause makes the whole try statement unbuildable.
            return Stmnt._TryCatchFinallyBlock(loc, block(tryStatement.block()), map(tryStatement.catchClause(),
                    catchClause -> CatchBlock._CatchBlock(loc(catchClause), new TypeRefs.ClassTypeRef(
                            map(need(catchClause.qualifiedName()).id(), AstBuilder::ident), List.of()),
                            ident(catchClause.id()), block(catchClause.block()))),
                    Optional.ofNullable(tryStatement.finallyBlock()).map(finallyBlock ->
                            FinallyBlock._FinallyBlock(loc(finallyBlock), block(finallyBlock.block()))));
        } else if (child instanceof ReturnStatementContext returnStatement) {
            return Stmnt._ReturnStmnt(loc, Optional.ofNullable(returnStatement.expression()).map(this::expr));
        } else if (child instanceof ThrowStatementContext throwStatement) {
            return Stmnt._ThrowStmnt(loc, expr(throwStatement.expression()));
        } else if (child instanceof BreakStatementContext) {
            return Stmnt._BreakStmnt(loc);
        } else if (child instanceof ContinueStatementContext) {
            return Stmnt._ContinueStmnt(loc);
        } else if (child instanceof InsertStatementContext insertStatement) {
            return Stmnt._DmlInsertStmnt(loc, expr(insertStatement.expression()));
        } else if (child instanceof UpdateStatementContext updateStatement) {
            return Stmnt._DmlUpdateStmnt(loc, expr(updateStatement.expression()));
        } else if (child instanceof UpsertStatementContext upsert) {
            // Upsert's field name is optional and gives an empty list when absent.
            return Stmnt._DmlUpsertStmnt(loc, expr(upsert.expression()), upsert.qualifiedName() == null ? List.of()
                    : map(upsert.qualifiedName().id(), AstBuilder::ident));
        } else if (child instanceof DeleteStatementContext deleteStatement) {
            return Stmnt._DmlDeleteStmnt(loc, expr(deleteStatement.expression()));
        } else if (child instanceof UndeleteStatementContext undeleteStatement) {
            return Stmnt._DmlUndeleteStmnt(loc, expr(undeleteStatement.expression()));
        } else if (child instanceof MergeStatementContext merge) {
            return Stmnt._DmlMergeStmnt(loc, expr(merge.expression(0)), expr(merge.expression(1)));
        } else if (child instanceof RunAsStatementContext runAs) {
            return Stmnt._RunAsBlock(loc, exprs(runAs.expressionList()), block(runAs.block()));
        }
        // Any other kind of child leaves the statement out without an error of its own.
        throw Unbuildable.INSTANCE;
    }

    private VariableDecls localDecls(LocalVariableDeclarationContext ctx) {
        return variableDecls(loc(ctx), modifiers(ctx.modifier()), ctx.typeRef(), ctx.variableDeclarators());
    }

    /**
     * An else-if chain becomes one statement; each further if block spans from its else.
     */
    private Stmnt ifElse(IfStatementContext ctx) {
        List<IfBlock> ifBlocks = new ArrayList<>();
        Token start = ctx.getStart();
        // Walks the else-if chain in a loop rather than by recursion: "if (a) x; else if (b) y;
        // else z;" gives if blocks for a, from the first if, and b, from the first else, and an
        // else block from the second else to the end.
        for (IfStatementContext current = ctx; ; ) {
            StatementContext then = need(current.statement(0));
            ifBlocks.add(IfBlock._IfBlock(loc(start, then.getStop()), parenthesized(current.parExpression()), statement(then)));
            if (current.ELSE() == null) {
                return Stmnt._IfElseStmnt(ifBlocks, Optional.empty());
            }
            StatementContext otherwise = need(current.statement(1));
            if (otherwise.ifStatement() == null) {
                return Stmnt._IfElseStmnt(ifBlocks, Optional.of(ElseBlock._ElseBlock(
                        loc(current.ELSE().getSymbol(), otherwise.getStop()), statement(otherwise))));
            }
            // The next if block's location starts at this else token, not at the nested if.
            start = current.ELSE().getSymbol();
            current = otherwise.ifStatement();
        }
    }

    private Stmnt forLoop(Location loc, ForStatementContext ctx) {
        ForControlContext control = need(ctx.forControl());
        // The body is built before the control, so a broken body makes the loop Unbuildable
        // whatever its control holds.
        Stmnt body = body(ctx.statement(), ctx.SEMI());
        if (control.enhancedForControl() != null) {
            EnhancedForControlContext each = control.enhancedForControl();
            return Stmnt._ForEachStmnt(loc, typeRef(each.typeRef()), ident(each.id()), expr(each.expression()), body);
        }
        ForInitContext init = control.forInit();
        // The init is either a local declaration or an expression list; the condition and update
        // are optional, and missing parts give empty values.
        return Stmnt._ForLoop(loc,
                Optional.ofNullable(init == null ? null : init.localVariableDeclaration()).map(this::localDecls),
                init == null ? List.of() : exprs(init.expressionList()),
                Optional.ofNullable(control.expression()).map(this::expr),
                control.forUpdate() == null ? List.of() : exprs(control.forUpdate().expressionList()), body);
    }

    /**
     * A loop body; a lone semicolon is an empty block.
     */
    private Stmnt body(StatementContext statement, TerminalNode semicolon) {
        // A loop written with just ';' as its body gets an empty block located at that semicolon.
        return statement != null ? statement(statement) : Stmnt._BlockStmnt(loc(need(semicolon)), List.of());
    }

    private WhenBlock when(WhenControlContext ctx) {
        WhenValueContext value = need(ctx.whenValue());
        Stmnt block = block(ctx.block());
        // when else, then a type with its variable name, checked in that order; anything else is a
        // list of values.
        if (value.ELSE() != null) {
            return WhenBlock._ElseWhen(block);
        } else if (value.typeRef() != null) {
            return WhenBlock._TypeWhen(typeRef(value.typeRef()), ident(value.id()), block);
        }
        return WhenBlock._ValueWhen(map(value.whenLiteral(), this::whenCase), block);
    }

    private WhenCase whenCase(WhenLiteralContext ctx) {
        if (ctx.whenLiteral() != null) {
            // A when literal wrapping another when literal is unwrapped by recursion.
            return whenCase(ctx.whenLiteral());
        } else if (ctx.id() != null) {
            return WhenCase._IdentifierCase(loc(ctx), ident(ctx.id()));
        }
        // Minus signs are counted, and an odd count negates the number: "- 5" gives -5 and "- - 5"
        // gives 5.
        return WhenCase._LiteralCase(loc(ctx), literal(ctx, lastToken(ctx).getSymbol(), ctx.SUB().size() % 2 == 1));
    }

    // Expressions

    private Expr parenthesized(ParExpressionContext ctx) {
        return expr(need(ctx).expression());
    }

    List<Expr> exprs(ExpressionListContext ctx) {
        // A missing expression list gives an empty list, as in a call with no arguments.
        return ctx == null ? List.of() : map(ctx.expression(), this::expr);
    }

    Expr expr(ExpressionContext ctx) {
        Location loc = loc(need(ctx));
        // Only direct child expressions count as operands; deeper ones belong to the nested
        // contexts.
        List<ExpressionContext> operands = ctx.getRuleContexts(ExpressionContext.class);
        ExpressionContext first = operands.isEmpty() ? null : operands.get(0);
        // The operator is the joined text of the direct token children, with no spaces: "a += b"
        // gives "+=", and "a ? b : c" gives "?:".
        String operator = children(ctx).stream().filter(child -> child instanceof TerminalNode)
                .map(ParseTree::getText).collect(Collectors.joining());
        if (ctx instanceof PrimaryExpressionContext primaryExpression) {
            return primary(loc, need(primaryExpression.primary()));
        } else if (ctx instanceof DotExpressionContext dot) {
            return dot(loc, dot);
        } else if (ctx instanceof MethodCallExpressionContext methodCallExpression) {
            MethodCallContext call = need(methodCallExpression.methodCall());
            List<Expr> arguments = exprs(call.expressionList());
            if (call.THIS() != null) {
                return Expr._ThisMethodCallExpr(loc, arguments);
            } else if (call.SUPER() != null) {
                return Expr._SuperMethodCallExpr(loc, arguments);
            }
            // A call with no target has a single name and no dotted expression.
            return Expr._MethodCallExpr(loc, Optional.empty(), false, List.of(ident(call.id())), arguments);
        } else if (ctx instanceof NewExpressionContext newExpression) {
            return Expr._NewExpr(loc, creator(need(newExpression.creator())));
        } else if (ctx instanceof CastExpressionContext castExpression) {
            return Expr._CastExpr(loc, typeRef(castExpression.typeRef()), expr(first));
        } else if (ctx instanceof InstanceOfExpressionContext instanceOfExpression) {
            return Expr._InstanceOf(loc, expr(first), typeRef(instanceOfExpression.typeRef()));
        } else if (ctx instanceof SubExpressionContext subExpression) {
            return Expr._NestedExpr(loc, expr(subExpression.expression()));
        } else if (ctx instanceof PostOpExpressionContext) {
            return Expr._PostfixExpr(loc, expr(first), need(POSTFIX_OPS.get(operator)));
        } else if (ctx instanceof PreOpExpressionContext || ctx instanceof NegExpressionContext) {
            // Both prefix and negation forms go through prefix, which may fold a minus sign into a
            // number literal.
            return prefix(loc, operator, need(first));
        } else if (ctx instanceof CoalExpressionContext) {
            throw unsupported(ctx, "??");
        } else if (operands.size() != (ctx instanceof CondExpressionContext ? 3 : 2)) {
            throw Unbuildable.INSTANCE;
        } else if (ctx instanceof ArrayExpressionContext) {
            return Expr._ArrayExpr(loc, expr(operands.get(0)), expr(operands.get(1)));
        } else if (ctx instanceof CondExpressionContext) {
            return Expr._TernaryExpr(loc, expr(operands.get(0)), expr(operands.get(1)), expr(operands.get(2)));
        } else if (ctx instanceof AssignExpressionContext) {
            return Expr._AssignmentExpr(loc, expr(operands.get(0)), need(ASSIGNMENT_OPS.get(operator)), expr(operands.get(1)));
        } else if (BOOLEAN_OPS.containsKey(operator)) {
            return Expr._BooleanExpr(loc, expr(operands.get(0)), BOOLEAN_OPS.get(operator), expr(operands.get(1)));
        }
        return Expr._BinaryExpr(loc, expr(operands.get(0)), need(BINARY_OPS.get(operator)), expr(operands.get(1)));
    }

    /**
     * A minus sign straight before a number literal is folded into the literal, so that
     * -2147483648 is an Integer.
     */
    private Expr prefix(Location loc, String operator, ExpressionContext operand) {
        // Folds only a minus sign applied straight to a literal primary; "-(5)" stays a prefix
        // expression over a nested expression.
        if (operator.equals("-") && operand instanceof PrimaryExpressionContext primary
                && primary.primary() instanceof LiteralPrimaryContext literal) {
            Token token = firstToken(need(literal.literal())).getSymbol();
            if (token.getType() != ApexLexer.StringLiteral && token.getType() != ApexLexer.BooleanLiteral
                    && token.getType() != ApexLexer.NULL) {
                // The literal gets the location of the whole negation, and its type still comes
                // from the unsigned token: "-2147483648" parses as an Integer, though 2147483648
                // alone would not fit.
                return Expr._LiteralExpr(loc, literalType(token), literalValue(operand, "-" + token.getText(), token));
            }
        }
        return Expr._PrefixExpr(loc, need(PREFIX_OPS.get(operator)), expr(operand));
    }

    private Expr primary(Location loc, PrimaryContext ctx) {
        if (ctx instanceof ThisPrimaryContext) {
            return Expr._ThisVariableExpr(loc);
        } else if (ctx instanceof SuperPrimaryContext) {
            return Expr._SuperVariableExpr(loc);
        } else if (ctx instanceof IdPrimaryContext idPrimary) {
            return Expr._VariableExpr(loc, Optional.empty(), false, List.of(ident(idPrimary.id())));
        } else if (ctx instanceof LiteralPrimaryContext literalPrimary) {
            LiteralContext literal = need(literalPrimary.literal());
            return literal(literal, firstToken(literal).getSymbol(), false);
        } else if (ctx instanceof TypeRefPrimaryContext typeRefPrimary) {
            return Expr._ClassRefExpr(loc, typeRef(typeRefPrimary.typeRef()));
        } else if (ctx instanceof VoidPrimaryContext voidPrimary) {
            // void as a primary becomes a class reference named void.
            return Expr._ClassRefExpr(loc, returnType(null, voidPrimary.VOID()));
        } else if (ctx instanceof SoqlPrimaryContext soqlPrimary) {
            SoqlLiteralContext soql = need(soqlPrimary.soqlLiteral());
            return Expr._SoqlExpr(loc, queries.query(need(soql.query())));
        } else if (ctx instanceof SoslPrimaryContext soslPrimary) {
            return Expr._SoslExpr(loc, queries.search(need(soslPrimary.soslLiteral())));
        }
        // Any other kind of primary makes the expression Unbuildable.
        throw Unbuildable.INSTANCE;
    }

    /**
     * Dotted names are flattened into the names of one variable or method call; Trigger.x and
     * Package.Version.Request get their own expressions.
     */
    private Expr dot(Location loc, DotExpressionContext ctx) {
        // The target is built first, so a.b.c is built inside out and each dot adds to the names
        // of the VariableExpr below it.
        Expr target = expr(ctx.expression());
        boolean safe = ctx.QUESTIONDOT() != null;
        // Names are merged only when this dot is not ?. and the target is a plain variable; the
        // merged expression keeps that variable's dotted target and safe-navigation flag.
        Expr.VariableExpr variable = !safe && target instanceof Expr.VariableExpr dotted ? dotted : null;
        if (ctx.dotMethodCall() != null) {
            Identifier name = ident(ctx.dotMethodCall().anyId());
            List<Expr> arguments = exprs(ctx.dotMethodCall().expressionList());
            // a.b.m(x) becomes one call named [a, b, m] with no target, while a call on any other
            // target keeps that target.
            return variable != null
                    ? Expr._MethodCallExpr(loc, variable.dottedExpr, variable.isSafeNav, append(variable.names, name), arguments)
                    : Expr._MethodCallExpr(loc, Optional.of(target), safe, List.of(name), arguments);
        }
        Identifier name = ident(ctx.anyId());
        if (variable == null) {
            return Expr._VariableExpr(loc, Optional.of(target), safe, List.of(name));
        } else if (variable.dottedExpr.isEmpty() && names(variable.names).equals("trigger")) {
            return Expr._TriggerVariableExpr(loc, name);
        } else if (variable.dottedExpr.isEmpty() && names(append(variable.names, name)).equals("package.version.request")) {
            return Expr._PackageVersionExpr(loc, VersionRef._RequestVersion());
        }
        return Expr._VariableExpr(loc, variable.dottedExpr, variable.isSafeNav, append(variable.names, name));
    }

    private static String names(List<Identifier> names) {
        return names.stream().map(Identifier::getValue).collect(Collectors.joining(".")).toLowerCase(Locale.ROOT);
    }

    private NewObject creator(CreatorContext ctx) {
        List<IdCreatedNamePairContext> pairs = need(ctx.createdName()).idCreatedNamePair();
        List<Identifier> names = map(pairs, pair -> ident(pair.anyId()));
        List<TypeRef> arguments = pairs.stream().flatMap(pair -> typeList(pair.typeList()).stream()).collect(Collectors.toList());
        TypeRef type = new TypeRefs.ClassTypeRef(need(names.isEmpty() ? null : names), arguments);
        // The collection kind is the lowercased name only for one-part names or names under
        // System: "System.List" gives "list", and "Foo.Bar" gives "".
        String kind = names.size() == 1 || (names.size() == 2 && names.get(0).getValue().equalsIgnoreCase("system"))
                ? names.get(names.size() - 1).getValue().toLowerCase(Locale.ROOT) : "";
        if (ctx.arrayCreatorRest() != null) {
            ArrayCreatorRestContext array = ctx.arrayCreatorRest();
            // A brace initializer gives a list literal of the element type; a bracketed size gives
            // a list init with that expression.
            return array.arrayInitializer() != null
                    ? NewObject._NewListLiteral(List.of(type), map(array.arrayInitializer().expression(), this::expr))
                    : NewObject._NewListInit(List.of(type), Optional.of(expr(array.expression())));
        } else if (ctx.mapCreatorRest() != null) {
            return NewObject._NewMapLiteral(arguments, map(ctx.mapCreatorRest().mapCreatorRestPair(), pair ->
                    MapLiteralKeyValue._MapLiteralKeyValue(expr(pair.expression(0)), expr(pair.expression(1)))));
        } else if (ctx.setCreatorRest() != null || ctx.noRest() != null) {
            // Set values are built only when the set form is present; for kind "map" the values
            // are not used and the map literal has no entries.
            List<Expr> values = ctx.setCreatorRest() == null ? List.of() : map(ctx.setCreatorRest().expression(), this::expr);
            return kind.equals("map") ? NewObject._NewMapLiteral(arguments, List.of())
                    : kind.equals("set") ? NewObject._NewSetLiteral(arguments, values) : NewObject._NewListLiteral(arguments, values);
        }
        // The rest must be the class creator form with an argument list; otherwise need makes it
        // Unbuildable.
        List<Expr> parameters = exprs(need(need(ctx.classCreatorRest()).arguments()).expressionList());
        if (kind.equals("list") || kind.equals("set") || kind.equals("map")) {
            // A collection takes at most one argument, which becomes the optional source of its
            // init; two or more record unsupported syntax.
            if (parameters.size() > 1) {
                throw unsupported(ctx);
            }
            Optional<Expr> from = parameters.stream().findFirst();
            return kind.equals("list") ? NewObject._NewListInit(arguments, from)
                    : kind.equals("set") ? NewObject._NewSetInit(arguments, from) : NewObject._NewMapInit(arguments, from);
        } else if (!parameters.isEmpty() && parameters.stream().allMatch(AstBuilder::isNameValue)) {
            return NewObject._NewKeyValue(type, map(parameters, parameter -> NameValueParameter._NameValueParameter(
                    ((Expr.VariableExpr) ((Expr.AssignmentExpr) parameter).left).names.get(0),
                    ((Expr.AssignmentExpr) parameter).right)));
        }
        return NewObject._NewStandard(type, parameters);
    }

    private static boolean isNameValue(Expr expr) {
        // Only a plain '=' whose left side is a single undotted name counts, so a.b = 1 does not;
        // this is what keeps the casts and names.get(0) in creator from failing.
        return expr instanceof Expr.AssignmentExpr assignment && assignment.op == AssignmentOp.EQUALS
                && assignment.left instanceof Expr.VariableExpr name && name.dottedExpr.isEmpty() && name.names.size() == 1;
    }

    // Literals

    Expr literal(ParserRuleContext ctx, Token token, boolean negative) {
        String text = token.getText();
        if (token.getType() == ApexLexer.StringLiteral) {
            // Drops the first and last characters, the quotes, and keeps any escape sequences as
            // written.
            return Expr._LiteralExpr(loc(ctx), LiteralType.STRING, text.substring(1, text.length() - 1));
        } else if (token.getType() == ApexLexer.BooleanLiteral) {
            // Boolean text is compared ignoring case, so "TRUE" gives a true literal.
            boolean value = text.equalsIgnoreCase("true");
            return Expr._LiteralExpr(loc(ctx), value ? LiteralType.TRUE : LiteralType.FALSE, value);
        } else if (token.getType() == ApexLexer.NULL) {
            return Expr._LiteralExpr(loc(ctx), LiteralType.NULL, null);
        }
        // negative applies only to numbers; string, boolean and null literals above ignore it.
        return Expr._LiteralExpr(loc(ctx), literalType(token), literalValue(ctx, negative ? "-" + text : text, token));
    }

    private static LiteralType literalType(Token token) {
        String text = token.getText().toLowerCase(Locale.ROOT);
        if (token.getType() == ApexLexer.IntegerLiteral) {
            return LiteralType.INTEGER;
        } else if (token.getType() == ApexLexer.LongLiteral) {
            return LiteralType.LONG;
        }
        // Integer and long literals are told apart by token type; other numbers are DOUBLE with a
        // d or D suffix, as in "1.5d", and DECIMAL otherwise, as in "1.5".
        return text.endsWith("d") ? LiteralType.DOUBLE : LiteralType.DECIMAL;
    }

    private Object literalValue(ParserRuleContext ctx, String text, Token token) {
        // Strips one trailing suffix letter, so "10L" gives "10" and then a Long of 10.
        String digits = text.replaceAll("[lLdD]$", "");
        try {
            switch (literalType(token)) {
                case INTEGER: return Integer.valueOf(digits);
                case LONG: return Long.valueOf(digits);
                case DOUBLE: return Double.valueOf(digits);
                default: return new BigDecimal(digits);
            }
        } catch (NumberFormatException e) {
            errors.add(ParseErrorListener.error(LexicalError._InvalidToken(loc(ctx), text), "invalid.token", text));
            throw Unbuildable.INSTANCE;
        }
    }
}
