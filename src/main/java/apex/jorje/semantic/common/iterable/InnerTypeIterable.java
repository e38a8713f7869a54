/*
 * Walks the same nested-output tree as InnerOutputIterable but yields each output's type, starting
 * with the given output's type. The factories unwrap a code unit or take the output directly. The
 * deque is owned by the iterable, so one traversal is shared across iterators and used up as it
 * runs.
 */
package apex.jorje.semantic.common.iterable;

import apex.jorje.semantic.common.SfdcCalled;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.CompilationOutput;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Queues;

import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This class iterates over CompilationOutput.getInnerOutputs(), and
 * their inner outputs, until all have been visited. You should note
 * that this iterable will be infinite if you have circular inner
 * class references.
 *
 */
public class InnerTypeIterable implements Iterable<TypeInfo> {

    private final Deque<CompilationOutput> toVisit = Queues.newArrayDeque();

    @VisibleForTesting
    InnerTypeIterable(CompilationOutput output) {
        // With a null output nothing is queued, and hasNext is false at once.
        if (output != null)
            toVisit.push(output);
    }

    @SfdcCalled
    public static InnerTypeIterable create(CodeUnit unit) {
        return new InnerTypeIterable(unit.getOutput());
    }

    @SfdcCalled
    public static InnerTypeIterable create(CompilationOutput output) {
        return new InnerTypeIterable(output);
    }

    @Override
    public Iterator<TypeInfo> iterator() {
        return new Iterator<TypeInfo>() {
            @Override
            public boolean hasNext() {
                return !toVisit.isEmpty();
            }

            @Override
            public TypeInfo next() {
                if (toVisit.isEmpty()) {
                    throw new NoSuchElementException();
                }

                CompilationOutput current = toVisit.remove();
                // Children are pushed at the head that remove reads from, which gives depth-first
                // order with siblings reversed; the output's own type is read only after its
                // children are queued.
                for (CompilationOutput innerOutput : current.getInnerOutputs().values()) {
                    toVisit.push(innerOutput);
                }
                return current.getType();
            }
        };
    }
}
