/*
 * Models the three kinds of branch a when block can hold: one for listed cases, one that matches a
 * type and binds a name, and an else branch, each a closed subclass. Callers build them through
 * the _ValueWhen, _TypeWhen and _ElseWhen factories and take them apart with visitors. match calls
 * the MatchBlock overload for the runtime subclass and returns its value, and _switch does the
 * same with the void SwitchBlock. The default adapters send any case not overridden to a single
 * _default method. Each variant has public mutable fields and value-based equals, hashCode and
 * toString.
 */
package apex.jorje.data.ast;

import apex.jorje.data.Identifier;

import java.util.List;

public abstract class WhenBlock {

    /**
     * Private, so only the nested variants can extend the class, which keeps the three visitor
     * cases exhaustive.
     */
    private WhenBlock() {}

    public static final WhenBlock _ValueWhen(List<WhenCase> whenCases,Stmnt stmnt) {
        return new ValueWhen(whenCases,stmnt);
    }
    public static final WhenBlock _TypeWhen(TypeRef typeRef,Identifier name,Stmnt stmnt) {
        return new TypeWhen(typeRef,name,stmnt);
    }
    public static final WhenBlock _ElseWhen(Stmnt stmnt) {
        return new ElseWhen(stmnt);
    }

    public abstract <ResultType> ResultType match(MatchBlock<ResultType> block);
    public abstract void _switch(SwitchBlock block);

    public interface MatchBlock<ResultType> {
        public ResultType _case(ValueWhen whenBlock);
        public ResultType _case(TypeWhen whenBlock);
        public ResultType _case(ElseWhen whenBlock);
    }

    /**
     * Subclasses override only the cases they need. The rest fall through to _default, which
     * receives the block typed as the base class.
     */
    public abstract static class MatchBlockWithDefault<ResultType> implements MatchBlock<ResultType> {
        public ResultType _case(ValueWhen whenBlock) { return _default(whenBlock); }
        public ResultType _case(TypeWhen whenBlock) { return _default(whenBlock); }
        public ResultType _case(ElseWhen whenBlock) { return _default(whenBlock); }
        protected abstract ResultType _default(WhenBlock whenBlock);
    }

    public interface SwitchBlock {
        public void _case(ValueWhen whenBlock);
        public void _case(TypeWhen whenBlock);
        public void _case(ElseWhen whenBlock);
    }

    /**
     * Works like MatchBlockWithDefault, but for visitors that act by side effect and return
     * nothing.
     */
    public abstract static class SwitchBlockWithDefault implements SwitchBlock {
        public void _case(ValueWhen whenBlock) { _default(whenBlock); }
        public void _case(TypeWhen whenBlock) { _default(whenBlock); }
        public void _case(ElseWhen whenBlock) { _default(whenBlock); }
        protected abstract void _default(WhenBlock whenBlock);
    }

    public static final class ValueWhen extends WhenBlock {
        public List<WhenCase> whenCases;
        public Stmnt stmnt;

        public ValueWhen(List<WhenCase> whenCases,Stmnt stmnt) {
            this.whenCases = whenCases;
            this.stmnt = stmnt;
        }

        /**
         * Because this has the static type ValueWhen here, the compiler binds the call to
         * _case(ValueWhen). That double dispatch is how match reaches the right case without
         * casts, and the other two variants repeat it.
         */
        public <ResultType> ResultType match(MatchBlock<ResultType> block) {
            return block._case(this);
        }

        public void _switch(SwitchBlock block) {
            block._case(this);
        }

        /**
         * Folds each field in order with multiplier 31, counting null as 0. With both fields null
         * the result is 31 * (31 * 1 + 0) + 0 = 961. The fields are public and mutable, so
         * changing one after the block is stored in a hash-based collection changes its hash.
         */
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((this.whenCases == null) ? 0 : this.whenCases.hashCode());
            result = prime * result + ((this.stmnt == null) ? 0 : this.stmnt.hashCode());
            return result;
        }

        /**
         * Requires exactly the same class, so different variants never compare equal even when
         * their statements match. Fields are compared with their own equals, and two nulls count
         * as equal.
         */
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ValueWhen other = (ValueWhen) obj;
            if (whenCases == null) {
                if (other.whenCases != null)
                    return false;
            } else if (!whenCases.equals(other.whenCases))
                return false;
            if (stmnt == null) {
                if (other.stmnt != null)
                    return false;
            } else if (!stmnt.equals(other.stmnt))
                return false;
            return true;
        }

        public String toString() {
            // Embeds each field's own toString, and a null field prints as "null".
            return "ValueWhen(whenCases = " + whenCases + ", stmnt = " + stmnt + ")";
        }
    }

    public static final class TypeWhen extends WhenBlock {
        public TypeRef typeRef;
        public Identifier name;
        public Stmnt stmnt;

        public TypeWhen(TypeRef typeRef,Identifier name,Stmnt stmnt) {
            this.typeRef = typeRef;
            this.name = name;
            this.stmnt = stmnt;
        }

        public <ResultType> ResultType match(MatchBlock<ResultType> block) {
            return block._case(this);
        }

        public void _switch(SwitchBlock block) {
            block._case(this);
        }

        /**
         * Uses the same scheme over three fields, so with all of them null the result is 31 * 961
         * = 29791.
         */
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((this.typeRef == null) ? 0 : this.typeRef.hashCode());
            result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
            result = prime * result + ((this.stmnt == null) ? 0 : this.stmnt.hashCode());
            return result;
        }

        /**
         * Compares typeRef, then name, then stmnt, and returns false at the first mismatch.
         */
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            TypeWhen other = (TypeWhen) obj;
            if (typeRef == null) {
                if (other.typeRef != null)
                    return false;
            } else if (!typeRef.equals(other.typeRef))
                return false;
            if (name == null) {
                if (other.name != null)
                    return false;
            } else if (!name.equals(other.name))
                return false;
            if (stmnt == null) {
                if (other.stmnt != null)
                    return false;
            } else if (!stmnt.equals(other.stmnt))
                return false;
            return true;
        }

        public String toString() {
            return "TypeWhen(typeRef = " + typeRef + ", name = " + name + ", stmnt = " + stmnt + ")";
        }
    }

    public static final class ElseWhen extends WhenBlock {
        public Stmnt stmnt;

        public ElseWhen(Stmnt stmnt) {
            this.stmnt = stmnt;
        }

        public <ResultType> ResultType match(MatchBlock<ResultType> block) {
            return block._case(this);
        }

        public void _switch(SwitchBlock block) {
            block._case(this);
        }

        /**
         * With a null stmnt the result is 31 * 1 + 0 = 31.
         */
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((this.stmnt == null) ? 0 : this.stmnt.hashCode());
            return result;
        }

        /**
         * Beyond the class check, the statement alone decides equality.
         */
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ElseWhen other = (ElseWhen) obj;
            if (stmnt == null) {
                if (other.stmnt != null)
                    return false;
            } else if (!stmnt.equals(other.stmnt))
                return false;
            return true;
        }

        public String toString() {
            return "ElseWhen(stmnt = " + stmnt + ")";
        }
    }
}
