package apex.jorje.semantic.ast.visitor;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A stack of values that visitors push and pop.
 */
public class StackScope<E> extends Scope {
    private final Deque<E> stack = new ArrayDeque<>();

    public void push(E value) {
        stack.push(value);
    }

    /**
     * Returns the most recent push; throws NoSuchElementException when empty, so check isEmpty
     * first.
     */
    public E pop() {
        return stack.pop();
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }
}
