/*
 * Holds a source type's declaration parts and members, and builds its TypeInfo at once in the
 * constructor with empty parent, field and method tables. Subclass constructors call addMembers,
 * which appends every body member in source order and also files inner types and properties into
 * their own lists. Afterwards resolveHeader fills the parent table and resolveMembers fills the
 * fields and methods, each recursing into inner types. validate, emit and traverseMembers then
 * walk the members in source order, and getOutput nests one output per inner type.
 */
package apex.jorje.semantic.ast.compilation;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.BlockMember;
import apex.jorje.data.ast.Modifier;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.VariableDecls;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.TypeLookup;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.member.Field;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.Property;
import apex.jorje.semantic.ast.modifier.ModifierNode;
import apex.jorje.semantic.ast.statement.BlockStatement;
import apex.jorje.semantic.ast.statement.FieldDeclarationStatements;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.compiler.CompilationOutput;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.StandardTypeInfoImpl;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.UnitType;
import apex.jorje.semantic.symbol.type.details.StandardCodeUnitDetails;
import apex.jorje.semantic.symbol.type.naming.TypeNameFactory;
import apex.jorje.semantic.symbol.type.parent.StandardParentTable;
import apex.jorje.semantic.symbol.member.method.StandardMethodTable;
import apex.jorje.semantic.symbol.member.variable.StandardFieldTable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * A type declared in source. Its TypeInfo is made with the node, before the members, which refer
 * to it; the resolve stage fills in its parents, fields and methods. The location is the name's.
 */
public abstract class Compilation implements AstNode {
    /**
     * Its location is the one getLoc reports for the whole type, while bodyLoc covers the full
     * declaration.
     */
    private final Identifier name;
    private final Location bodyLoc;
    private final ModifierNode modifiers;
    private final Optional<TypeRef> superTypeRef;
    private final List<TypeRef> interfaceRefs;
    /**
     * Built in the constructor, so members created afterwards by addMembers can already reach it
     * through getDefiningType.
     */
    private final TypeInfo type;
    /**
     * Every member in source order: fields and their FieldDeclarationStatements, properties,
     * methods, initialiser blocks and inner types.
     */
    private final List<AstNode> members = new ArrayList<>();
    /**
     * Kept by addMember as subsets of members, so an inner type or property appears in both lists.
     */
    private final List<Compilation> innerTypes = new ArrayList<>();
    private final List<Property> properties = new ArrayList<>();
    private final AdditionalInfo additionalInfo;

    Compilation(Compilation enclosing, SourceFile source, UnitType unitType, Identifier name, Location bodyLoc,
            List<Modifier> modifiers, Optional<TypeRef> superTypeRef, List<TypeRef> interfaceRefs) {
        this.name = name;
        this.bodyLoc = bodyLoc;
        this.modifiers = new ModifierNode(this, modifiers);
        this.superTypeRef = superTypeRef;
        this.interfaceRefs = interfaceRefs;
        // Null for a top-level type. That null is passed to both name factories and to
        // setEnclosingType.
        TypeInfo enclosingType = enclosing == null ? null : enclosing.getDefiningType();
        // buildResolved produces a resolved type even though the parent, field and method tables
        // are still empty at this point. They are filled later by resolveHeader and
        // resolveMembers.
        this.type = StandardTypeInfoImpl.builder()
                .setApexName(TypeNameFactory.createApexName(source.getNamespace(), enclosingType, unitType, name.getValue()))
                .setBytecodeName(TypeNameFactory.createBytecodeName(source.getNamespace(), enclosingType, name.getValue()))
                .setUnitType(unitType)
                .setNamespace(source.getNamespace())
                .setModifiers(this.modifiers.getModifiers())
                .setParents(new StandardParentTable())
                .setFields(new StandardFieldTable())
                .setMethods(new StandardMethodTable())
                .setCodeUnitDetails(new StandardCodeUnitDetails(name.getValue(), source, superTypeRef, interfaceRefs))
                .setEnclosingType(enclosingType)
                .buildResolved();
        this.additionalInfo = AdditionalInfo.builder().setDefiningNode(this).setInnerTypes(innerTypes)
                .setProperties(properties).build();
    }

    /**
     * Builds the members of a class or interface body in source order; field initialisers and
     * initialiser blocks are statements among them.
     */
    void addMembers(List<BlockMember> blockMembers, SourceFile source) {
        // Each block member becomes one or more nodes appended in source order. Inner types are
        // built here, recursively, with this compilation as their enclosing one.
        for (BlockMember member : blockMembers) {
            member._switch(new BlockMember.SwitchBlock() {
                @Override
                public void _case(BlockMember.InnerClassMember x) {
                    addMember(new UserClass(Compilation.this, source, x.body));
                }

                @Override
                public void _case(BlockMember.InnerInterfaceMember x) {
                    addMember(new UserInterface(Compilation.this, source, x.body));
                }

                @Override
                public void _case(BlockMember.InnerEnumMember x) {
                    addMember(new UserEnum(Compilation.this, source, x.body));
                }

                @Override
                public void _case(BlockMember.MethodMember x) {
                    addMember(new Method(Compilation.this, x.methodDecl));
                }

                @Override
                public void _case(BlockMember.FieldMember x) {
                    // One declaration such as "Integer a, b = 1;" yields one Field per name, all
                    // sharing a single ModifierNode and the declared type. It then adds one
                    // FieldDeclarationStatements covering them, so two names add three members.
                    VariableDecls decls = x.variableDecls;
                    ModifierNode fieldModifiers = new ModifierNode(Compilation.this, decls.modifiers);
                    List<Field> fields = decls.decls.stream()
                            .map(decl -> new Field(Compilation.this, fieldModifiers, decls.type, decl.name))
                            .collect(Collectors.toList());
                    // The fields are added before their declaration statement, so the Field nodes
                    // come first in member order.
                    fields.forEach(Compilation.this::addMember);
                    addMember(new FieldDeclarationStatements(Compilation.this, decls, fieldModifiers, fields));
                }

                @Override
                public void _case(BlockMember.PropertyMember x) {
                    addMember(new Property(Compilation.this, x.propertyDecl));
                }

                @Override
                public void _case(BlockMember.StmntBlockMember x) {
                    // Instance and static initialiser blocks are built the same way. Nothing
                    // recorded here tells them apart.
                    addMember(BlockStatement.builder().setDefiningNode(Compilation.this).setStmnt(x.stmnt).build());
                }

                @Override
                public void _case(BlockMember.StaticStmntBlockMember x) {
                    addMember(BlockStatement.builder().setDefiningNode(Compilation.this).setStmnt(x.stmnt).build());
                }
            });
        }
    }

