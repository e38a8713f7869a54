/*
 * Builds the AnnotationPropertyRule objects that check one annotation parameter each. Each rule
 * declares in getAllowedTypes which property value types it accepts. In validate, a rule reads the
 * parameter's value and the AnnotationContext, which supplies the API version, an access evaluator
 * for org permissions and resource lookups, and the error sinks. It then marks the parameter
 * invalid or adds an error carrying a localized label. A rule holds only the configuration given
 * at construction, and two rules are shared singletons. GatedRule wraps another rule and runs it
 * only when a predicate on the access evaluator fails.
 */
package apex.jorje.semantic.ast.modifier.property.rule;

import apex.jorje.data.Locations;
import apex.jorje.semantic.ast.modifier.AnnotationParameter;
import apex.jorje.semantic.ast.modifier.property.utils.InvocableMethodIconNameUtil;
import apex.jorje.semantic.ast.modifier.rule.AnnotationContext;
import apex.jorje.semantic.ast.modifier.rule.AnnotationParameterContext;
import apex.jorje.semantic.ast.modifier.rule.Element;
import apex.jorje.semantic.compiler.sfdc.AccessEvaluator;
import apex.jorje.semantic.compiler.sfdc.PlaceholderOrgPerm;
import apex.jorje.semantic.symbol.type.AnnotationProperty;
import apex.jorje.semantic.symbol.type.AnnotationProperty.Type;
import apex.jorje.semantic.symbol.type.AnnotationTypeInfos;
import apex.jorje.semantic.symbol.type.visitor.AnnotationContextVisitor;
import apex.jorje.services.I18nSupport;
import apex.jorje.services.Version;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.MoreMaps;
import com.google.common.collect.MoreSets;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

public final class AnnotationPropertyRules {
    /**
     * Every property value type, returned by rules whose check does not depend on the value's
     * type.
     */
    public static final ImmutableSet<Type> ALL_TYPES_ALLOWED = ImmutableSet.copyOf(Type.values());
    /**
     * Answers true only for an AnnotationParameterContext and false for every other context kind.
     * AllowedElementsRule uses it to skip its element check in that context.
     */
    private static final AnnotationContextVisitor<Boolean> IS_ANNOTATION_PARAMETER_CONTEXT
        = new AnnotationContextVisitor.Default<Boolean>() {
            @Override
            protected Boolean _default(AnnotationContext context) {
                return Boolean.FALSE;
            }

            @Override
            public Boolean visit(AnnotationParameterContext context) {
                return Boolean.TRUE;
            }
        };

    private AnnotationPropertyRules() {
    }

    public static AnnotationPropertyRule lessThanOrEqual(int value) {
        return new LessThanOrEqual(value);
    }

    public static AnnotationPropertyRule greaterThanOrEqual(int value) {
        return new GreaterThanOrEqual(value);
    }

    public static AnnotationPropertyRule validStrings(Set<String> values) {
        // The set is case-insensitive, so "Foo" and "foo" are both accepted when either is listed.
        return new ValidStrings(MoreSets.toImmutableCaseInsensitiveSet(values));
    }

    public static AnnotationPropertyRule validSiblingParameters(Map<String, String> requiredSiblingParams) {
        // Maps each sibling parameter name to the value it must have for this parameter to be
        // accepted.
        return new ValidSiblingParametersRule(MoreMaps.toImmutableMap(requiredSiblingParams));
    }

    public static AnnotationPropertyRule permGuardedString(String value, PlaceholderOrgPerm orgPerm) {
        return new PermGuardedString(value, orgPerm);
    }

    public static AnnotationPropertyRule permGuarded(PlaceholderOrgPerm orgPerm) {
        return new PermGuardedProperty(orgPerm);
    }

    public static AnnotationPropertyRule minVersion(Version version) {
        return new MinVersion(version);
    }

    public static AnnotationPropertyRule maxVersion(Version version) {
        return new MaxVersion(version);
    }

    public static AnnotationPropertyRule allowedElements(Element... elements) {
        // Keeps the elements in the given order, with repeats collapsed.
        return new AllowedElementsRule(MoreSets.newLinkedHashSet(elements));
    }

    public static AnnotationPropertyRule validApiVersion() {
        return new ValidApiVersion();
    }

    /**
     * The gate works in reverse: the wrapped rule runs only when the predicate returns false.
     */
    public static AnnotationPropertyRule gatedRule(AnnotationPropertyRule rule, Predicate<AccessEvaluator> gate) {
        return new GatedRule(rule, gate);
    }

    public static AnnotationPropertyRule notAllowed() {
        return new NotAllowedRule();
    }

