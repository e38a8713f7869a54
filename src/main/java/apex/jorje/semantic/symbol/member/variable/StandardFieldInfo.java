/*
 * Implements the one concrete field kind, built only through builder() because the builder's
 * constructor is private; its Builder adds a member type on top of the shared field settings.
 */
package apex.jorje.semantic.symbol.member.variable;

import apex.jorje.semantic.symbol.member.Member;

/**
 * A field or property of an Apex type; the member type tells which (FIELD unless set).
 */
public class StandardFieldInfo extends AbstractFieldInfo {
    private final Member.Type memberType;

    private StandardFieldInfo(Builder builder) {
        super(builder);
        this.memberType = builder.memberType;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Member.Type getMemberType() {
        return memberType;
    }

    @Override
    public <T, C> T accept(VariableVisitor<T, C> visitor, C context) {
        return visitor.visit(this, context);
    }

    public static class Builder extends AbstractFieldInfo.Builder<Builder, StandardFieldInfo> {
        /**
         * Since FIELD is the default, a property must call setMemberType explicitly.
         */
        private Member.Type memberType = Member.Type.FIELD;

        private Builder() {
        }

        public Builder setMemberType(Member.Type memberType) {
            this.memberType = memberType;
            // Returns this rather than self(), which is private to the base builder, and this is
            // already the concrete type.
            return this;
        }

        @Override
        protected StandardFieldInfo creator() {
            return new StandardFieldInfo(this);
        }
    }
}