    /**
     * Every member goes into members. Inner types and properties are also listed separately, for
     * getInnerTypes, getOutput and additionalInfo.
     */
    void addMember(AstNode member) {
        members.add(member);
        if (member instanceof Compilation) {
            innerTypes.add((Compilation) member);
        } else if (member instanceof Property) {
            properties.add((Property) member);
        }
    }

    /**
     * Resolves the modifiers and the super type and interfaces, of this type and its inner types.
     * A parent that does not resolve is reported and left out.
     */
    public void resolveHeader(SymbolResolver symbols, Errors errors) {
        // The modifiers are resolved first, then the super type, then the interfaces. Inner types
        // are handled only after their outer type is done.
        modifiers.resolve();
        // With no extends clause the subclass default is used: null here, Enum for UserEnum. An
        // unresolved super type also becomes null, after it has been reported.
        type.parents().resolveSuperTypes(superTypeRef.map(ref -> resolved(ref, symbols, errors))
                .orElseGet(this::getDefaultSuperType));
        // Unresolved interfaces are dropped after reporting, so "implements A, B" with B unknown
        // leaves only A.
        type.parents().resolveInterfaces(interfaceRefs.stream().map(ref -> resolved(ref, symbols, errors))
                .filter(parent -> parent != null).collect(Collectors.toList()));
        innerTypes.forEach(inner -> inner.resolveHeader(symbols, errors));
    }

    /**
     * Returns null instead of the unresolved TypeInfo so callers can leave it out. The error was
     * already recorded by TypeLookup.resolve.
     */
    private TypeInfo resolved(TypeRef typeRef, SymbolResolver symbols, Errors errors) {
        TypeInfo parent = TypeLookup.resolve(this, typeRef, symbols, errors);
        return parent.isResolved() ? parent : null;
    }

    /**
     * Overridden by subclasses that have an implicit parent. Null means no super type is set.
     */
    TypeInfo getDefaultSuperType() {
        return null;
    }

    /**
     * Makes the fields, properties and methods of this type and its inner types.
     */
    public void resolveMembers(SymbolResolver symbols, Errors errors) {
        // Walks the members in source order. An inner type's members are resolved at the point
        // where that inner type was declared.
        for (AstNode member : members) {
            if (member instanceof Field) {
                ((Field) member).resolve(symbols, errors);
            } else if (member instanceof Property) {
                ((Property) member).resolve(symbols, errors);
            } else if (member instanceof Method) {
                ((Method) member).resolve(symbols, errors);
            } else if (member instanceof Compilation) {
                ((Compilation) member).resolveMembers(symbols, errors);
            }
        }
        // Runs once per type, after all of its fields, properties, methods and inner types have
        // been handled in the loop.
        type.fields().resolve();
    }

    <T extends Scope> void traverseMembers(AstVisitor<T> visitor, T scope) {
        members.forEach(member -> member.traverse(visitor, scope));
    }

    /**
     * Validates the modifiers first, then additionalInfo, then each member in source order.
     */
    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        modifiers.validate(symbols, scope);
        additionalInfo.validate(symbols, scope);
        members.forEach(member -> member.validate(symbols, scope));
    }

    @Override
    public void emit(Emitter emitter) {
        // Emits the members first, then the type-level output, then its annotation.
        members.forEach(member -> member.emit(emitter));
        additionalInfo.emit(emitter);
        additionalInfo.emitAnnotation(emitter);
    }

    @Override
    public TypeInfo getDefiningType() {
        return type;
    }

    @Override
    public Location getLoc() {
        return name.getLoc();
    }

    /**
     * The whole declaration.
     */
    public Location getBodyLoc() {
        return bodyLoc;
    }

    public ModifierNode getModifiers() {
        return modifiers;
    }

    public List<Compilation> getInnerTypes() {
        return innerTypes;
    }

    /**
     * Builds a tree of outputs, one per inner type, keyed by its Apex name and kept in declaration
     * order. If two inner types share a name, the first is kept.
     */
    public CompilationOutput getOutput() {
        Map<String, CompilationOutput> innerOutputs = innerTypes.stream().collect(Collectors.toMap(
                inner -> inner.getDefiningType().getApexName(), Compilation::getOutput, (left, right) -> left,
                LinkedHashMap::new));
        return new CompilationOutput(type, innerOutputs);
    }
}