    public static AnnotationPropertyRule validConfigurationEditorName() {
        return InvocableMethodConfigurationEditorRule.get();
    }

    public static AnnotationPropertyRule validIconName() {
        return InvocableMethodIconNameRule.get();
    }


    private static class MinVersion implements AnnotationPropertyRule {
        private final Version version;

        private MinVersion(Version version) {
            this.version = version;
        }

        @Override
        public Set<Type> getAllowedTypes() {
            return ImmutableSet.copyOf(Type.values());
        }

        @Override
        public void validate(AnnotationContext context, AnnotationParameter parameter) {
            Version current = context.getVersion();
            // Only parameters written in source, with a real location, are checked. Compiling at
            // an API version below `version` marks the parameter invalid.
            if (Locations.isReal(parameter.getLoc()) && current.isLessThan(version)) {
                context.getErrors().markInvalid(parameter,
                I18nSupport.getLabel("annotation.property.min.version", parameter.getProperty().getName(),
                parameter.getAnnotationType(), version.getExternal()));
            }
        }
    }

    private static class MaxVersion implements AnnotationPropertyRule {
        private final Version version;

        private MaxVersion(Version version) {
            this.version = version;
        }

        @Override
        public Set<Type> getAllowedTypes() {
            return ImmutableSet.copyOf(Type.values());
        }

        @Override
        public void validate(AnnotationContext context, AnnotationParameter parameter) {
            Version current = context.getVersion();
            // Mirror of MinVersion: a real parameter is marked invalid when the current version is
            // above `version`.
            if (Locations.isReal(parameter.getLoc()) && current.isGreaterThan(version)) {
                context.getErrors().markInvalid(parameter,
                I18nSupport.getLabel("annotation.property.max.version", parameter.getProperty().getName(),
                parameter.getAnnotationType(), version.getExternal()));
            }
        }
    }

    private static class PermGuardedProperty implements AnnotationPropertyRule {
        private final PlaceholderOrgPerm orgPerm;

        private PermGuardedProperty(PlaceholderOrgPerm orgPerm) {
            this.orgPerm = orgPerm;
        }

        @Override
        public Set<Type> getAllowedTypes() {
            return ImmutableSet.copyOf(Type.values());
        }

        @Override
        public void validate(AnnotationContext context, AnnotationParameter parameter) {
            // A value equal to the property's default for the current version passes without the
            // permission. The check compares the string forms with case-sensitive equality.
            if (parameter.getProperty().hasDefaultValue()) {
                String defaultValue = parameter.getProperty().getDefaultValue().get(context.getVersion()).toString();
                String value = parameter.getValueAsString();
                if (Objects.equals(defaultValue, value)) {
                    return;
                }
            }
            // Any other value requires the org permission; without it the parameter is reported as
            // not supported.
            if (!context.getSymbols().getAccessEvaluator().hasPermission(orgPerm)) {
                context.getErrors().markInvalid(parameter,
                I18nSupport.getLabel("annotation.property.not.supported", parameter.getProperty().getName(),
                parameter.getAnnotationType()));
            }
        }
    }

    private abstract static class StringRule implements AnnotationPropertyRule {
        @Override
        public final Set<Type> getAllowedTypes() {
            // Fixed to STRING, so every subclass accepts only string values.
            return ImmutableSet.of(Type.STRING);
        }
    }

    private static class ValidStrings extends StringRule {
        private final Set<String> values;

        private ValidStrings(Set<String> values) {
            this.values = values;
        }

        @Override
        public void validate(AnnotationContext context, AnnotationParameter parameter) {
            String actual = parameter.getStringValue();
            // Membership goes through the case-insensitive set built in validStrings.
            if (!values.contains(actual)) {
                context.getErrors().markInvalid(parameter,
                    I18nSupport.getLabel("annotation.property.bad.string.value", parameter.getProperty().getName(),
                    parameter.getAnnotationType(), actual));
            }
        }
    }

    private static class PermGuardedString extends StringRule {
        private final String value;
        private final PlaceholderOrgPerm orgPerm;

        private PermGuardedString(String value, PlaceholderOrgPerm orgPerm) {
            this.value = value;
            this.orgPerm = orgPerm;
        }

        @Override
        public void validate(AnnotationContext context, AnnotationParameter parameter) {
            String actual = parameter.getStringValue();
            // Only the single guarded value needs the permission; other values pass even without
            // it. The value comparison ignores case.
            if (!context.getSymbols().getAccessEvaluator().hasPermission(orgPerm)) {
                if (value.equalsIgnoreCase(actual)) {
                    context.getErrors().markInvalid(parameter,
                        I18nSupport.getLabel("annotation.property.invalid.perm.value",
                        parameter.getProperty().getName(), parameter.getAnnotationType(), actual));
                }
            }
        }
    }

