package apex.jorje.semantic.symbol.member.variable;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.expression.IdentifierContext;
import apex.jorje.semantic.ast.expression.ReferenceType;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * Dispatches on the kind of a variable, with a context of type C.
 */
public interface VariableVisitor<T, C> {
    /**
     * A visit added here needs a matching one in Default, or every concrete Default subclass stops
     * compiling.
     */
    T visit(StandardFieldInfo field, C context);

    T visit(SObjectFieldInfo field, C context);

    T visit(LocalInfo local, C context);

    /**
     * Sends every kind not overridden to _default.
     */
    abstract class Default<T, C> implements VariableVisitor<T, C> {
        protected abstract T _default(Variable variable, C context);

        @Override
        public T visit(StandardFieldInfo field, C context) {
            return _default(field, context);
        }

        @Override
        public T visit(SObjectFieldInfo field, C context) {
            return _default(field, context);
        }

        @Override
        public T visit(LocalInfo local, C context) {
            return _default(local, context);
        }
    }

    /**
     * How a variable is reached in a dotted reference, filled in by the expression that reads or
     * writes it.
     */
    class Context {
        /**
         * For visitors that take no context: accept(visitor, Context.NONE).
         */
        public static final Void NONE = null;

        /**
         * The only value fixed at construction; the public fields are set by the caller afterwards
         * and start as null or false.
         */
        private final Location loc;
        public IdentifierContext previous;
        public TypeInfo firstSObjectTypeInfo;
        public boolean isLast;
        public boolean shouldPeelSObject;
        public boolean shouldPeelWithSafeNavigation;
        public Expression definingExpression;
        public boolean emitLast;
        public ReferenceType referenceType;
        public boolean isInitialStore;

        public Context(Location loc) {
            this.loc = loc;
        }

        public Location getLoc() {
            return loc;
        }
    }
}
