/*
 * Walks a compiled Apex syntax tree and records the one symbol, either a type or a member, whose
 * source range contains a given character offset, so that a caller can search for references to
 * it. Each visitEnd override handles one node kind once its children have been visited, and every
 * match passes through a setReferenceSource overload that overwrites the shared symbol field, so
 * the last match in visiting order is the one kept. Written type names go through
 * TypeUsageSiteUtil with a SetReferenceTypeUsage callback, and class and interface headers go
 * through ParentTableUtil with FindParentTableRefSource. A caller builds the visitor with the
 * offset, runs it over the tree, then reads getSymbol.
 */
package apex.jorje.lsp.impl.visitors;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.lsp.impl.utils.ParentTableUtil;
import apex.jorje.lsp.impl.utils.ParentTableVisitor;
import apex.jorje.lsp.impl.utils.TypeUsageSiteProcessor;
import apex.jorje.lsp.impl.utils.TypeUsageSiteUtil;
import apex.jorje.semantic.ast.compilation.Compilation;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.compilation.UserEnum;
import apex.jorje.semantic.ast.compilation.UserInterface;
import apex.jorje.semantic.ast.compilation.UserTrigger;
import apex.jorje.semantic.ast.expression.CastExpression;
import apex.jorje.semantic.ast.expression.InstanceOfExpression;
import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.expression.NewListInitExpression;
import apex.jorje.semantic.ast.expression.NewListLiteralExpression;
import apex.jorje.semantic.ast.expression.NewMapInitExpression;
import apex.jorje.semantic.ast.expression.NewMapLiteralExpression;
import apex.jorje.semantic.ast.expression.NewObjectExpression;
import apex.jorje.semantic.ast.expression.NewSetInitExpression;
import apex.jorje.semantic.ast.expression.NewSetLiteralExpression;
import apex.jorje.semantic.ast.expression.ReferenceExpression;
import apex.jorje.semantic.ast.expression.SuperMethodCallExpression;
import apex.jorje.semantic.ast.expression.ThisMethodCallExpression;
import apex.jorje.semantic.ast.expression.VariableExpression;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.Parameter;
import apex.jorje.semantic.ast.member.Property;
import apex.jorje.semantic.ast.statement.CatchBlockStatement;
import apex.jorje.semantic.ast.statement.FieldDeclaration;
import apex.jorje.semantic.ast.statement.TypeWhenBlock;
import apex.jorje.semantic.ast.statement.VariableDeclaration;
import apex.jorje.semantic.ast.statement.WhenCases;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.member.variable.VariableVisitor;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Optional;

import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Visit an AST to get a reference source
 */
public final class ReferenceSourceVisitor extends AstVisitor<AdditionalPassScope> {
    /**
     * Offset tested against every location as an inclusive range, start <= offset <= end; for an
     * identifier spanning 10 to 14, both offset 10 and offset 14 match.
     */
    private final int selectionOffset;
    /**
     * Left holds a type and Right holds a member. It stays empty until a match, and each later
     * match replaces the earlier one rather than being added to it.
     */
    private Optional<Either<TypeInfo, Member>> symbol = Optional.empty();

    public ReferenceSourceVisitor(int selectionOffset) {
        this.selectionOffset = selectionOffset;
    }

    /**
     * Returning true lets the walk descend into node kinds with no override of their own, so
     * nested expressions still reach their visitEnd checks.
     */
    @Override
    protected boolean defaultVisit() {
        return true;
    }

    @Override
    public boolean visit(UserClass node, AdditionalPassScope scope) {
        // process during visitEnd since all the members are visited
        return true;
    }

    @Override
    public void visitEnd(UserClass node, AdditionalPassScope scope) {
        super.visitEnd(node, scope);

        // ParentTableUtil calls back FindParentTableRefSource for the class's compilation node and
        // for each type reference it reports, and each of those callbacks can set the symbol.
        ParentTableUtil.walkUserClassParentTable(node, new FindParentTableRefSource(selectionOffset));
    }

    @Override
    public void visitEnd(UserEnum node, AdditionalPassScope scope) {
        super.visitEnd(node, scope);

        // Check if enum declaration was selected
        if (selectionOffset >= node.getLoc().getStartIndex() &&
                node.getLoc().getEndIndex() >= selectionOffset) {
            // The field loop below runs after this check, so a field whose range also holds the
            // offset replaces the enum type.
            setReferenceSource(node.getDefiningType());
        }

        // Check if any enum fields were selected
        for (FieldInfo enumField : node.getDefiningType().fields().all()) {
            // Every field is tested, not just the first that matches; if two ranges held the
            // offset, the one later in fields().all() order would be kept.
            if ((selectionOffset >= enumField.getLoc().getStartIndex()) &&
                    (enumField.getLoc().getEndIndex() >= selectionOffset)) {
                setReferenceSource(enumField);
            }
        }
    }

