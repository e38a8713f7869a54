/*
 * create turns the parser's two parameter shapes into one node holding a name and a plain value. A
 * true or false becomes a Boolean, while strings and integers keep the parser node's value.
 * validate runs three checks in order: the property must exist on the annotation type, the value
 * must be of the property's kind, and then the property's rules for that kind run. The rules get
 * an inner Context that hands over the resolver and the errors, and decides whether an error is
 * recorded on the parameter or on its annotation.
 */
package apex.jorje.semantic.ast.modifier;

import apex.jorje.data.Location;
import apex.jorje.data.ast.AnnotationValue;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.modifier.rule.AnnotationParameterContext;
import apex.jorje.semantic.ast.modifier.rule.Element;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.common.util.VersionUtil;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.AnnotationProperty;
import apex.jorje.semantic.symbol.type.StandardAnnotationTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;
import apex.jorje.services.Version;

/**
 * A parameter of an annotation: name = value, or a lone string, which sets the property "value".
 */
public class AnnotationParameter implements AstNode {
    /**
     * The parent annotation, which supplies the annotation type for property lookup and the
     * defining type.
     */
    private final Annotation annotation;
    private final Location loc;
    private final String name;
    /**
     * A Boolean, a String or the parser's integer value; validate checks it against the property's
     * kind.
     */
    private final Object value;

    private AnnotationParameter(Annotation annotation, Location loc, String name, Object value) {
        this.annotation = annotation;
        this.loc = loc;
        this.name = name;
        this.value = value;
    }

    static AnnotationParameter create(Annotation annotation, apex.jorje.data.ast.AnnotationParameter parameter) {
        // Dispatches on the parser variant. A key=value pair keeps its key, and a lone string gets
        // the fixed name "value".
        return parameter.match(new apex.jorje.data.ast.AnnotationParameter.MatchBlock<AnnotationParameter>() {
            @Override
            public AnnotationParameter _case(apex.jorje.data.ast.AnnotationParameter.AnnotationKeyValue keyValue) {
                return new AnnotationParameter(annotation, keyValue.loc, keyValue.key.getValue(), value(keyValue.value));
            }

            @Override
            public AnnotationParameter _case(apex.jorje.data.ast.AnnotationParameter.AnnotationString string) {
                // For example, a lone 'x' becomes name "value" with value "x", the same as writing
                // value='x'.
                return new AnnotationParameter(annotation, string.loc, "value", string.value);
            }
        });
    }

    /**
     * Only a true or false is turned into a new object; strings and integers are passed through as
     * the parser node holds them.
     */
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
     * The annotation must have a property of the name, the value must be of its kind and pass
     * the property's rules for that kind.
     */
    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        AnnotationProperty property = getProperty();
        // A null property means the annotation type has no property of this name. The annotation
        // type itself is non-null here, because Annotation.validate returns before its parameters
        // when its type is unknown.
        if (property == null) {
            scope.getErrors().markInvalid(this, I18nSupport.getLabel("annotation.property.not.supported", name,
                    getAnnotationType()));
        } else if (!(property.getType() == AnnotationProperty.Type.STRING ? value instanceof String
                : property.getType() == AnnotationProperty.Type.INTEGER ? value instanceof Integer
                : value instanceof Boolean)) {
            // Reached when the kinds differ: STRING needs a String, INTEGER needs an Integer, and
            // any other kind needs a Boolean. For example, an INTEGER property given '5' fails
            // because its value is a String. All three mismatches share this one error label.
            scope.getErrors().markInvalid(this, I18nSupport.getLabel("annotation.property.bad.string.value", name,
                    getAnnotationType(), value));
        } else {
            Context context = new Context(symbols, scope.getErrors());
            // A rule runs only if its allowed types include the property's kind; the other rules
            // are skipped without any error.
            property.getRules().stream().filter(rule -> rule.getAllowedTypes().contains(property.getType()))
                    .forEach(rule -> rule.validate(context, this));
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
        // Works for every kind of value; for example, Boolean.TRUE gives "true" and an Integer 5
        // gives "5".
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
        // A written 0 and a value that is not an integer both give 0; only getProperty's kind
        // tells the two apart.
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

    /**
     * What the rules of this parameter see; errors are recorded on the parameter, or on its
     * annotation through addError.
     */
    private final class Context implements AnnotationParameterContext {
        private final SymbolResolver symbols;
        private final Errors errors;

        private Context(SymbolResolver symbols, Errors errors) {
            this.symbols = symbols;
            this.errors = errors;
        }

        @Override
        public Version getVersion() {
            // The version is taken from this parameter node rather than from the annotation.
            return VersionUtil.get(AnnotationParameter.this);
        }

        @Override
        public Errors getErrors() {
            return errors;
        }

        @Override
        public SymbolResolver getSymbols() {
            return symbols;
        }

        /**
         * Null: the declaration kind is not known here, and rules skip element checks in a
         * parameter context.
         */
        @Override
        public Element getElement() {
            return null;
        }

        @Override
        public void addError(String error) {
            // Records the error on the whole annotation, whereas addNodeError below records it on
            // this parameter only.
            errors.markInvalid(annotation, error);
        }

        @Override
        public void addNodeError(String error) {
            errors.markInvalid(AnnotationParameter.this, error);
        }
    }
}
