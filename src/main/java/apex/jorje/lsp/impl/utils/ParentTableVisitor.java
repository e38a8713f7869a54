package apex.jorje.lsp.impl.utils;

import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.compilation.Compilation;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * Visits a declaration and then the super types it names; returning false stops the walk.
 */
public interface ParentTableVisitor {
    boolean visit(Compilation node);

    /**
     * typeRef is the type as written and typeInfo is what it resolved to; returning false skips
     * the remaining parents.
     */
    boolean visit(TypeRef typeRef, TypeInfo typeInfo);
}
