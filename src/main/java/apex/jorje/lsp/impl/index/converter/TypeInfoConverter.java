package apex.jorje.lsp.impl.index.converter;

import apex.jorje.lsp.impl.index.node.ApexMethod;
import apex.jorje.lsp.impl.index.node.ApexMethodParameter;
import apex.jorje.lsp.impl.index.node.ApexResourceFile;
import apex.jorje.lsp.impl.index.node.ApexType;
import apex.jorje.lsp.impl.index.node.ApexTypeId;
import apex.jorje.semantic.ast.member.Parameter;
import apex.jorje.semantic.ast.modifier.Modifier;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Writes one type, with its fields, methods and parents, into the index under a resource file.
 * It runs while the caller holds the write lock, so it reads only the type's own tables and the
 * names of the types it refers to: anything that takes the read lock would wait forever.
 */
public class TypeInfoConverter {
    private final ApexResourceFile resourceFile;
    private final TypeIdConverter idConverter;
    private final FieldConverter fieldConverter;

    TypeInfoConverter(ApexResourceFile resourceFile, TypeIdConverter idConverter) {
        this.resourceFile = resourceFile;
        this.idConverter = idConverter;
        this.fieldConverter = new FieldConverter(idConverter);
    }

    /**
     * The lower-case bytecode method names of the modifiers, separated by single spaces.
     */
    public static String stringifyModifiers(List<Modifier> modifiers) {
        // For example, public and static give "public static", and an empty list gives "".
        // Locale.ROOT keeps the lower-casing of "I" the same whatever the default locale.
        return modifiers.stream()
                .map(modifier -> modifier.getType().getBytecodeMethodName().toLowerCase(Locale.ROOT))
                .collect(Collectors.joining(" "));
    }

    public void addType(TypeInfo type) {
        addType(type, false);
    }

    /**
     * Does nothing for a unit that declares no type.
     */
    public void addType(TypeInfo type, boolean isSObject) {
        // A null type is ignored rather than treated as an error.
        if (type == null) {
            return;
        }
        final ApexTypeId typeId = idConverter.getOrCreateTypeId(type);
        final ApexType apexType = new ApexType(resourceFile, typeId);
        apexType.setModifiers(stringifyModifiers(type.getModifiers().copy().getModifiers()));
        apexType.setUnitType(type.getUnitType().name());
        apexType.setIsSObject(isSObject);

        // A type indexed again overwrites the links of its previous version.
        final TypeInfo superType = type.parents().superType();
        // A type without a supertype sets the parent to null, which clears a parent left from
        // earlier indexing.
        typeId.setParent(superType == null ? null : idConverter.getOrCreateTypeId(superType));
        // The junctions are made under this resource file, so they are dropped when the file is
        // indexed again.
        type.parents().immediateInterfaces()
                .forEach(implemented -> typeId.addInterface(resourceFile, idConverter.getOrCreateTypeId(implemented)));
        final TypeInfo enclosingType = type.getEnclosingType();
        // Top-level types store null here, which clears any enclosing type recorded before.
        typeId.setEnclosingType(enclosingType == null ? null : idConverter.getOrCreateTypeId(enclosingType));

        for (FieldInfo field : type.fields().all()) {
            fieldConverter.addField(field, apexType, isSObject);
        }
        for (MethodInfo method : type.methods().all()) {
            addMethod(method, apexType);
        }
    }

    private void addMethod(MethodInfo methodInfo, ApexType owner) {
        final ApexMethod method = new ApexMethod(owner, methodInfo.getLoc());
        method.setMethodName(methodInfo.getName());
        method.setModifiers(stringifyModifiers(methodInfo.getModifiers().copy().getModifiers()));
        // Constructors store a return type too. Readers skip it when the constructor flag is set.
        method.setReturnType(idConverter.getOrCreateTypeId(methodInfo.getReturnType()));
        if (methodInfo.isConstructor()) {
            method.setIsConstructor();
        }
        for (Parameter parameter : methodInfo.getParameters()) {
            // Each parameter attaches itself to the method when it is built. Creating them in this
            // loop follows the declared order.
            new ApexMethodParameter(method, parameter.getName(), idConverter.getOrCreateTypeId(parameter.getType()));
        }
        if (methodInfo.getModifiers().isTest()) {
            method.setIsTest();
        }
    }
}
