package apex.jorje.lsp.impl.codeActions.quickFix;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.symbol.member.method.signature.Signature;
import apex.jorje.semantic.symbol.member.method.signature.SignatureUtil;
import apex.jorje.services.I18nSupport;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * A call, inside a user class, to a method the class does not declare; the fix declares it there.
 */
public class MissingMethodException extends QuickFixException {
    private final UserClass userClass;
    private final Signature signature;
    private final boolean isStatic;

    public MissingMethodException(Location loc, UserClass userClass, Signature signature, boolean isStatic) {
        // This label is the message a fix is matched on against the hint's message.
        super(loc, I18nSupport.getLabel("method.does.not.exist", signature.getName(),
                SignatureUtil.parameterTypesToString(signature.getParameterTypes()), userClass.getDefiningType()));
        this.userClass = userClass;
        this.signature = signature;
        this.isStatic = isStatic;
    }

    public UserClass getUserClass() {
        return userClass;
    }

    /**
     * The method the fix declares: the called name, the argument types and the type the result is
     * used as.
     */
    public Signature getSignature() {
        return signature;
    }

    /**
     * The header of the declaration, e.g. {@code private static Integer count(String param1)}.
     */
    public String getDeclaration() {
        // Parameters are named param1, param2 and so on, and with none the header ends in an empty
        // pair of parentheses; static is added when the call was made in a static method.
        return IntStream.range(0, signature.getParameterTypes().size())
                .mapToObj(i -> signature.getParameterTypes().get(i).getApexName() + " param" + (i + 1))
                .collect(Collectors.joining(", ", "private " + (isStatic ? "static " : "")
                        + signature.getReturnType().getApexName() + " " + signature.getName() + "(", ")"));
    }
}