    private static class ValidSiblingParametersRule implements AnnotationPropertyRule {
        private final Map<String, String> requiredSiblingParams;

        private ValidSiblingParametersRule(Map<String, String> requiredSiblingParams) {
            this.requiredSiblingParams = requiredSiblingParams;
        }

        @Override
        public final Set<Type> getAllowedTypes() {
            return ALL_TYPES_ALLOWED;
        }

        @Override
        public void validate(AnnotationContext context, AnnotationParameter parameter) {
            // Each required sibling is checked on its own, so one error is added per missing or
            // mismatched sibling. Example: {mode: "true"} with the sibling absent or set to
            // "false" marks this parameter invalid, while "TRUE" passes because the comparison
            // ignores case.
            requiredSiblingParams.forEach((siblingName, expectedValue) -> {
                AnnotationParameter sibling = parameter.getAnnotation().getParameter(siblingName);
                if (sibling == null || !sibling.getValueAsString().equalsIgnoreCase(expectedValue)) {
                    context.getErrors().markInvalid(parameter,
                            I18nSupport.getLabel("annotation.property.sibling.invalid.value", siblingName,
                                    parameter.getProperty().getName(), parameter.getAnnotationType()));
                }
            });
        }
    }

    private abstract static class IntegerRule implements AnnotationPropertyRule {
        private final int value;

        private IntegerRule(int value) {
            this.value = value;
        }

        /**
         * The bound given to the factory, compared against the parameter's integer value by
         * subclasses.
         */
        int getValue() {
            return value;
        }

        @Override
        public final Set<Type> getAllowedTypes() {
            return ImmutableSet.of(Type.INTEGER);
        }
    }

    private static class ValidApiVersion implements AnnotationPropertyRule {

        @Override
        public final Set<Type> getAllowedTypes() {
            return ImmutableSet.of(Type.INTEGER);
        }

        @Override
        public void validate(AnnotationContext context, AnnotationParameter parameter) {
            int actual = parameter.getIntegerValue();
            // fromInternal returns null for an integer that names no known version, and that null
            // is what triggers the error.
            Version version = Version.fromInternal(actual);
            if (version == null) {
                context.getErrors().markInvalid(parameter,
                    I18nSupport.getLabel("annotation.property.invalid.api.version",
                    parameter.getProperty().getName(), parameter.getAnnotationType(), actual));
            }
        }
    }

    private static class LessThanOrEqual extends IntegerRule {
        private LessThanOrEqual(int value) {
            super(value);
        }

        @Override
        public void validate(AnnotationContext context, AnnotationParameter parameter) {
            int actual = parameter.getIntegerValue();
            // The bound is inclusive: with a bound of 10, an actual value of 10 passes and 11
            // fails.
            if (actual > getValue()) {
                context.getErrors().markInvalid(parameter,
                I18nSupport.getLabel("annotation.property.less.than.or.equal", parameter.getProperty().getName(),
                parameter.getAnnotationType(), getValue(), actual));
            }
        }
    }

    private static class GreaterThanOrEqual extends IntegerRule {
        private GreaterThanOrEqual(int value) {
            super(value);
        }

        @Override
        public void validate(AnnotationContext context, AnnotationParameter parameter) {
            int actual = parameter.getIntegerValue();
            // Also inclusive: with a bound of 5, an actual value of 5 passes and 4 fails.
            if (actual < getValue()) {
                context.getErrors().markInvalid(parameter,
                I18nSupport.getLabel("annotation.property.greater.than.or.equal", parameter.getProperty().getName(),
                parameter.getAnnotationType(), getValue(), actual));
            }
        }
    }

    private static class NotAllowedRule implements AnnotationPropertyRule {

        @Override
        public Set<Type> getAllowedTypes() {
            return ALL_TYPES_ALLOWED;
        }

        @Override
        public void validate(AnnotationContext context, AnnotationParameter parameter) {
            AnnotationProperty property = parameter.getProperty();
            // Parameters without a real source location are not reported; any parameter written in
            // source is always marked invalid.
            if (!Locations.isReal(parameter.getLoc())) {
                return;
            }
            context.getErrors().markInvalid(parameter,
                    I18nSupport.getLabel("annotation.property.not.supported", property.getName(), parameter.getAnnotationType()));
        }
    }