    @Override
    public void visitEnd(UserInterface node, AdditionalPassScope scope) {
        super.visitEnd(node, scope);

        ParentTableUtil.walkInterfaceParentTable(node, new FindParentTableRefSource(selectionOffset));
    }

    @Override
    public void visitEnd(UserTrigger node, AdditionalPassScope scope) {
        super.visitEnd(node, scope);

        // Check if trigger was selected
        if (selectionOffset >= node.getLoc().getStartIndex() &&
                node.getLoc().getEndIndex() >= selectionOffset) {
            setReferenceSource(node.getDefiningType());
        }

        // Check if trigger object was selected
        List<Identifier> names = node.getTargetName();
        // Iterables.getLast throws NoSuchElementException on an empty list, so the target name
        // must have at least one identifier. Only the last identifier is tested, so an offset on
        // an earlier qualifying name does not select the target type.
        Location location =  Iterables.getLast(names).getLoc();
        if ((selectionOffset >= location.getStartIndex()) &&
                (location.getEndIndex() >= selectionOffset) ) {
            setReferenceSource(node.getTargetType());
        }
    }

    @Override
    public void visitEnd(CastExpression castExpression, AdditionalPassScope scope) {
        super.visitEnd(castExpression, scope);

        // With no cast type set, the written type name is not reported at all.
        if (castExpression.getCastType() != null) {
            TypeUsageSiteUtil.processTypeUsageSite(
                    castExpression.getTypeRef(),
                    castExpression.getCastType(), new SetReferenceTypeUsage(selectionOffset));
        }
    }

    @Override
    public void visitEnd(InstanceOfExpression instanceExpression, AdditionalPassScope scope) {
        super.visitEnd(instanceExpression, scope);
        TypeUsageSiteUtil.processTypeUsageSite(
                instanceExpression.getTypeRef(),
                instanceExpression.getInstanceOfType(),
                new SetReferenceTypeUsage(selectionOffset));
    }

    @Override
    public void visitEnd(ReferenceExpression node, AdditionalPassScope scope) {
        super.visitEnd(node, scope);

        List<Identifier> names = node.getNames();
        List<Variable> variables = node.getVariables();
        // The trailing names line up with the resolved variables, and any names before them are a
        // type qualifier. For a.b.c.d with two variables, nonVariableNames is a, b and
        // variableNames is c, d. If variables outnumbered names, the negative end index would make
        // subList throw IndexOutOfBoundsException.
        List<Identifier> nonVariableNames = names.subList(0, names.size() - variables.size());
        List<Identifier> variableNames = names.subList(nonVariableNames.size(), names.size());

        if (!nonVariableNames.isEmpty()) {
            // The qualifier names are reported as type usage sites together with node.getType(),
            // and each site is then tested against the offset in SetReferenceTypeUsage.
            TypeUsageSiteUtil.processTypeUsageSite(
                    nonVariableNames,
                    node.getType(), new SetReferenceTypeUsage(selectionOffset));
        }

        // Index i pairs each name with the variable at the same position; in the a.b.c.d example,
        // c goes with variables.get(0) and d with variables.get(1).
        for (int i = 0; i < variableNames.size(); i++) {
            Identifier name = variableNames.get(i);
            int startIndex = name.getLoc().getStartIndex();
            int endIndex = name.getLoc().getEndIndex();

            if (selectionOffset >= startIndex && endIndex >= selectionOffset) {
                // Each name is paired with the variable at its position, as in
                // ReferenceLocationsVisitor; a field, a property or a local is recorded.
                Variable variable = variables.get(i);

                // If this was variable name is the same case-insensitively and it is a field or a property
                if (name.getValue().equalsIgnoreCase(variable.getName()) &&
                        (variable.getMemberType() == Member.Type.FIELD || variable.getMemberType() == Member.Type.PROPERTY)) {
                    // Apex names are case-insensitive, hence equalsIgnoreCase; a name such as
                    // Total resolving to a field named total is still recorded.
                    setReferenceSource(variable);
                }

                // Only LocalInfo variables are recorded here; every other kind falls to the
                // no-op default.
                variable.accept(new VariableVisitor.Default<Void, Void>() {
                    @Override
                    public Void _default(Variable info, Void context) {
                        return null;
                    }

                    @Override
                    public Void visit(LocalInfo info, Void context) {
                        // The explicit outer instance is needed because this code runs inside an
                        // anonymous VariableVisitor and the setter lives on the enclosing visitor.
                        ReferenceSourceVisitor.this.setReferenceSource(info);
                        return null;
                    }
                }, VariableVisitor.Context.NONE);
            }
        }
    }

