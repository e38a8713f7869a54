/*
 * Holds what the platform allows for one SObject type: supported DML operations, trigger and edit
 * flags, custom entity kind, platform event flag and an optional union parent. Instances come only
 * from Builder, because the constructor is private. build() copies the builder's current values
 * into final fields, and the getters return them unchanged. Values left unset keep the builder
 * defaults: an empty DML set, entity kind OTHER, a null union parent and false for every flag.
 */
package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.bcl.DmlOperation;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * What the platform allows on an SObject type.
 */
public final class SObjectMetadata {
    /**
     * Holds the very set passed to the builder; neither the builder nor this class copies it, so a
     * mutable set changed after build() shows through here.
     */
    private final Set<DmlOperation> supportedDml;
    private final boolean triggerable;
    private final CustomEntitySObjectType customEntitySObjectType;
    private final TypeInfo unionParent;
    private final boolean customizableSetupEntity;
    private final boolean editable;
    private final boolean platformEvent;

    private SObjectMetadata(Builder builder) {
        this.supportedDml = builder.supportedDml;
        this.triggerable = builder.triggerable;
        this.customEntitySObjectType = builder.customEntitySObjectType;
        this.unionParent = builder.unionParent;
        this.customizableSetupEntity = builder.customizableSetupEntity;
        this.editable = builder.editable;
        this.platformEvent = builder.platformEvent;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Set<DmlOperation> getSupportedDml() {
        return supportedDml;
    }

    public boolean isTriggerable() {
        return triggerable;
    }

    public CustomEntitySObjectType getCustomEntitySObjectType() {
        return customEntitySObjectType;
    }

    /**
     * Null unless the type is one member of a union of SObject types.
     */
    public TypeInfo getUnionParent() {
        return unionParent;
    }

    public boolean isCustomizableSetupEntity() {
        return customizableSetupEntity;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isPlatformEvent() {
        return platformEvent;
    }

    public enum CustomEntitySObjectType {
        CUSTOM_OBJECT,
        CUSTOM_SETTING,
        CUSTOM_METADATA,
        OTHER
    }

    public static class Builder {
        /**
         * Starts as an empty immutable set, so metadata built without setSupportedDml reports no
         * DML support rather than null.
         */
        private Set<DmlOperation> supportedDml = ImmutableSet.of();
        private boolean triggerable;
        /**
         * Defaults to OTHER, so getCustomEntitySObjectType returns null only if null is set
         * explicitly.
         */
        private CustomEntitySObjectType customEntitySObjectType = CustomEntitySObjectType.OTHER;
        private TypeInfo unionParent;
        private boolean customizableSetupEntity;
        private boolean editable;
        private boolean platformEvent;

        public Builder setSupportedDml(Set<DmlOperation> supportedDml) {
            this.supportedDml = supportedDml;
            return this;
        }

        public Builder setTriggerable(boolean triggerable) {
            this.triggerable = triggerable;
            return this;
        }

        public Builder setCustomEntitySObjectType(CustomEntitySObjectType customEntitySObjectType) {
            this.customEntitySObjectType = customEntitySObjectType;
            return this;
        }

        public Builder setUnionParent(TypeInfo unionParent) {
            this.unionParent = unionParent;
            return this;
        }

        public Builder setCustomizableSetupEntity(boolean customizableSetupEntity) {
            this.customizableSetupEntity = customizableSetupEntity;
            return this;
        }

        public Builder setEditable(boolean editable) {
            this.editable = editable;
            return this;
        }

        public Builder setPlatformEvent(boolean platformEvent) {
            this.platformEvent = platformEvent;
            return this;
        }

        /**
         * Each call makes a new SObjectMetadata from the values set so far, so one builder can
         * produce several instances, and an instance sees a setter call only if it was built after
         * that call.
         */
        public SObjectMetadata build() {
            return new SObjectMetadata(this);
        }
    }
}
