package apex.jorje.semantic.symbol.type;

import java.util.Map;

/**
 * Every modifier keyword. The public static fields are also read by reflection.
 */
public final class ModifierTypeInfos {
    public static final ModifierTypeInfo PUBLIC = ModifierTypeInfo.create("public", "public");
    public static final ModifierTypeInfo PRIVATE = ModifierTypeInfo.create("private", "private");
    public static final ModifierTypeInfo PROTECTED = ModifierTypeInfo.create("protected", "protected");
    public static final ModifierTypeInfo GLOBAL = ModifierTypeInfo.create("global", "global");
    public static final ModifierTypeInfo STATIC = ModifierTypeInfo.create("static", "static");
    public static final ModifierTypeInfo FINAL = ModifierTypeInfo.create("final", "final");
    public static final ModifierTypeInfo ABSTRACT = ModifierTypeInfo.create("abstract", "abstract");
    public static final ModifierTypeInfo VIRTUAL = ModifierTypeInfo.create("virtual", "virtual");
    public static final ModifierTypeInfo OVERRIDE = ModifierTypeInfo.create("override", "override");
    public static final ModifierTypeInfo TRANSIENT = ModifierTypeInfo.create("transient", "transient");
    public static final ModifierTypeInfo WEBSERVICE = ModifierTypeInfo.create("webservice", "webService");
    public static final ModifierTypeInfo TEST_METHOD = ModifierTypeInfo.create("testmethod", "testMethod");
    /**
     * Keywords with spaces keep them in the Apex name; get normalizes the spacing before looking
     * one up.
     */
    public static final ModifierTypeInfo WITH_SHARING = ModifierTypeInfo.create("with sharing", "withSharing");
    public static final ModifierTypeInfo WITHOUT_SHARING =
            ModifierTypeInfo.create("without sharing", "withoutSharing");
    public static final ModifierTypeInfo INHERITED_SHARING =
            ModifierTypeInfo.create("inherited sharing", "inheritedSharing");
    /**
     * Not a keyword: marks generated code whose statements count as executed.
     */
    public static final ModifierTypeInfo EXPLICIT_STATEMENT_EXECUTED =
            ModifierTypeInfo.create("explicitStatementExecuted", "explicitStatementExecuted");

    /**
     * Must follow every modifier field: static fields initialize in textual order, so reflection
     * would otherwise see nulls.
     */
    private static final Map<String, ModifierTypeInfo> BY_KEYWORD =
            TypeInfoTables.apexNameMap(ModifierTypeInfos.class, ModifierTypeInfo.class);

    private ModifierTypeInfos() {
    }

    /**
     * The modifier of a keyword as the parser gives it, ignoring case and the spaces between the
     * words of the sharing keywords; null for any other word.
     */
    public static ModifierTypeInfo get(String keyword) {
        // Trims, then turns each run of whitespace, tabs and newlines included, into one space, so
        // " with \t sharing " finds WITH_SHARING. A null keyword throws NullPointerException.
        return BY_KEYWORD.get(keyword.trim().replaceAll("\\s+", " "));
    }
}
