package apex.jorje.semantic.ast.modifier.property.rule;

import apex.jorje.semantic.ast.modifier.AnnotationParameter;
import apex.jorje.semantic.ast.modifier.rule.AnnotationContext;
import apex.jorje.semantic.symbol.type.AnnotationProperty;

import java.util.Set;

/**
 * A check of the value of an annotation parameter.
 */
public interface AnnotationPropertyRule {
    /**
     * The kinds of value the rule applies to.
     */
    Set<AnnotationProperty.Type> getAllowedTypes();

    /**
     * AnnotationParameter calls this only when the value matches the property's kind and that kind
     * is allowed.
     */
    void validate(AnnotationContext context, AnnotationParameter parameter);
}
