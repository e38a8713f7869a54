package apex.jorje.lsp.impl.symbols;

import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.index.node.ApexMethod;
import apex.jorje.lsp.impl.index.node.ApexTypeId;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.internal.core.nd.Nd;

/**
 * Gives the indexed System.Database class its DML methods. Apex source cannot declare a method named
 * by a keyword, so the standard library writes them with a trailing underscore ("insert_"); the
 * patch drops the underscore in the index, where code that calls Database.insert(...) finds them.
 */
public class DatabaseSymbols {
    private static final String KEYWORD_ESCAPE = "_";

    /**
     * Takes the write lock itself; does nothing when Database is not indexed.
     */
    public void patch(ApexIndex apexIndex) {
        final Nd nd = apexIndex.getNd();
        // The lock is taken before the lookup, so finding Database and renaming its methods happen
        // under one write lock.
        nd.acquireWriteLock(new NullProgressMonitor());
        try {
            final ApexTypeId database = apexIndex.findExactTypeId(InternalTypeInfos.DATABASE.getApexName());
            if (database == null || database.getType() == null) {
                return;
            }
            for (ApexMethod method : database.getType().getMethods()) {
                final String name = method.getMethodName().getString();
                // Each call strips one underscore, so "insert_" becomes "insert", and a name
                // ending in two underscores loses one per call.
                if (name.endsWith(KEYWORD_ESCAPE)) {
                    method.setMethodName(name.substring(0, name.length() - KEYWORD_ESCAPE.length()));
                }
            }
        } finally {
            // This runs in finally, so the early return when Database is missing also releases the
            // lock.
            nd.releaseWriteLock(0, true);
        }
    }
}
