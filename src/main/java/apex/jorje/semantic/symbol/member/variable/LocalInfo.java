/*
 * Builds a LOCAL-kind variable directly through its constructor, with no builder, taking both the
 * name and the source location from one identifier. Visitors reach it through the LocalInfo
 * overload of VariableVisitor.
 */
package apex.jorje.semantic.symbol.member.variable;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * A local variable or a method parameter.
 */
public class LocalInfo implements Variable {
    private final TypeInfo definingType;
    private final Identifier name;
    private final TypeInfo type;
    private final ModifierGroup modifiers;

    /**
     * A null modifier group stands for none.
     */
    public LocalInfo(TypeInfo definingType, Identifier name, TypeInfo type, ModifierGroup modifiers) {
        this.definingType = definingType;
        this.name = name;
        this.type = type;
        this.modifiers = modifiers != null ? modifiers : ModifierGroup.builder().build();
    }

    @Override
    public Member.Type getMemberType() {
        return Member.Type.LOCAL;
    }

    @Override
    public String getName() {
        // The Identifier is kept whole, so getName and getLoc read the value and the location from
        // the same source; a null identifier makes both throw.
        return name.getValue();
    }

    @Override
    public TypeInfo getDefiningType() {
        return definingType;
    }

    @Override
    public ModifierGroup getModifiers() {
        return modifiers;
    }

    @Override
    public Location getLoc() {
        return name.getLoc();
    }

    @Override
    public TypeInfo getType() {
        return type;
    }

    @Override
    public <T, C> T accept(VariableVisitor<T, C> visitor, C context) {
        // Overload resolution picks visit(LocalInfo, C), which Default visitors send on to
        // _default.
        return visitor.visit(this, context);
    }

    @Override
    public String toString() {
        return type + " " + name;
    }
}
