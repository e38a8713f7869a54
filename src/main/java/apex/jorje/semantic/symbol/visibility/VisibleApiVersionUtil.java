package apex.jorje.semantic.symbol.visibility;

import apex.common.base.Result;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.compiler.sfdc.AccessEvaluator;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * Whether a member exists in the API version of the referencing code. Every member of this
 * program's library exists in every version, so the result never has an error.
 */
public final class VisibleApiVersionUtil {

    private VisibleApiVersionUtil() {
    }

    /**
     * Every argument is ignored.
     */
    public static Result<Void> checkApiVisible(AccessEvaluator accessEvaluator, TypeInfo referencingType,
            String memberName, ModifierGroup modifiers, Member.Type memberType) {
        // Void has no value, so the result holds null, with no error.
        return Result.of(null);
    }
}
