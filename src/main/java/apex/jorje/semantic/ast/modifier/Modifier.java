package apex.jorje.semantic.ast.modifier;

import apex.jorje.data.Locatable;
import apex.jorje.data.Location;
import apex.jorje.semantic.symbol.type.ModifierTypeInfo;

/**
 * A modifier keyword where it is written. Equality is identity, so that groups of different
 * declarations never share modifiers.
 */
public final class Modifier implements ModifierOrAnnotation, Locatable {
    private final Location loc;
    private final ModifierTypeInfo type;

    /**
     * The location is Locations.NONE for modifiers no source wrote.
     */
    public Modifier(Location loc, ModifierTypeInfo type) {
        this.loc = loc;
        this.type = type;
    }

    @Override
    public ModifierTypeInfo getType() {
        return type;
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    @Override
    public String toString() {
        // Prints the Apex keyword.
        return type.getApexName();
    }
}
