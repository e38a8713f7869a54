package apex.jorje.semantic.ast.context;

import java.util.BitSet;

import org.objectweb.asm.ClassVisitor;

/**
 * The types being emitted, innermost on top.
 */
public interface TypeStack {
    TypeContext peek();

    interface TypeContext {
        /**
         * The ASM visitor that receives the class of the type on top.
         */
        ClassVisitor getClassWriter();

        BitSet getAdditionalCodeLocations();

        BitSet getSuppressedCodeLocations();
    }
}