    @Override
    public void visitEnd(MethodCallExpression node, AdditionalPassScope scope) {
        super.visitEnd(node, scope);

        int startIndex = node.getLoc().getStartIndex();
        int endIndex = node.getLoc().getEndIndex();

        // The call's method is recorded only when one was resolved; an empty Optional leaves any
        // earlier match in place.
        if (selectionOffset >= startIndex && endIndex >= selectionOffset &&
                node.getMethod().isPresent()) {
            setReferenceSource(node.getMethod().get());
        }
    }

    @Override
    public void visitEnd(NewListInitExpression listInit, AdditionalPassScope scope) {
        super.visitEnd(listInit, scope);
        // Each of the six collection creation forms reports its written type name with the
        // resolved type in the same way, so an offset on a name inside the generic type text
        // selects that type.
        TypeUsageSiteUtil.processTypeUsageSite(
                listInit.getTypeRef(),
                listInit.getTypeInfo(),
                new SetReferenceTypeUsage(selectionOffset));
    }

    @Override
    public void visitEnd(NewMapInitExpression mapInit, AdditionalPassScope scope) {
        super.visitEnd(mapInit, scope);
        TypeUsageSiteUtil.processTypeUsageSite(
                mapInit.getTypeRef(),
                mapInit.getTypeInfo(),
                new SetReferenceTypeUsage(selectionOffset));
    }

    @Override
    public void visitEnd(NewSetInitExpression setInit, AdditionalPassScope scope) {
        super.visitEnd(setInit, scope);
        TypeUsageSiteUtil.processTypeUsageSite(
                setInit.getTypeRef(),
                setInit.getTypeInfo(),
                new SetReferenceTypeUsage(selectionOffset));
    }

    @Override
    public void visitEnd(NewListLiteralExpression listLiteral, AdditionalPassScope scope) {
        super.visitEnd(listLiteral, scope);
        // The literal forms, such as a list written with braces, report their type names exactly
        // as the init forms above do.
        TypeUsageSiteUtil.processTypeUsageSite(
                listLiteral.getTypeRef(),
                listLiteral.getTypeInfo(),
                new SetReferenceTypeUsage(selectionOffset));
    }

    @Override
    public void visitEnd(NewSetLiteralExpression setLiteral, AdditionalPassScope scope) {
        super.visitEnd(setLiteral, scope);
        TypeUsageSiteUtil.processTypeUsageSite(
                setLiteral.getTypeRef(),
                setLiteral.getTypeInfo(),
                new SetReferenceTypeUsage(selectionOffset));
    }

    @Override
    public void visitEnd(NewMapLiteralExpression mapLiteral, AdditionalPassScope scope) {
        super.visitEnd(mapLiteral, scope);
        TypeUsageSiteUtil.processTypeUsageSite(
                mapLiteral.getTypeRef(),
                mapLiteral.getTypeInfo(),
                new SetReferenceTypeUsage(selectionOffset));
    }

    @Override
    public void visitEnd(NewObjectExpression node, AdditionalPassScope scope) {
        super.visitEnd(node, scope);

        List<Identifier> newObjectNames = node.getTypeRef().getNames();
        // The names before the last one are uses of the enclosing types, as in a declaration.
        if (node.getType() != null) {
            // For new Outer.Inner(), subList(0, size - 1) reports only Outer, against the
            // enclosing type of the constructed type. With an empty name list, both this subList
            // and getLast below would throw, so at least one name is required.
            TypeUsageSiteUtil.processTypeUsageSite(newObjectNames.subList(0, newObjectNames.size() - 1),
                    node.getType().getEnclosingType(), new SetReferenceTypeUsage(selectionOffset));
        }
        // The last identifier of the constructed type name is tested only when a constructor was
        // resolved.
        Location location =  Iterables.getLast(newObjectNames).getLoc();

        // Check if the construction is selected
        if (selectionOffset >= location.getStartIndex() &&
                location.getEndIndex() >= selectionOffset && node.getConstructor().isPresent()) {
            // Resolves to the constructor rather than the type, so the selection targets that
            // constructor's call sites.
            setReferenceSource(node.getConstructor().get());
        }
    }

    @Override
    public void visitEnd(VariableExpression node, AdditionalPassScope scope) {
        super.visitEnd(node, scope);

        int startIndex = node.getLoc().getStartIndex();
        int endIndex = node.getLoc().getEndIndex();

        if (selectionOffset >= startIndex && endIndex >= selectionOffset) {
            Variable variable = node.getVariable();
            // The resolved variable can be null, and then the symbol is left unchanged.
            if (variable != null) {
                setReferenceSource(variable);
            }
        }
    }

