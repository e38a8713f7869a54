package apex.jorje.semantic.ast.context;

/**
 * The methods being emitted, innermost on top.
 */
public interface MethodStack {
    MethodContext peek();

    interface MethodContext {
        LocalVariables getLocalVariables();
    }

    /**
     * The local variable slots of a method.
     */
    interface LocalVariables {
        void clean();

        /**
         * Returns a slot index; clear(index) takes that index back.
         */
        int add();

        void clear(int index);
    }
}
