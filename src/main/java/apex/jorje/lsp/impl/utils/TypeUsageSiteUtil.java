package apex.jorje.lsp.impl.utils;

import apex.jorje.data.Identifier;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.TypeRefs;
import apex.jorje.semantic.symbol.type.AbstractTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.List;

/**
 * Reports the names a written type consists of, each with the type it denotes: the last name is
 * the type, a name before it the type it is nested in, and the type arguments are reported the
 * same way. Namespace prefixes and types that did not resolve are not reported.
 */
public final class TypeUsageSiteUtil {
    private TypeUsageSiteUtil() {
    }

    public static void processTypeUsageSite(TypeRef typeRef, TypeInfo type, TypeUsageSiteProcessor processor) {
        // A null typeRef or an unresolved type reports nothing, not even its type arguments.
        if (typeRef == null || !isReported(type)) {
            return;
        }
        processTypeUsageSite(typeRef.getNames(), type, processor);
        // The resolved arguments are paired by position with the written arguments.
        final List<TypeInfo> arguments = type.getTypeArguments();
        typeRef.accept(new TypeRef.Visitor<Void>() {
            @Override
            public Void visit(TypeRefs.JavaTypeRef javaTypeRef) {
                // Java type references have no arguments to report.
                return null;
            }

            @Override
            public Void visit(TypeRefs.ClassTypeRef classTypeRef) {
                final List<TypeRef> argumentRefs = classTypeRef.getTypeArguments();
                // When the counts differ, no argument is reported; the names were already reported
                // above.
                if (argumentRefs.size() == arguments.size()) {
                    for (int i = 0; i < arguments.size(); i++) {
                        processTypeUsageSite(argumentRefs.get(i), arguments.get(i), processor);
                    }
                }
                return null;
            }

            @Override
            public Void visit(TypeRefs.ArrayTypeRef arrayTypeRef) {
                // An array's held type is its single type argument.
                if (arguments.size() == 1) {
                    processTypeUsageSite(arrayTypeRef.getHeldType(), arguments.get(0), processor);
                }
                return null;
            }
        });
    }

    public static void processTypeUsageSite(List<Identifier> names, TypeInfo type, TypeUsageSiteProcessor processor) {
        TypeInfo current = type;
        // Walks from the last name back through enclosing types. For "ns.Outer.Inner" it reports
        // Inner, then Outer; Outer has no enclosing type, so "ns" is not reported.
        for (int i = names.size() - 1; i >= 0 && isReported(current); i--) {
            final Identifier name = names.get(i);
            // A name that does not match the current type stops the walk, so a namespace prefix is
            // never reported.
            if (!AbstractTypeInfo.simpleName(current.getApexName()).equalsIgnoreCase(name.getValue())) {
                return;
            }
            processor.processSite(name.getValue(), current, name.getLoc());
            current = current.getEnclosingType();
        }
    }

    private static boolean isReported(TypeInfo type) {
        return type != null && type.isResolved();
    }
}
