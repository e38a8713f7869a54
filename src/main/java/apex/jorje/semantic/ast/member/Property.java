/*
 * Accessor methods are built from the declaration when the node is made, and the property itself
 * is resolved in resolve(). That step resolves the modifiers, builds a FieldInfo of member type
 * PROPERTY from the resolved type, adds it to the defining type's fields and then resolves each
 * accessor. traverse and validate hand on to whichever accessors are present. getInfo needs
 * resolve() to have run first.
 */
package apex.jorje.semantic.ast.member;

import apex.common.base.Result;
import apex.jorje.data.Location;
import apex.jorje.data.ast.PropertyDecl;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.TypeLookup;
import apex.jorje.semantic.ast.modifier.ModifierNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.member.variable.StandardFieldInfo;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.Optional;

/**
 * A property: a field of member type PROPERTY, read and written through its accessor methods,
 * which have the property's modifiers. The location is the name's.
 */
public class Property implements AstNode {
    /**
     * The node that owns this property; getDefiningType delegates to it, so the property has no
     * type of its own to keep.
     */
    private final AstNode definingNode;
    private final PropertyDecl decl;
    private final ModifierNode modifiers;
    private final Optional<Method> getter;
    private final Optional<Method> setter;
    private FieldInfo fieldInfo;

    public Property(AstNode definingNode, PropertyDecl decl) {
        this.definingNode = definingNode;
        this.decl = decl;
        this.modifiers = new ModifierNode(this, decl.modifiers);
        // Worked out once from the written type and passed to both factories, so the getter and
        // setter agree on whether the type is void.
        boolean isVoid = AccessorFactory.isVoidRef(decl.type);
        // Optional.map builds an accessor only when the declaration writes one. The lambda ignores
        // the written accessor and builds from the whole declaration and the shared modifier
        // group.
        this.getter = decl.getter.map(written -> AccessorFactory.createGetter(this, decl, isVoid, modifiers.getModifiers()));
        this.setter = decl.setter.map(written -> AccessorFactory.createSetter(this, decl, isVoid, modifiers.getModifiers()));
    }

    /**
     * Makes the property's FieldInfo, adds it to the defining type and resolves the accessors.
     */
    public void resolve(SymbolResolver symbols, Errors errors) {
        // Resolves the modifier node before its group is handed to the FieldInfo, since the
        // group's annotations are indexed only by that call.
        modifiers.resolve();
        fieldInfo = StandardFieldInfo.builder()
                .setDefiningType(getDefiningType())
                .setName(decl.name.getValue())
                .setType(TypeLookup.resolve(this, decl.type, symbols, errors))
                .setModifiers(modifiers.getModifiers())
                .setMemberType(Member.Type.PROPERTY)
                .setLoc(decl.name.getLoc())
                .build();
        // A failed add, as the Result reports it, marks the property invalid, but resolution goes
        // on and both accessors are still resolved.
        Result<FieldInfo> added = getDefiningType().fields().add(fieldInfo);
        if (added.hasError()) {
            errors.markInvalid(this, added.getError());
        }
        getter.ifPresent(method -> method.resolve(symbols, errors));
        setter.ifPresent(method -> method.resolve(symbols, errors));
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        // The accessors are visited only when visit returns true, but visitEnd runs in every case.
        if (visitor.visit(this, scope)) {
            getter.ifPresent(method -> method.traverse(visitor, scope));
            setter.ifPresent(method -> method.traverse(visitor, scope));
        }
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // The modifiers are validated before the accessors. The property's own type is not checked
        // here; it was looked up in resolve().
        modifiers.validate(symbols, scope);
        getter.ifPresent(method -> method.validate(symbols, scope));
        setter.ifPresent(method -> method.validate(symbols, scope));
    }

    @Override
    public TypeInfo getDefiningType() {
        return definingNode.getDefiningType();
    }

    @Override
    public Location getLoc() {
        return decl.name.getLoc();
    }

    /**
     * Null before the resolve stage.
     */
    public FieldInfo getFieldInfo() {
        return fieldInfo;
    }

    /**
     * Call only after resolve(). While fieldInfo is null, the PropertyInfo constructor's
     * field.getName() would throw a NullPointerException.
     */
    public PropertyInfo getInfo() {
        return new PropertyInfo(fieldInfo);
    }
}