    @Override
    public void visitEnd(FieldDeclaration field, AdditionalPassScope scope) {
        super.visitEnd(field, scope);

        // Reports the declared type name of the field, which is separate from the field's own
        // name.
        TypeUsageSiteUtil.processTypeUsageSite(
                field.getTypeNameUsed(),
                field.getTypeInfoUsed(),
                new SetReferenceTypeUsage(selectionOffset));
    }

    @Override
    public void visitEnd(VariableDeclaration variable, AdditionalPassScope scope) {
        super.visitEnd(variable, scope);
        TypeUsageSiteUtil.processTypeUsageSite(
                variable.getTypeNameUsed(),
                variable.getTypeInfoUsed(),
                new SetReferenceTypeUsage(selectionOffset));
    }

    @Override
    public void visitEnd(CatchBlockStatement catchStatement, AdditionalPassScope scope) {
        super.visitEnd(catchStatement, scope);

        // The exception type name in the catch clause is reported with the catch variable's type,
        // and then the variable name is checked on its own. If both held the offset, the variable
        // would win because it is set second.
        TypeUsageSiteUtil.processTypeUsageSite(
                catchStatement.getTypeRef(),
                catchStatement.getVariable().getType(),
                new SetReferenceTypeUsage(selectionOffset));

        Location excNameLocation = catchStatement.getVariable().getLoc();
        if (selectionOffset >= excNameLocation.getStartIndex() && excNameLocation.getEndIndex() >= selectionOffset) {
            setReferenceSource(catchStatement.getVariable());
        }
    }

    @Override
    public void visitEnd(Property property, AdditionalPassScope scope) {
        super.visitEnd(property, scope);

        Location location = property.getLoc();

        if (selectionOffset >= location.getStartIndex() && location.getEndIndex() >= selectionOffset) {
            // A property is recorded through its FieldInfo, so it takes the Variable overload and
            // ends up as the Right side.
            setReferenceSource(property.getFieldInfo());
        }
    }

    @Override
    public void visitEnd(Method node, AdditionalPassScope scope) {
        super.visitEnd(node, scope);

        int startIndex = node.getLoc().getStartIndex();
        int endIndex = node.getLoc().getEndIndex();

        // When the method's own location holds the offset, the method is recorded and parameters
        // and the return type are not examined at all.
        if (selectionOffset >= startIndex && endIndex >= selectionOffset) {
            setReferenceSource(node.getMethodInfo());
        } else {
            MethodInfo methodInfo = node.getMethodInfo();
            // Every parameter is checked, and a later parameter that matches replaces an earlier
            // one.
            for (Parameter param : methodInfo.getParameters()) {
                Location paramLocation = param.getLoc();
                // A parameter matches either by its own range or by its type usage, never both in
                // one pass.
                // An implicit parameter (a property setter's value) has no position and matches nothing.
                if (paramLocation != Locations.NONE
                        && selectionOffset >= paramLocation.getStartIndex() && paramLocation.getEndIndex() >= selectionOffset) {
                    setReferenceSource(param.getVariable());
                } else {
                    TypeUsageSiteUtil.processTypeUsageSite(param.getTypeRef(),
                            param.getType(),
                            new SetReferenceTypeUsage(selectionOffset));
                }
            }

            TypeRef returnTypeRef = node.getReturnTypeRef();
            // An empty name list means there is no written return type to report, so the type
            // usage pass is skipped.
            if (!returnTypeRef.getNames().isEmpty()) {
                TypeUsageSiteUtil.processTypeUsageSite(returnTypeRef,
                        methodInfo.getReturnType(),
                        new SetReferenceTypeUsage(selectionOffset));
            }
        }
    }

    @Override
    public void visitEnd(SuperMethodCallExpression node, AdditionalPassScope scope) {
        super.visitEnd(node, scope);

        int startIndex = node.getLoc().getStartIndex();
        int endIndex = node.getLoc().getEndIndex();

        if (selectionOffset >= startIndex && endIndex >= selectionOffset &&
                node.getMethod().isPresent()) {
            // Resolves a super call to its target method in the same way as a plain method call,
            // and leaves the symbol unchanged when no method is present.
            setReferenceSource(node.getMethod().get());
        }
    }

