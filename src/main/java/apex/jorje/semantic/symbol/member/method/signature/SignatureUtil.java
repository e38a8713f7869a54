/*
 * Formats a list of parameter types as text by their Apex names, as used in the resolver's
 * "method.does.not.exist" error message.
 */
package apex.jorje.semantic.symbol.member.method.signature;

import apex.common.base.MoreStrings;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.List;

public final class SignatureUtil {

    private SignatureUtil() {
    }

    /**
     * E.g. "(String, Integer)"; "()" for none.
     */
    public static String parameterTypesToString(List<TypeInfo> parameterTypes) {
        // The MoreStrings collector does the joining and adds the enclosing parentheses.
        return parameterTypes.stream().map(TypeInfo::getApexName)
                .collect(MoreStrings.ON_COMMA_AND_SPACE_ENCLOSING_PARENTHESES);
    }
}
