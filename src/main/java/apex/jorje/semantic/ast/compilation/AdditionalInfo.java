/*
 * Carries a compiled type's extra metadata (its properties, inner types and code-location bit
 * sets) into the generated class as private static final String fields, and checks that a generic
 * type is allowed. A Builder collects the defining Compilation, inner types and properties. emit
 * encodes the properties, then hands everything to AdditionalInfoEmit, which writes each non-null
 * value as a field on the class writer at the top of the type stack. Lists are sorted before
 * joining, so the emitted strings do not depend on declaration order. emitAnnotation separately
 * records the all-package id and a non-inherited sharing type as a class annotation.
 */
package apex.jorje.semantic.ast.compilation;

import apex.common.base.MoreStrings;
import apex.common.collect.MoreIterables;
import apex.jorje.data.Location;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.Emit;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.context.TypeStack;
import apex.jorje.semantic.ast.member.Property;
import apex.jorje.semantic.ast.member.PropertyInfo;
import apex.jorje.semantic.ast.modifier.SharingType;
import apex.jorje.semantic.ast.modifier.SharingTypeCalculator;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.common.iterator.BitSetIterator;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.UnitType;
import apex.jorje.semantic.symbol.type.common.GenericTypeInfoUtil;
import apex.jorje.semantic.symbol.type.naming.TypeNameProvider;
import apex.jorje.services.I18nSupport;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Additional metadata information AST node that allows us to track extra types information like properties, sharing types.
 * This class provides two main functions:
 * 1 - Validate that apex generics are allowed if using parameterized types
 * 2 - Allow us to emit information from the TypeInfo object into bytecode
 */
class AdditionalInfo implements AstNode {
    /**
     * Names of the synthetic String fields written by AdditionalInfoEmit; each holds a
     * comma-joined or encoded value.
     */
    static final String INNER_TYPES = "__sfdcInnerTypes";
    static final String PROPERTIES = "__sfdcProperties";
    static final String PARAMETERIZED_TYPES = "__sfdcParameterizedTypes";
    static final String ADDITIONAL_CODE_LOCATIONS = "_sfdcAdditionalCodeLocations";
    static final String SUPPRESSED_CODE_LOCATIONS = "_sfdcSuppressedCodeLocations";
    /**
     * Every metadata field is private static final, so its value can be stored as a class-file
     * constant.
     */
    static final int MODIFIERS = Opcodes.ACC_FINAL | Opcodes.ACC_STATIC | Opcodes.ACC_PRIVATE;
    /**
     * Keys used as element names in the class annotation built by emitAnnotation.
     */
    static final String ALL_PACKAGE_ID = "pacAllPackageId";
    static final String WITH_SHARING_TYPE = "withSharingType";

    private final TypeInfo type;
    private final List<Compilation> innerTypes;
    private final List<Property> properties;
    private final Location loc;

    /**
     * The type and location are read from the defining Compilation; the two lists are kept as the
     * Builder passed them.
     */
    private AdditionalInfo(Builder builder) {
        this.type = builder.node.getDefiningType();
        this.loc = builder.node.getLoc();
        this.properties = builder.properties;
        this.innerTypes = builder.innerTypes;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * This node has no children, so the visitor has nothing to traverse.
     */
    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
    }

    @Override
    public void validate(SymbolResolver symbols, ValidationScope scope) {
        // Only a generic type can fail: it is marked invalid when the access evaluator's
        // parameterized-types setting does not permit its type parameters.
        if (GenericTypeInfoUtil.isGenericType(type) && !GenericTypeInfoUtil.typeParametersAllowed(symbols.getAccessEvaluator().hasApexParameterizedTypes(), type)) {
            scope.getErrors().markInvalid(this, I18nSupport.getLabel("type.parameters.not.supported"));
        }
    }

    @Override
    public void emit(Emitter emitter) {
        // Encoding runs first so that a too-large or failed encoding is reported against this node
        // and yields null, which write then skips.
        final String propertiesEncoding = encode(emitter, createPropertiesString());

        new AdditionalInfoEmit(this, propertiesEncoding, emitter).emit(emitter);
    }