    @Override
    public void visitEnd(ThisMethodCallExpression node, AdditionalPassScope scope) {
        super.visitEnd(node, scope);

        int startIndex = node.getLoc().getStartIndex();
        int endIndex = node.getLoc().getEndIndex();

        if (selectionOffset >= startIndex && endIndex >= selectionOffset && node.getMethod().isPresent()) {
            // Resolves a this call to its target method; the resolved method's presence is
            // required just as for the other call forms.
            setReferenceSource(node.getMethod().get());
        }
    }

    @Override
    public void visitEnd(WhenCases.IdentifierCase node, AdditionalPassScope scope) {
        int startIndex = node.getLoc().getStartIndex();
        int endIndex = node.getLoc().getEndIndex();

        if (selectionOffset >= startIndex && endIndex >= selectionOffset) {
            // The case identifier can fail to resolve to a field; a null FieldInfo leaves the
            // symbol unchanged.
            FieldInfo fieldInfo = node.getFieldInfo();
            if (fieldInfo != null) {
                setReferenceSource(fieldInfo);
            }
        }
    }

    @Override
    public void visitEnd(TypeWhenBlock node, AdditionalPassScope scope) {
        super.visitEnd(node, scope);

        // Check if the type of the type-based when is selected
        TypeUsageSiteUtil.processTypeUsageSite(
                node.getTypeRef(), node.getType(),
                new SetReferenceTypeUsage(selectionOffset));

        LocalInfo whenVariable = node.getVariable();
        if (selectionOffset >= whenVariable.getLoc().getStartIndex() && whenVariable.getLoc().getEndIndex() >= selectionOffset) {
            setReferenceSource(whenVariable);
        }
    }

    /**
     * A non-static inner class, so that each site it accepts goes straight into the enclosing
     * visitor's symbol. TypeUsageSiteUtil calls processSite once for each reported site, and the
     * name argument plays no part in the test.
     */
    private class SetReferenceTypeUsage implements TypeUsageSiteProcessor {
        private final int selectOffset;

        public SetReferenceTypeUsage(int selectOffset) {
            this.selectOffset = selectOffset;
        }

        @Override
        public void processSite(String refName, TypeInfo refType, Location location) {
            // The same inclusive test used throughout: a site spanning 20 to 25 matches any offset
            // from 20 through 25.
            if (selectOffset >= location.getStartIndex() && location.getEndIndex() >= selectOffset) {
                setReferenceSource(refType);
            }
        }
    }

    /**
     * Callback for ParentTableUtil that tests both the compilation node and the referenced parent
     * types against the same offset the visitor holds.
     */
    private class FindParentTableRefSource implements ParentTableVisitor {
        private final int selectionOffset;

        public FindParentTableRefSource(int selectionOffset) {
            this.selectionOffset = selectionOffset;
        }

        @Override
        public boolean visit(Compilation node) {
            // Check if the parent class is selected
            if (selectionOffset >= node.getLoc().getStartIndex() &&
                    node.getLoc().getEndIndex() >= selectionOffset) {
                setReferenceSource(node.getDefiningType());
                // Returns false once the compilation node itself matches and true otherwise;
                // ParentTableUtil receives that value.
                return false;
            } else {
                return true;
            }
        }

        @Override
        public boolean visit(TypeRef typeRef, TypeInfo typeInfo) {
            // Check if the referenced parent type is selected
            TypeUsageSiteUtil.processTypeUsageSite(typeRef,
                    typeInfo,
                    new SetReferenceTypeUsage(selectionOffset));
            // Always returns true, whether or not the type reference matched.
            return true;
        }
    }

    /**
     * A shared, stateless predicate over variables: true for a LocalInfo and false for every other
     * kind, through the Default fallback.
     */
    public static final VariableVisitor<Boolean, Void> IS_LOCAL = new VariableVisitor.Default<Boolean, Void>() {
        @Override
        public Boolean _default(Variable info, Void context) {
            return false;
        }

        @Override
        public Boolean visit(LocalInfo info, Void context) {
            return true;
        }
    };

    /**
     * Empty when no checked range held the offset; otherwise holds the last match.
     */
    public Optional<Either<TypeInfo, Member>> getSymbol() {
        return symbol;
    }

    public void setReferenceSource(MethodInfo methodInfo) {
        // A method goes on the Right side, since MethodInfo is a Member.
        symbol = Optional.of(Either.forRight(methodInfo));
    }

    public void setReferenceSource(TypeInfo typeInfo) {
        // Types are the only values stored on the Left side.
        symbol = Optional.of(Either.forLeft(typeInfo));
    }

    public void setReferenceSource(Variable variable) {
        // Fields, properties, locals, parameters and catch variables all go through this overload
        // and land on the Right side.
        symbol = Optional.of(Either.forRight(variable));
    }
}
