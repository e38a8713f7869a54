/*
 * Declares each annotation Apex code may use as a constant, with the named parameters it accepts,
 * and indexes them by Apex name for get. flag makes a boolean parameter whose default is false
 * whatever the version; text makes a string parameter with no default and any rules given. The
 * lookup map is built from the constants only after all of them are set.
 */
package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.ast.modifier.property.rule.AnnotationPropertyRule;
import apex.jorje.semantic.ast.modifier.property.rule.AnnotationPropertyRules;
import apex.jorje.semantic.symbol.type.AnnotationProperty.Type;

import java.util.Map;

/**
 * The annotations Apex code may use. The public static fields are also read by reflection.
 */
public final class AnnotationTypeInfos {
    /**
     * IsTest takes three boolean parameters, each false when left out.
     */
    public static final StandardAnnotationTypeInfo IS_TEST = StandardAnnotationTypeInfo.create("IsTest",
            flag("SeeAllData"), flag("OnInstall"), flag("IsParallel"));
    public static final StandardAnnotationTypeInfo TEST_SETUP = StandardAnnotationTypeInfo.create("TestSetup");
    public static final StandardAnnotationTypeInfo TEST_VISIBLE = StandardAnnotationTypeInfo.create("TestVisible");
    /**
     * Only iconName and configurationEditor carry rules; the other string parameters here have
     * none.
     */
    public static final StandardAnnotationTypeInfo INVOCABLE_METHOD = StandardAnnotationTypeInfo.create(
            "InvocableMethod", text("label"), text("description"), text("category"), flag("callout"),
            text("iconName", AnnotationPropertyRules.validIconName()),
            text("configurationEditor", AnnotationPropertyRules.validConfigurationEditorName()));
    public static final StandardAnnotationTypeInfo INVOCABLE_VARIABLE = StandardAnnotationTypeInfo.create(
            "InvocableVariable", text("label"), text("description"), flag("required"));
    public static final StandardAnnotationTypeInfo AURA_ENABLED = StandardAnnotationTypeInfo.create(
            "AuraEnabled", flag("cacheable"), flag("continuation"), text("scope"));
    public static final StandardAnnotationTypeInfo FUTURE = StandardAnnotationTypeInfo.create("Future",
            flag("callout"), text("limits"));
    public static final StandardAnnotationTypeInfo DEPRECATED = StandardAnnotationTypeInfo.create("Deprecated");
    public static final StandardAnnotationTypeInfo READ_ONLY = StandardAnnotationTypeInfo.create("ReadOnly");
    public static final StandardAnnotationTypeInfo REMOTE_ACTION = StandardAnnotationTypeInfo.create("RemoteAction");
    public static final StandardAnnotationTypeInfo SUPPRESS_WARNINGS = StandardAnnotationTypeInfo.create(
            "SuppressWarnings", text("value"));
    public static final StandardAnnotationTypeInfo REST_RESOURCE = StandardAnnotationTypeInfo.create(
            "RestResource", text("urlMapping"));
    public static final StandardAnnotationTypeInfo HTTP_GET = StandardAnnotationTypeInfo.create("HttpGet");
    public static final StandardAnnotationTypeInfo HTTP_POST = StandardAnnotationTypeInfo.create("HttpPost");
    public static final StandardAnnotationTypeInfo HTTP_PUT = StandardAnnotationTypeInfo.create("HttpPut");
    public static final StandardAnnotationTypeInfo HTTP_PATCH = StandardAnnotationTypeInfo.create("HttpPatch");
    public static final StandardAnnotationTypeInfo HTTP_DELETE = StandardAnnotationTypeInfo.create("HttpDelete");
    public static final StandardAnnotationTypeInfo JSON_ACCESS = StandardAnnotationTypeInfo.create("JsonAccess",
            text("serializable"), text("deserializable"));
    public static final StandardAnnotationTypeInfo NAMESPACE_ACCESSIBLE =
            StandardAnnotationTypeInfo.create("NamespaceAccessible");

    /**
     * Declared after every constant because static fields are set in textual order; placed
     * earlier, it would be built while the constants were still null.
     */
    private static final Map<String, StandardAnnotationTypeInfo> BY_NAME =
            TypeInfoTables.apexNameMap(AnnotationTypeInfos.class, StandardAnnotationTypeInfo.class);

    /**
     * No instances; the class only holds constants.
     */
    private AnnotationTypeInfos() {
    }

    private static AnnotationProperty flag(String name) {
        // The default ignores the version it is given.
        return new AnnotationProperty(name, Type.BOOLEAN, version -> Boolean.FALSE);
    }

    private static AnnotationProperty text(String name, AnnotationPropertyRule... rules) {
        // A null default makes hasDefaultValue false, so a missing string parameter has no value.
        return new AnnotationProperty(name, Type.STRING, null, rules);
    }

    /**
     * The annotation of that name ignoring case, or null for an unknown one.
     */
    public static StandardAnnotationTypeInfo get(String name) {
        // No code here adds to the map after it is built, so only the constants above can be
        // found.
        return BY_NAME.get(name);
    }
}