    @Override
    public TypeInfo getDefiningType() {
        return type;
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    private String encode(Emitter emitter, String value) {
        try {
            // No properties means no field at all rather than an encoded empty string.
            if (Strings.isNullOrEmpty(value)) {
                return null;
            }

            // The string is Java-serialized, then gzipped, then Base64-encoded.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            GZIPOutputStream gzipStream = new GZIPOutputStream(stream);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(gzipStream);
            objectOutputStream.writeObject(value);
            // Closing here finishes the gzip stream; reading the byte array before that would give
            // truncated data.
            objectOutputStream.close();

            String base64Str = Base64.getEncoder().encodeToString(stream.toByteArray());
            // A class-file constant string is limited to 65535 bytes; Base64 output is ASCII, so
            // its character length equals its byte count.
            if (base64Str.length() < 65536) {
                return base64Str;
            }

            emitter.getCodeUnit().getErrors().markInvalid(this, I18nSupport.getLabel("invalid.metadata.too.large"));

            return null;
        } catch (IOException x) {
            emitter.getCodeUnit().getErrors().markInvalid(this, I18nSupport.getLabel("unexpected.error", x.getMessage()));

            return null;
        }
    }

    /**
     * Creates a string for all the properties, separated by commas, of a Type in name order.
     *
     * @return comma separated string of the encoded properties, or null if there are none
     */
    private String createPropertiesString() {
        if (properties.isEmpty()) {
            return null;
        }
        // Sorting by name keeps the output the same for one set of properties in any declared
        // order.
        return properties
                .stream()
                .map(Property::getInfo)
                .sorted(PropertyInfo.NAME_COMPARATOR)
                .map(PropertyInfo::encode)
                .collect(MoreStrings.ON_COMMA);
    }

    void emitAnnotation(Emitter emitter) {
        Map<String, String> params = new HashMap<>();
        // The all-package id comes from the code unit's source and may be null.
        String allPackageId = type.getCodeUnitDetails().getSource().getAllPackageId();
        SharingType sharingType = SharingTypeCalculator.get().resolve(type);

        if (allPackageId != null) {
            params.put(ALL_PACKAGE_ID, allPackageId);
        }

        // A null or INHERIT sharing type adds nothing, so only an explicit sharing choice is
        // recorded.
        if (sharingType != null && sharingType != SharingType.INHERIT) {
            params.put(WITH_SHARING_TYPE, sharingType.name());
        }

        if (!params.isEmpty()) {
                TypeStack.TypeContext context = emitter.getTypeStack().peek();
                // The annotation is runtime-visible and goes on the class at the top of the type
                // stack; with no parameters none is written.
                AnnotationVisitor av = context.getClassWriter().visitAnnotation(InternalTypeInfos.SFDC_ADDITIONAL_TYPE.getTypeSignature(), true);
                for (Map.Entry<String, String> param : params.entrySet()) {
                    av.visit(param.getKey(), param.getValue());
                }
                av.visitEnd();
            }
        }


    /**
     * Both lists default to empty immutable lists, so a type with no inner types or properties
     * emits neither field.
     */
    static class Builder {
        private List<Compilation> innerTypes = ImmutableList.of();
        private List<Property> properties = ImmutableList.of();
        private Compilation node;

        private Builder() {
        }

        AdditionalInfo build() {
            // setDefiningNode must be called first; the constructor reads the type and location
            // from that node.
            assert node != null : "defining type was not set for additional info";
            return new AdditionalInfo(this);
        }

        Builder setDefiningNode(Compilation node) {
            this.node = node;
            return this;
        }

        Builder setInnerTypes(List<Compilation> innerTypes) {
            this.innerTypes = innerTypes;
            return this;
        }

        Builder setProperties(List<Property> properties) {

            this.properties = properties;
            return this;
        }
    }

    @VisibleForTesting
    static class AdditionalInfoEmit implements Emit {
        private final String propertiesEncoding;
        private final TypeInfo type;
        private final List<Compilation> innerTypes;
        private final TypeStack.TypeContext context;

        /**
         * The type context is captured here, so this must be created while the type being emitted
         * is on top of the type stack.
         */
        private AdditionalInfoEmit(AdditionalInfo info, String propertiesEncoding, Emitter emitter) {
            this.propertiesEncoding = propertiesEncoding;
            this.context = emitter.getTypeStack().peek();
            this.type = info.type;
            this.innerTypes = info.innerTypes;
        }

        /**
         * <p>
         * Return the bytecode name of the type, except that {@link TypeInfos#VOID}, also when used as a type argument,
         * is written as "void", with the type arguments joined between "$$l" and "$$r" and separated by "$$c".
         * </p>
         */
        private static String toBytecodeWithSpecialVoid(TypeInfo type) {
            // Types with no void anywhere keep their ordinary bytecode name.
            if (!containsVoidTypeArgument(type)) {
                // fast path
                return type.getBytecodeName();
            }

            if (TypeInfoEquivalence.isEquivalent(type, TypeInfos.VOID)) {
                return "void";
            }

            final String openDelimiter = "$$l";
            final String closeDelimiter = "$$r";
            final String delimiter = "$$c";
            // For a root named R with arguments void and a void-free X, this yields R, then
            // "$$lvoid$$c", then X's bytecode name, then "$$r"; deeper arguments are rewritten by
            // the same recursion.
            return GenericTypeInfoUtil.getRootType(type).getBytecodeName() + type.getTypeArguments().stream()
                    .map(AdditionalInfoEmit::toBytecodeWithSpecialVoid)
                    .collect(Collectors.joining(delimiter, openDelimiter, closeDelimiter));
        }

        /**
         * True if the type itself is void or any type argument, at any depth, contains void.
         */
        private static boolean containsVoidTypeArgument(TypeInfo type) {
            if (TypeInfoEquivalence.isEquivalent(type, TypeInfos.VOID)) {
                return true;
            }

            for (TypeInfo argumentType : type.getTypeArguments()) {
                if (containsVoidTypeArgument(argumentType)) {
                    return true;
                }
            }

            return false;
        }


        @Override
        public void emit(Emitter emitter) {
            write(PROPERTIES, propertiesEncoding);

            // Parameterized interface info is written only for classes, after the properties
            // field.
            if (type.getUnitType() == UnitType.CLASS) {
                emitGenericTypes();
            }
            emitInnerTypes();
            emitBitSet(ADDITIONAL_CODE_LOCATIONS, context.getAdditionalCodeLocations());
            emitBitSet(SUPPRESSED_CODE_LOCATIONS, context.getSuppressedCodeLocations());
        }

        private void emitGenericTypes() {
            // If no immediate interface is generic, the field is omitted.
            boolean hasGenericType = MoreIterables.ensureAny(type.parents().immediateInterfaces(), GenericTypeInfoUtil::isGenericType);

            if (!hasGenericType) {
                return;
            }

            // Once one is generic, all immediate interfaces are written, sorted by plain bytecode
            // name before the void-aware names are built.
            String value = type.parents().immediateInterfaces().stream()
                    .sorted(Comparator.comparing(TypeNameProvider::getBytecodeName))
                    .map(AdditionalInfoEmit::toBytecodeWithSpecialVoid)
                    .collect(MoreStrings.ON_COMMA);

            write(PARAMETERIZED_TYPES, value);
        }

        private void emitInnerTypes() {
            if (innerTypes.isEmpty()) {
                return;
            }

            List<String> innerTypeList = new ArrayList<>(innerTypes.size());

            for (Compilation compilation : innerTypes) {
                // Each inner type contributes its code-unit name, taken from its compiled output.
                innerTypeList.add(compilation.getOutput().getType().getCodeUnitDetails().getName());
            }

            // Sorting makes the field value independent of declaration order.
            Collections.sort(innerTypeList);

            write(INNER_TYPES, Joiner.on(",").join(innerTypeList));
        }

        private void emitBitSet(String name, BitSet bitSet) {
            // An empty bit set writes no field.
            if (bitSet.isEmpty()) {
                return;
            }

            // The values produced by BitSetIterator are joined with commas.
            String value = Joiner.on(",").join(new BitSetIterator(bitSet));
            write(name, value);
        }


        private void write(String field, String value) {
            // Null means nothing to write, as returned by encode for absent, oversized or failed
            // properties.
            if (value == null) {
                return;
            }

            // The value becomes the field's constant initializer, with no generic signature.
            context.getClassWriter()
                    .visitField(MODIFIERS, field, TypeInfos.STRING.getTypeSignature(), null, value)
                    .visitEnd();
        }
    }
}
