/*
 * Walks upward from a starting type breadth-first. It yields the type itself and then its
 * ancestors. Interfaces are followed through their immediate interfaces, and other types only
 * through their supertype. The deque and visited set belong to the iterable, not the iterator, so
 * every iterator shares one traversal and a second pass finds it already used up.
 */
package apex.jorje.semantic.common.iterable;

import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.UnitType;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Queues;

import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public class ExtendedTypeIterable implements Iterable<TypeInfo> {
    private final Set<TypeInfo> visited;
    private final Deque<TypeInfo> toVisit = Queues.newArrayDeque();

    public ExtendedTypeIterable(TypeInfo type) {
        this.visited = new HashSet<>();
        // A null start leaves the deque empty, so iteration yields nothing.
        if (type != null)
            this.toVisit.push(type);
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

                // remove takes from the head while add appends at the tail, making this first-in
                // first-out: for class C extends B extends A the order is C, B, A.
                TypeInfo current = toVisit.remove();

                final Collection<TypeInfo> types;
                if (current.getUnitType() == UnitType.INTERFACE) {
                    types = current.parents().immediateInterfaces();
                } else {
                    types = current.parents().superType() != null ? ImmutableList.of(current.parents().superType()) : ImmutableList.of();
                }

                for (TypeInfo type : types) {
                    if (!visited.contains(type)) {
                        toVisit.add(type);
                        visited.add(type);
                    }
                }
                return current;
            }
        };

    }
}
