/*
 * Holds the modifiers and annotations attached to one declaration and answers membership queries
 * about them by type. The constructor indexes the builder's modifiers at once into the
 * insertion-ordered `all` map and records any repeated type in `duplicates`. Annotations join that
 * map only when the public resolve() runs. Until then, queries about annotation types, duplicates
 * or the full type list fail their assertions. Modifier lists and the type lists returned by all()
 * go through weak interners, so equal lists are shared between groups.
 */
package apex.jorje.semantic.ast.modifier;

import apex.jorje.data.Locatable;
import apex.jorje.data.Location;
import apex.jorje.semantic.symbol.type.AnnotationTypeInfos;
import apex.jorje.semantic.symbol.type.ModifierOrAnnotationTypeInfo;
import apex.jorje.semantic.symbol.type.ModifierTypeInfo;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.StandardAnnotationTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.visitor.ModifierOrAnnotationVisitor;

import com.google.common.base.Equivalence;
import com.google.common.base.MoreObjects;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModifierGroup implements Locatable {
    /**
     * Weak interners hand back one shared instance for equal lists while any group still holds it,
     * and let unreferenced entries be reclaimed.
     */
    private static final Interner<List<Modifier>> MODIFIERS_INTERNER = Interners.newWeakInterner();
    private static final Interner<List<ModifierOrAnnotationTypeInfo>> MODIFIER_TYPES_INTERNER = Interners.newWeakInterner();

    private final Location loc;
    private final int javaModifiers;
    private final List<Annotation> annotations;
    private final List<Modifier> modifiers;
    /**
     * Keyed by the type's equivalence wrapper and kept in insertion order, so the first occurrence
     * of each type wins. Iteration follows source order, modifiers first and then annotations.
     */
    private final Map<Equivalence.Wrapper<TypeInfo>, ModifierOrAnnotation> all;
    /**
     * Memoized, so the type list is built on the first call to all() and that same list is
     * returned afterwards; all() asserts the group is resolved before asking.
     */
    private final Supplier<List<ModifierOrAnnotationTypeInfo>> allTypes;
    /**
     * Starts as the shared empty immutable set and is replaced by a LinkedHashSet at the first
     * repeat, so groups without repeats allocate nothing extra.
     */
    private Set<ModifierOrAnnotationTypeInfo> duplicates;
    private boolean resolved;

    ModifierGroup(ModifierGroupBuilder builder) {
        this.loc = builder.getLoc();
        this.javaModifiers = builder.getJavaModifiers();
        this.annotations = builder.getAnnotations();
        this.modifiers = MODIFIERS_INTERNER.intern(builder.getModifiers());

        this.all = new LinkedHashMap<>();
        this.duplicates = ImmutableSet.of();

        this.allTypes = Suppliers.memoize(new AllSupplier(all));

        // Only modifiers are indexed here; when there are no annotations, nothing is left to
        // resolve, so the group counts as resolved at once.
        resolve(modifiers);
        this.resolved = this.annotations.isEmpty();
    }

    public static ModifierGroupBuilder builder() {
        return new ModifierGroupBuilder();
    }

    /**
     * Adds each item under its type unless that type is already present, in which case the type
     * goes into duplicates. Example: modifiers [public, static, public] leave all = {public,
     * static} and duplicates = {public}.
     */
    private void resolve(List<? extends ModifierOrAnnotation> modifierOrAnnotations) {
        for (ModifierOrAnnotation modifierOrAnnotation : modifierOrAnnotations) {
            assert modifierOrAnnotation.getType() != null;
            if (all.containsKey(modifierOrAnnotation.getType().getEquivalenceWrapper())) {
                // The initial ImmutableSet cannot be added to, so it is swapped for a mutable set
                // before the first add.
                if (duplicates.isEmpty()) {
                    duplicates = new LinkedHashSet<>();
                }
                duplicates.add(modifierOrAnnotation.getType());
            } else {
                all.put(modifierOrAnnotation.getType().getEquivalenceWrapper(), modifierOrAnnotation);
            }
        }
    }

    public int getJavaModifiers() {
        return javaModifiers;
    }

    /**
     * Checks if this group has the given Modifier or Annotation. The resolve() method should
     * be called before doing this for annotations.
     */
    public boolean has(ModifierOrAnnotationTypeInfo modifier) {
        // Passes before resolve() for plain modifier types, because those were indexed in the
        // constructor; annotation types need resolve() first.
        assert assertIsResolvedForInput(modifier) : "modifier is not resolved";
        return all.containsKey(modifier.getEquivalenceWrapper());
    }

    public boolean all(ModifierOrAnnotationTypeInfo modifier1, ModifierOrAnnotationTypeInfo modifier2) {
        return has(modifier1) && has(modifier2);
    }

    public boolean some(ModifierOrAnnotationTypeInfo modifier1, ModifierOrAnnotationTypeInfo modifier2) {
        return has(modifier1) || has(modifier2);
    }

    public boolean not(ModifierOrAnnotationTypeInfo modifier) {
        return !has(modifier);
    }

    public boolean none(ModifierOrAnnotationTypeInfo modifier1, ModifierOrAnnotationTypeInfo modifier2) {
        return not(modifier1) && not(modifier2);
    }

    public List<Annotation> getAnnotations() {
        return annotations;
    }

    public boolean isTest() {
        return some(ModifierTypeInfos.TEST_METHOD, AnnotationTypeInfos.IS_TEST);
    }

    public boolean isTestOrTestSetup() {
        // True for either test marker or the TEST_SETUP annotation; the annotation checks require
        // the group to be resolved.
        return some(ModifierTypeInfos.TEST_METHOD, AnnotationTypeInfos.IS_TEST)
            || has(AnnotationTypeInfos.TEST_SETUP);
    }

    /**
     * Idempotent: annotations are folded in at most once. An annotation whose type was already
     * seen is recorded as a duplicate rather than stored.
     */
    public ModifierGroup resolve() {
        if (!resolved) {
            resolve(annotations);
        }
        resolved = true;

        return this;
    }

    /**
     * Builds a new builder seeded with this group's location, modifiers and annotations, as the
     * starting point for a changed group.
     */
    public ModifierGroupBuilder copy() {
        return new ModifierGroupBuilder()
            .setLoc(loc)
            .addModifiers(modifiers)
            .addAnnotations(annotations);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("loc", loc)
            .add("javaModifiers", javaModifiers)
            .add("allModifiers", all)
            .toString();
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    public Set<ModifierOrAnnotationTypeInfo> getDuplicates() {
        assert resolved : "modifiers have not been resolved";
        return duplicates;
    }

    public List<ModifierOrAnnotationTypeInfo> all() {
        assert resolved : "modifiers have not been resolved";
        return allTypes.get();
    }

    public ModifierOrAnnotation get(ModifierOrAnnotationTypeInfo modifier) {
        assert assertIsResolvedForInput(modifier) : "modifier is not resolved";
        return all.get(modifier.getEquivalenceWrapper());
    }

    /**
     * Returns true once resolved; before that, true only for modifier types and false for standard
     * annotation types, which are not yet in the map.
     */
    private boolean assertIsResolvedForInput(ModifierOrAnnotationTypeInfo modifier) {
        if (resolved) {
            return true;
        }

        return modifier.accept(new ModifierOrAnnotationVisitor<Boolean>() {
            @Override
            public Boolean visit(StandardAnnotationTypeInfo type) {
                return false;
            }

            @Override
            public Boolean visit(ModifierTypeInfo type) {
                return true;
            }
        });
    }

    /**
     * One node per distinct type, in first-seen order.
     */
    Collection<ModifierOrAnnotation> allNodes() {
        return all.values();
    }

    /**
     * Unwraps the map's keys into a plain type list and interns it, so equal lists from different
     * groups share one instance.
     */
    private static class AllSupplier implements Supplier<List<ModifierOrAnnotationTypeInfo>> {
        private final Map<Equivalence.Wrapper<TypeInfo>, ModifierOrAnnotation> all;

        private AllSupplier(Map<Equivalence.Wrapper<TypeInfo>, ModifierOrAnnotation> all) {
            this.all = all;
        }


        @Override
        public List<ModifierOrAnnotationTypeInfo> get() {
            return MODIFIER_TYPES_INTERNER.intern(TypeInfoEquivalence.unwrapAll(all.keySet()));
        }
    }
}
