/*
 * Models a method, constructor or property accessor. The public constructor starts a
 * StandardMethodInfo.Builder from a declaration and gathers modifier nodes for the method and each
 * parameter; the package constructor takes a prebuilt builder and body from a Property. resolve
 * must run before validate: it builds the MethodInfo, fills the locals with the parameters and,
 * for user-defined methods, reports unresolved types and adds the method to its type's table.
 * validate then checks modifiers and the body inside a scope set to this method, and finally
 * checks for a missing return.
 */
package apex.jorje.semantic.ast.member;

import apex.common.base.Result;
import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.MethodDecl;
import apex.jorje.data.ast.ParameterRef;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.TypeRefs;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.modifier.ModifierNode;
import apex.jorje.semantic.ast.statement.BlockStatement;
import apex.jorje.semantic.ast.statement.Statement;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.MethodUtil;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfo;
import apex.jorje.semantic.symbol.member.variable.LocalVariableScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.UnresolvedErrorCalculator;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * A method or constructor declared in source, or a property accessor. Its locals are its
 * parameters; its location is the name's.
 */
public class Method implements AstNode {
    /**
     * Having no names, it is how resolve tells that there is no declared return type to check.
     */
    private static final TypeRef NO_TYPE = new TypeRefs.ClassTypeRef(ImmutableList.of(), ImmutableList.of());

    private final AstNode definingNode;
    private final Location loc;
    /**
     * The method's own modifier node comes first, then one per parameter, added while the
     * parameters are mapped; the accessor constructor leaves it empty.
     */
    private final List<ModifierNode> modifiers = new ArrayList<>();
    private final TypeRef returnTypeRef;
    private final StandardMethodInfo.Builder builder;
    /**
     * The body is built even from an absent statement, so the missing-return check relies on this
     * flag rather than on the body.
     */
    private final boolean hasBody;
    private final LocalVariableScope locals = new LocalVariableScope();
    private final Statement body;
    private StandardMethodInfo methodInfo;

    public Method(AstNode definingNode, MethodDecl decl) {
        this.definingNode = definingNode;
        this.loc = decl.name.getLoc();
        ModifierNode methodModifiers = new ModifierNode(this, decl.modifiers);
        this.modifiers.add(methodModifiers);
        // A declaration with no type gets NO_TYPE here, while the builder still receives the
        // declaration's raw optional type.
        this.returnTypeRef = decl.type.orElse(NO_TYPE);
        // getDefiningType reads definingNode, so that field must be assigned before the builder is
        // made.
        this.builder = StandardMethodInfo.builder()
                .setDefiningType(getDefiningType())
                .setName(decl.name)
                .setParameters(decl.parameters.stream().map(this::parameter).toArray(Parameter[]::new))
                .setReturnType(decl.type)
                .setModifiers(methodModifiers.getModifiers());
        this.hasBody = decl.stmnt.isPresent();
        this.body = BlockStatement.builder().setDefiningNode(this).setStmnt(decl.stmnt).build();
    }

    /**
     * Used for accessors: no modifier nodes, NO_TYPE as the return reference, and a body that
     * always counts as present.
     */
    Method(Property definingNode, Location loc, StandardMethodInfo.Builder builder, Statement body) {
        this.definingNode = definingNode;
        this.loc = loc;
        this.returnTypeRef = NO_TYPE;
        this.builder = builder;
        this.hasBody = true;
        this.body = body;
    }

    private Parameter parameter(ParameterRef parameter) {
        // The node is owned by this method, so resolve and validate cover parameter modifiers
        // together with the method's.
        ModifierNode parameterModifiers = new ModifierNode(this, parameter.modifiers);
        modifiers.add(parameterModifiers);
        return Parameter.builder()
                .setDefiningType(getDefiningType())
                .setType(parameter.type)
                .setName(parameter.name)
                .setModifiers(parameterModifiers.getModifiers())
                .build();
    }

    /**
     * Makes the MethodInfo, with its return and parameter types; a method declared in source is
     * added to its type's method table.
     */
    public void resolve(SymbolResolver symbols, Errors errors) {
        modifiers.forEach(ModifierNode::resolve);
        methodInfo = builder.build().resolve(symbols);
        // Each parameter's variable goes into locals, which validate later pushes onto the scope.
        methodInfo.getParameters().forEach(parameter -> locals.add(parameter.getVariable()));
        // A method that is not user-defined stops here: its types are not reported and it is not
        // added to the method table.
        if (!methodInfo.getGenerated().isUserDefined()) {
            return;
        }
        // Skipped for NO_TYPE, whose empty name list marks a missing return type.
        if (!returnTypeRef.getNames().isEmpty()) {
            reportUnresolved(methodInfo.getReturnType(), returnTypeRef, errors);
        }
        methodInfo.getParameters().forEach(parameter -> reportUnresolved(parameter.getType(), parameter.getTypeRef(), errors));
        Result<MethodInfo> added = getDefiningType().methods().add(methodInfo);
        if (added.hasError()) {
            errors.markInvalid(this, added.getError());
        }
    }

    private void reportUnresolved(TypeInfo type, TypeRef typeRef, Errors errors) {
        if (!type.isResolved()) {
            // The error is placed at the type reference's location rather than at the method name.
            errors.markInvalid(this, Locations.from(typeRef), UnresolvedErrorCalculator.getErrors(type));
        }
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            body.traverse(visitor, scope);
        }
        visitor.visitEnd(this, scope);
    }

    /**
     * Validates the body with the parameters in scope; a body that can end without returning the
     * value a non-void method promises is reported.
     */
    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        modifiers.forEach(modifier -> modifier.validate(symbols, scope));
        // Test context holds when either the method or its defining type is marked as a test.
        scope.setMethod(methodInfo, methodInfo.getModifiers().isTest() || getDefiningType().getModifiers().isTest());
        scope.pushLocals(locals);
        // The finally block pops the locals and clears the method even if body validation throws,
        // so the scope is left balanced for the next member.
        try {
            body.validate(symbols, scope);
        } finally {
            scope.popLocals();
            scope.setMethod(null, false);
        }
        // Runs after the scope is restored, and only for a method that has a body, returns
        // non-void per MethodUtil and whose body is not returnable.
        if (hasBody && MethodUtil.returnsNonVoid(methodInfo) && !body.isReturnable()) {
            scope.getErrors().markInvalid(this, I18nSupport.getLabel("missing.return.statement",
                    methodInfo.getReturnType()));
        }
    }

    @Override
    public TypeInfo getDefiningType() {
        return definingNode.getDefiningType();
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    /**
     * Null before the resolve stage.
     */
    public MethodInfo getMethodInfo() {
        return methodInfo;
    }

    /**
     * The return type as written; a type with no names for constructors and accessors.
     */
    public TypeRef getReturnTypeRef() {
        return returnTypeRef;
    }

    public LocalVariableScope getLocals() {
        return locals;
    }

    public Statement getBody() {
        return body;
    }
}
