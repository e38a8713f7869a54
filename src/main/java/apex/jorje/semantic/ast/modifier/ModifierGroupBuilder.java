/*
 * Collects written or generated modifiers, annotations and a location, and build passes the
 * builder itself to ModifierGroup, which reads it through the package-private getters.
 * getJavaModifiers maps each modifier to an ASM access flag and ORs the flags together.
 */
package apex.jorje.semantic.ast.modifier;

import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.semantic.symbol.type.ModifierTypeInfo;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.Opcodes;

/**
 * Collects the modifiers and annotations of a ModifierGroup.
 */
public class ModifierGroupBuilder {
    /**
     * Maps modifier types to ASM access flags: GLOBAL and PUBLIC both give ACC_PUBLIC, and any
     * type not listed (for example a sharing keyword) adds nothing.
     */
    private static final Map<ModifierTypeInfo, Integer> JAVA_MODIFIERS = ImmutableMap.<ModifierTypeInfo, Integer>builder()
            .put(ModifierTypeInfos.PUBLIC, Opcodes.ACC_PUBLIC)
            .put(ModifierTypeInfos.GLOBAL, Opcodes.ACC_PUBLIC)
            .put(ModifierTypeInfos.PRIVATE, Opcodes.ACC_PRIVATE)
            .put(ModifierTypeInfos.PROTECTED, Opcodes.ACC_PROTECTED)
            .put(ModifierTypeInfos.STATIC, Opcodes.ACC_STATIC)
            .put(ModifierTypeInfos.FINAL, Opcodes.ACC_FINAL)
            .put(ModifierTypeInfos.ABSTRACT, Opcodes.ACC_ABSTRACT)
            .put(ModifierTypeInfos.TRANSIENT, Opcodes.ACC_TRANSIENT)
            .build();

    /**
     * Stays Locations.NONE unless setLoc is called, as it is for modifiers that no source wrote.
     */
    private Location loc = Locations.NONE;
    private final List<Modifier> modifiers = new ArrayList<>();
    private final List<Annotation> annotations = new ArrayList<>();

    public ModifierGroupBuilder setLoc(Location loc) {
        this.loc = loc;
        return this;
    }

    public ModifierGroupBuilder addModifiers(List<Modifier> modifiers) {
        this.modifiers.addAll(modifiers);
        return this;
    }

    /**
     * Modifiers no source wrote, as for generated members.
     */
    public ModifierGroupBuilder addModifiers(ModifierTypeInfo... types) {
        return addModifierTypes(Arrays.asList(types));
    }

    public ModifierGroupBuilder addModifierTypes(List<ModifierTypeInfo> types) {
        // Each generated modifier gets no location and a new Modifier instance, so it cannot equal
        // a written one.
        types.forEach(type -> modifiers.add(new Modifier(Locations.NONE, type)));
        return this;
    }

    public ModifierGroupBuilder addAnnotations(List<Annotation> annotations) {
        this.annotations.addAll(annotations);
        return this;
    }

    public ModifierGroup build() {
        return new ModifierGroup(this);
    }

    Location getLoc() {
        return loc;
    }

    public List<Modifier> getModifiers() {
        // Copies the list, so a later add to the builder does not change a list already returned.
        return ImmutableList.copyOf(modifiers);
    }

    List<Annotation> getAnnotations() {
        return ImmutableList.copyOf(annotations);
    }

    /**
     * The access flags of the Java class member the modifiers make.
     */
    int getJavaModifiers() {
        // ORs the flags with 0 as the start value, so an empty list gives 0 and a repeated keyword
        // changes nothing. For example, public static final gives ACC_PUBLIC | ACC_STATIC |
        // ACC_FINAL.
        return modifiers.stream().mapToInt(modifier -> JAVA_MODIFIERS.getOrDefault(modifier.getType(), 0))
                .reduce(0, (left, right) -> left | right);
    }
}
