/*
 * Lists a compilation output and every output nested inside it, starting with the given one. The
 * two factories unwrap a code unit or pass the output straight to the constructor. The pending
 * deque belongs to the iterable and next drains it, so iterating a second time yields nothing.
 */
package apex.jorje.semantic.common.iterable;

import apex.jorje.semantic.common.SfdcCalled;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.CompilationOutput;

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
public class InnerOutputIterable implements Iterable<CompilationOutput> {

    private final Deque<CompilationOutput> toVisit = Queues.newArrayDeque();

    @VisibleForTesting
    InnerOutputIterable(CompilationOutput output) {
        // A null output gives an empty iteration.
        if (output != null)
            toVisit.push(output);
    }

    @SfdcCalled
    public static InnerOutputIterable create(CodeUnit unit) {
        return new InnerOutputIterable(unit.getOutput());
    }

    @SfdcCalled
    public static InnerOutputIterable create(CompilationOutput output) {
        return new InnerOutputIterable(output);
    }

    @Override
    public Iterator<CompilationOutput> iterator() {
        return new Iterator<CompilationOutput>() {
            @Override
            public boolean hasNext() {
                return !toVisit.isEmpty();
            }

            @Override
            public CompilationOutput next() {
                if (toVisit.isEmpty()) {
                    throw new NoSuchElementException();
                }

                // remove and push both work at the head, so the walk is depth-first and siblings
                // come out in reverse map order: with inners A then B the deque becomes [B, A],
                // and B's whole subtree is returned before A.
                CompilationOutput current = toVisit.remove();
                for (CompilationOutput innerOutput : current.getInnerOutputs().values()) {
                    toVisit.push(innerOutput);
                }
                return current;
            }
        };
    }
}
