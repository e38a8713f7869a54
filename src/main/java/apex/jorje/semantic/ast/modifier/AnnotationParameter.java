package apex.jorje.semantic.ast.modifier;

import apex.jorje.data.Location;
import apex.jorje.data.ast.AnnotationValue;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.AnnotationProperty;
import apex.jorje.semantic.symbol.type.StandardAnnotationTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

/**
 * A parameter of an annotation: name = value, or a lone string, which sets the property "value".
 */
public class AnnotationParameter implements AstNode {
    private final Annotation annotation;
    private final Location loc;
    private final String name;
    private final Object value;

    private AnnotationParameter(Annotation annotation, Location loc, String name, Object value) {
        this.annotation = annotation;
        this.loc = loc;
        this.name = name;
        this.value = value;
    }

    static AnnotationParameter create(Annotation annotation, apex.jorje.data.ast.AnnotationParameter parameter) {
        return parameter.match(new apex.jorje.data.ast.AnnotationParameter.MatchBlock<AnnotationParameter>() {
            @Override
            public AnnotationParameter _case(apex.jorje.data.ast.AnnotationParameter.AnnotationKeyValue keyValue) {
                return new AnnotationParameter(annotation, keyValue.loc, keyValue.key.getValue(), value(keyValue.value));
            }

            @Override
            public AnnotationParameter _case(apex.jorje.data.ast.AnnotationParameter.AnnotationString string) {
                return new AnnotationParameter(annotation, string.loc, "value", string.value);
            }
        });
    }

    private static Object value(AnnotationValue value) {
        return value.match(new AnnotationValue.MatchBlock<Object>() {
            @Override
            public Object _case(AnnotationValue.TrueAnnotationValue x) {
                return Boolean.TRUE;
            }

            @Override
            public Object _case(AnnotationValue.FalseAnnotationValue x) {
                return Boolean.FALSE;
            }

            @Override
            public Object _case(AnnotationValue.StringAnnotationValue x) {
                return x.value;
            }

            @Override
            public Object _case(AnnotationValue.IntegerAnnotationValue x) {
                return x.value;
            }
        });
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
    }

    /**
     * The annotation must have a property of the name, and the value must be of its kind.
     */
    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        AnnotationProperty property = getProperty();
        if (property == null) {
            scope.getErrors().markInvalid(this, I18nSupport.getLabel("annotation.property.not.supported", name,
                    getAnnotationType()));
        } else if (!(property.getType() == AnnotationProperty.Type.STRING ? value instanceof String
                : property.getType() == AnnotationProperty.Type.INTEGER ? value instanceof Integer
                : value instanceof Boolean)) {
            scope.getErrors().markInvalid(this, I18nSupport.getLabel("annotation.property.bad.string.value", name,
                    getAnnotationType(), value));
        }
    }

    String getName() {
        return name;
    }

    /**
     * Null when the annotation has no property of this name.
     */
    public AnnotationProperty getProperty() {
        return annotation.getType().getProperty(name);
    }

    public StandardAnnotationTypeInfo getAnnotationType() {
        return annotation.getType();
    }

    public Annotation getAnnotation() {
        return annotation;
    }

    /**
     * Written parameters are never defaults.
     */
    public boolean isDefault() {
        return false;
    }

    public String getValueAsString() {
        return String.valueOf(value);
    }

    /**
     * Null unless the value is a string.
     */
    public String getStringValue() {
        return value instanceof String ? (String) value : null;
    }

    /**
     * 0 unless the value is an integer.
     */
    public int getIntegerValue() {
        return value instanceof Integer ? (Integer) value : 0;
    }

    @Override
    public TypeInfo getDefiningType() {
        return annotation.getDefiningType();
    }

    @Override
    public Location getLoc() {
        return loc;
    }
}
