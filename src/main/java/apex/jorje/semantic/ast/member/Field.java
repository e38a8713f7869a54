/*
 * Models a field member as a leaf node. resolve builds a FieldInfo from the name, the resolved
 * type and the modifiers, then adds it to the defining type's field table, reporting any error the
 * table returns. validate does nothing and traverse has no children, so getFieldInfo is null until
 * resolve runs.
 */
package apex.jorje.semantic.ast.member;

import apex.common.base.Result;
import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.TypeLookup;
import apex.jorje.semantic.ast.modifier.ModifierNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.member.variable.StandardFieldInfo;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * A field of a type; its initial value and its modifiers' checks belong to a
 * FieldDeclarationStatements. The location is the name's.
 */
public class Field implements AstNode {
    private final AstNode definingNode;
    private final ModifierNode modifiers;
    private final TypeRef typeRef;
    private final Identifier name;
    /**
     * Set by resolve even when adding it to the field table fails.
     */
    private FieldInfo fieldInfo;

    public Field(AstNode definingNode, ModifierNode modifiers, TypeRef typeRef, Identifier name) {
        this.definingNode = definingNode;
        this.modifiers = modifiers;
        this.typeRef = typeRef;
        this.name = name;
    }

    /**
     * Makes the field's FieldInfo and adds it to the defining type.
     */
    public void resolve(SymbolResolver symbols, Errors errors) {
        // The modifier node is resolved before its modifiers are handed to the builder.
        modifiers.resolve();
        fieldInfo = StandardFieldInfo.builder()
                .setDefiningType(getDefiningType())
                .setName(name.getValue())
                .setType(TypeLookup.resolve(this, typeRef, symbols, errors))
                .setModifiers(modifiers.getModifiers())
                .setLoc(name.getLoc())
                .build();
        // The table answers with a Result; an error is reported against this field, whose location
        // is its name.
        Result<FieldInfo> added = getDefiningType().fields().add(fieldInfo);
        if (added.hasError()) {
            errors.markInvalid(this, added.getError());
        }
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        visitor.visit(this, scope);
        visitor.visitEnd(this, scope);
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
    }

    @Override
    public TypeInfo getDefiningType() {
        return definingNode.getDefiningType();
    }

    @Override
    public Location getLoc() {
        return name.getLoc();
    }

    public FieldInfo getFieldInfo() {
        return fieldInfo;
    }
}
