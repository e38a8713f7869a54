/*
 * Splits the written modifiers into annotations and keywords in one pass. Keywords with no known
 * type are set aside, and the node's location spans from the first written item to the last. Only
 * known keywords and annotations with a known type go into the ModifierGroup, which other nodes
 * read through getModifiers. validate resolves the group, reports unknown and duplicate keywords,
 * and validates every written annotation.
 */
package apex.jorje.semantic.ast.modifier;

import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.ModifierTypeInfo;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The modifiers and annotations written on a declaration. Unknown keywords and annotations stay
 * out of the group and are reported by validate.
 */
public class ModifierNode implements AstNode {
    private final AstNode definingNode;
    private final Location loc;
    /**
     * Holds every written annotation, known or not, so that validate can let the unknown ones
     * report themselves.
     */
    private final List<Annotation> annotations = new ArrayList<>();
    /**
     * Written keywords that have no ModifierTypeInfo; they stay out of the group and are only
     * reported by validate.
     */
    private final List<apex.jorje.data.ast.Modifier.KeywordModifier> unknownKeywords = new ArrayList<>();
    private final ModifierGroup modifiers;

    public ModifierNode(AstNode definingNode, List<apex.jorje.data.ast.Modifier> written) {
        this.definingNode = definingNode;
        List<Modifier> keywords = new ArrayList<>();
        List<Location> locations = new ArrayList<>();
        for (apex.jorje.data.ast.Modifier modifier : written) {
            modifier._switch(new apex.jorje.data.ast.Modifier.SwitchBlock() {
                @Override
                public void _case(apex.jorje.data.ast.Modifier.Annotation annotation) {
                    annotations.add(new Annotation(ModifierNode.this, annotation));
                    // Locations of annotations and keywords, known or unknown, are collected in
                    // written order to give the node's span.
                    locations.add(annotation.loc);
                }

                @Override
                public void _case(apex.jorje.data.ast.Modifier.KeywordModifier keyword) {
                    // The lookup is by the keyword text as written; a null result means the
                    // keyword is unknown.
                    ModifierTypeInfo type = ModifierTypeInfos.get(keyword.keyword);
                    if (type == null) {
                        unknownKeywords.add(keyword);
                    } else {
                        keywords.add(new Modifier(keyword.loc, type));
                    }
                    locations.add(keyword.loc);
                }
            });
        }
        // With nothing written the location is NONE; otherwise it runs from the first item's
        // location to the last's, for example from an annotation to a trailing static keyword.
        this.loc = locations.isEmpty() ? Locations.NONE
                : Locations.from(locations.get(0), locations.get(locations.size() - 1));
        // Annotations with a null type are left out of the group but stay in the annotations list
        // for validate.
        this.modifiers = new ModifierGroupBuilder().setLoc(loc).addModifiers(keywords)
                .addAnnotations(annotations.stream().filter(annotation -> annotation.getType() != null)
                        .collect(Collectors.toList()))
                .build();
    }

    public ModifierGroup getModifiers() {
        return modifiers;
    }

    /**
     * Indexes the annotations; run in the resolve stage, before any query of them.
     */
    public void resolve() {
        modifiers.resolve();
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // The group is resolved here too before getDuplicates is called, so validate does not
        // depend on resolve() having run first.
        modifiers.resolve();
        // Each unknown keyword is reported at its own location, whereas duplicate errors below
        // carry only the node.
        unknownKeywords.forEach(keyword -> scope.getErrors().markInvalid(this, keyword.loc,
                I18nSupport.getLabel("unknown.modifier", keyword.keyword)));
        modifiers.getDuplicates().forEach(duplicate -> scope.getErrors().markInvalid(this,
                I18nSupport.getLabel("duplicate.modifier", duplicate.getApexName())));
        // Unknown annotations are validated as well, which is where their "unknown.annotation"
        // error comes from.
        annotations.forEach(annotation -> annotation.validate(symbols, scope));
    }

    @Override
    public TypeInfo getDefiningType() {
        return definingNode.getDefiningType();
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