    /**
     * Error annotation property exclusively if the annotation is applied to a {@link Element} not allowed.
     */
    private static class AllowedElementsRule implements AnnotationPropertyRule {
        private final Set<Element> elements;

        private AllowedElementsRule(Set<Element> elements) {
            // At least one element is required.
            assert !elements.isEmpty() : "illegal allowed elements rule";
            this.elements = elements;
        }

        @Override
        public Set<Type> getAllowedTypes() {
            return ALL_TYPES_ALLOWED;
        }

        @Override
        public void validate(AnnotationContext context, AnnotationParameter parameter) {
            // Default-valued parameters and annotation-parameter contexts are skipped. The error
            // goes to the context through addError rather than marking the parameter invalid.
            if (!parameter.isDefault()) {
                if (!context.accept(IS_ANNOTATION_PARAMETER_CONTEXT) && !elements.contains(context.getElement())) {
                    context.addError(I18nSupport.getLabel("annotation.property.is.not.allowed",
                            parameter.getProperty().getName(), parameter.getAnnotationType().getApexName(),
                            context.getElement()));
                }
            }
        }
    }

    private static class GatedRule implements AnnotationPropertyRule {
        private final AnnotationPropertyRule rule;
        private final Predicate<AccessEvaluator> gate;

        private GatedRule(AnnotationPropertyRule rule, Predicate<AccessEvaluator> gate) {
            this.rule = rule;
            this.gate = gate;
        }

        @Override
        public Set<Type> getAllowedTypes() {
            return ALL_TYPES_ALLOWED;
        }

        @Override
        public void validate(AnnotationContext context, AnnotationParameter parameter) {
            // The wrapped rule runs when the gate rejects the access evaluator; when the gate
            // passes, no check is made.
            if (!gate.test(context.getSymbols().getAccessEvaluator())) {
                rule.validate(context, parameter);
            }
        }
    }

    private static class InvocableMethodConfigurationEditorRule implements AnnotationPropertyRule {
        /**
         * Stateless, so one shared instance serves every use.
         */
        private static final InvocableMethodConfigurationEditorRule INSTANCE = new InvocableMethodConfigurationEditorRule();

        public static InvocableMethodConfigurationEditorRule get() {
            return INSTANCE;
        }

        @Override
        public Set<Type> getAllowedTypes() {
            return ALL_TYPES_ALLOWED;
        }

        @Override
        public void validate(AnnotationContext context, AnnotationParameter parameter) {
            String value = parameter.getStringValue();
            // A null or empty value short-circuits before the component lookup and is reported
            // directly, with that value passed into the label.
            if (Strings.isNullOrEmpty(value) || !context.getSymbols().getAccessEvaluator()
                                                                  .doesLightningWebComponentExist(value)) {
                context.getErrors().markInvalid(parameter,
                        I18nSupport.getLabel("annotation.property.invalid.lightning.web.component.name", value));
            }
        }
    }

    private static class InvocableMethodIconNameRule implements AnnotationPropertyRule {
        /**
         * Stateless shared instance, like the configuration-editor rule.
         */
        private static final InvocableMethodIconNameRule INSTANCE = new InvocableMethodIconNameRule();

        public static InvocableMethodIconNameRule get() {
            return INSTANCE;
        }

        @Override
        public Set<Type> getAllowedTypes() {
            return ImmutableSet.of(Type.STRING);
        }

        @Override
        public void validate(AnnotationContext context, AnnotationParameter parameter) {
            String value = parameter.getStringValue();
            // iconName must not be empty
            if (Strings.isNullOrEmpty(value)) {
                // Errors here attach to the annotated node rather than to the parameter. Each
                // check returns on failure, so at most one error is added.
                context.addNodeError(I18nSupport.getLabel("annotation.property.missing", "iconName"));
                return;
            }

            // check valid format
            if (!InvocableMethodIconNameUtil.isValidIconNameFormat(value)) {
                context.addNodeError(I18nSupport.getLabel("annotation.property.invalid.format", "iconName",
                        AnnotationTypeInfos.INVOCABLE_METHOD));
                return;
            }

            // check if static resource exists
            Version current = context.getVersion();
            // The static-resource existence check applies only above V240, and only to values that
            // the utility classifies as static-resource icon names.
            if (current.isGreaterThan(Version.V240) && InvocableMethodIconNameUtil.isIconStaticResource(value) &&
                    !context.getSymbols().getAccessEvaluator().doesStaticResourceExist(value)) {
                context.addNodeError(I18nSupport.getLabel("annotation.property.invalid.static.resource.name",
                        "iconName", value));
            }
        }
    }
}
