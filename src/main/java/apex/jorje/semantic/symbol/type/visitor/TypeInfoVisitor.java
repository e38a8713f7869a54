/*
 * Declares one visit overload for each of nine kinds of type, plus a Default base that routes
 * every kind to a single fallback. Implementations can then handle only the kinds they care about.
 */
package apex.jorje.semantic.symbol.type.visitor;

import apex.jorje.semantic.symbol.type.ArgumentTypeInfo;
import apex.jorje.semantic.symbol.type.GenericTypeInfo;
import apex.jorje.semantic.symbol.type.JavaTypeInfo;
import apex.jorje.semantic.symbol.type.ModifierOrAnnotationTypeInfo;
import apex.jorje.semantic.symbol.type.SObjectTypeInfo;
import apex.jorje.semantic.symbol.type.ScalarTypeInfo;
import apex.jorje.semantic.symbol.type.StandardTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.UnresolvedTypeInfo;
import apex.jorje.semantic.symbol.type.VfComponentTypeInfo;

/**
 * Dispatches on the kind of a type.
 */
public interface TypeInfoVisitor<T> {
    /**
     * The overload is chosen by the argument's static type, and there is no visit(TypeInfo). A
     * value typed only as TypeInfo therefore needs a cast, or a caller that knows its kind, before
     * it can be passed here.
     */
    T visit(StandardTypeInfo type);

    T visit(SObjectTypeInfo type);

    T visit(ScalarTypeInfo type);

    T visit(GenericTypeInfo type);

    T visit(ArgumentTypeInfo type);

    T visit(JavaTypeInfo type);

    T visit(VfComponentTypeInfo type);

    T visit(ModifierOrAnnotationTypeInfo type);

    /**
     * A new kind of type needs a new overload here. Without a matching override in Default, every
     * concrete subclass of Default must then implement that overload.
     */
    T visit(UnresolvedTypeInfo type);

    /**
     * Sends every kind not overridden to _default.
     */
    abstract class Default<T> implements TypeInfoVisitor<T> {
        /**
         * Every kind arrives here typed as TypeInfo, so the fallback cannot tell kinds apart
         * without its own checks. Each overridden overload compiles only because its parameter
         * type is a subtype of TypeInfo.
         */
        protected abstract T _default(TypeInfo type);

        @Override
        public T visit(StandardTypeInfo type) {
            return _default(type);
        }

        @Override
        public T visit(SObjectTypeInfo type) {
            return _default(type);
        }

        @Override
        public T visit(ScalarTypeInfo type) {
            return _default(type);
        }

        @Override
        public T visit(GenericTypeInfo type) {
            return _default(type);
        }

        @Override
        public T visit(ArgumentTypeInfo type) {
            return _default(type);
        }

        @Override
        public T visit(JavaTypeInfo type) {
            return _default(type);
        }

        @Override
        public T visit(VfComponentTypeInfo type) {
            return _default(type);
        }

        @Override
        public T visit(ModifierOrAnnotationTypeInfo type) {
            return _default(type);
        }

        @Override
        public T visit(UnresolvedTypeInfo type) {
            return _default(type);
        }
    }
}
