package apex.jorje.semantic.symbol.member;

import apex.common.base.Result;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.ImmutableSet;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Checks a new name for a declaration: a letter, then letters, digits and single underscores, not
 * ending in an underscore; not a keyword, nor for a type the name of a built-in type; at most 40
 * characters for a top-level type unless its source allows long names, 255 otherwise.
 */
public final class IdentifierValidator {
    private static final IdentifierValidator INSTANCE = new IdentifierValidator();
    /**
     * One letter, then letters or digits, each optionally after a single underscore. "a_b1"
     * passes; "a__b", "_a" and "a_" fail.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[a-zA-Z](_?[a-zA-Z0-9])*");
    private static final int MAX_TOP_LEVEL_LENGTH = 40;
    private static final int MAX_LENGTH = 255;
    private static final Set<String> KEYWORDS = ImmutableSet.of("abstract", "and", "as", "asc", "break", "bulk", "by",
            "catch", "class", "continue", "default", "delete", "desc", "do", "else", "enum", "extends", "false",
            "final", "finally", "for", "from", "global", "if", "implements", "insert", "instanceof", "interface",
            "merge", "new", "not", "null", "nulls", "on", "or", "override", "private", "protected", "public",
            "return", "select", "static", "super", "switch", "testmethod", "this", "throw", "transient", "trigger",
            "true", "try", "undelete", "update", "upsert", "virtual", "void", "webservice", "when", "where", "while");

    private IdentifierValidator() {
    }

    public static IdentifierValidator get() {
        return INSTANCE;
    }

    public Result<Void> validate(TypeInfo definingType, String name, Type type, boolean isTopLevel,
            boolean supportsLongTopLevelIdentifier) {
        // Checked first, so a malformed name never reaches the keyword or length checks.
        if (!IDENTIFIER.matcher(name).matches()) {
            return Result.error(I18nSupport.getLabel("invalid.identifier", name));
        }
        // Keywords match in any case under Locale.ROOT, so "Class" is reserved. Built-in type
        // names are barred only for types, not for methods or variables.
        if (KEYWORDS.contains(name.toLowerCase(Locale.ROOT)) || type.isType() && TypeInfos.get(name) != null) {
            return Result.error(I18nSupport.getLabel("reserved.identifier", name));
        }
        // For example, a 41-character top-level class fails unless long names are allowed, while a
        // nested class or a method may have up to 255.
        int maxLength = type.isType() && isTopLevel && !supportsLongTopLevelIdentifier ? MAX_TOP_LEVEL_LENGTH : MAX_LENGTH;
        return name.length() > maxLength
                ? Result.error(I18nSupport.getLabel("identifier.too.long", name, maxLength)) : Result.of(null);
    }

    /**
     * What the name is for.
     */
    public enum Type {
        CLASS,
        TRIGGER,
        ENUM,
        INTERFACE,
        METHOD,
        VARIABLE;

        /**
         * Classes, triggers, enums and interfaces count as types.
         */
        private boolean isType() {
            return this != METHOD && this != VARIABLE;
        }
    }
}
