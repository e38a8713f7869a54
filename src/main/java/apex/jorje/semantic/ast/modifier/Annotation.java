/*
 * The annotation's type is looked up by its written name once, at construction. Each written
 * parameter becomes an AnnotationParameter that points back here for its type and defining type.
 * validate either reports an unknown name or validates each parameter. traverse does nothing, so
 * visitors never go into annotations.
 */
package apex.jorje.semantic.ast.modifier;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.AnnotationTypeInfos;
import apex.jorje.semantic.symbol.type.StandardAnnotationTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

import java.util.List;
import java.util.stream.Collectors;

/**
 * An annotation as written, @Name(parameters). Its type is null for an unknown name.
 */
public class Annotation implements ModifierOrAnnotation, AstNode {
    private final AstNode definingNode;
    private final Location loc;
    private final Identifier name;
    private final StandardAnnotationTypeInfo type;
    private final List<AnnotationParameter> parameters;

    Annotation(AstNode definingNode, apex.jorje.data.ast.Modifier.Annotation annotation) {
        this.definingNode = definingNode;
        this.loc = annotation.loc;
        this.name = annotation.name;
        // The name is used exactly as written; a null result marks an unknown annotation for
        // validate to report.
        this.type = AnnotationTypeInfos.get(name.getValue());
        // Each parameter keeps this annotation as its parent, which is where it gets its
        // annotation type and defining type.
        this.parameters = annotation.parameters.stream().map(parameter -> AnnotationParameter.create(this, parameter))
                .collect(Collectors.toList());
    }

    @Override
    public StandardAnnotationTypeInfo getType() {
        return type;
    }

    /**
     * The parameter of that name ignoring case; null when it is not written.
     */
    public AnnotationParameter getParameter(String parameterName) {
        // When a name is written twice, the first in written order wins; for example, of two
        // "value" parameters the earlier one is returned.
        return parameters.stream().filter(parameter -> parameter.getName().equalsIgnoreCase(parameterName))
                .findFirst().orElse(null);
    }

    /**
     * Left empty on purpose: neither the annotation nor its parameters are visited.
     */
    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // Returns early because every parameter check calls getType().getProperty(...), which
        // would throw when the type is null.
        if (type == null) {
            scope.getErrors().markInvalid(this, I18nSupport.getLabel("unknown.annotation", name.getValue()));
            return;
        }
        parameters.forEach(parameter -> parameter.validate(symbols, scope));
    }

    @Override
    public TypeInfo getDefiningType() {
        // The defining type comes from the node that owns the modifiers, such as a ModifierNode.
        return definingNode.getDefiningType();
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
