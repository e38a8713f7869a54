/*
 * Builds the method table of an indexed type when first asked, turning each stored method record
 * into a semantic method. get takes the index read lock, walks the type's method records and adds
 * one built method for each. buildMethodInfo copies location, name, modifiers and parameters. It
 * resolves parameter and return types through lookup, which resolves the stored Apex name relative
 * to the defining type.
 */
package apex.jorje.lsp.impl.index.symbol;

import apex.common.base.Initializer;
import apex.jorje.data.Identifiers;
import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.index.node.ApexMethod;
import apex.jorje.lsp.impl.index.node.ApexType;
import apex.jorje.lsp.impl.index.node.ApexTypeId;
import apex.jorje.semantic.ast.member.Parameter;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.MethodTable;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfo;
import apex.jorje.semantic.symbol.member.method.StandardMethodTable;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.inject.Provider;

import java.util.Optional;

import org.eclipse.jdt.internal.core.nd.IReader;

/**
 * Lazily creates the methods and constructors of an indexed type in the semantic model.
 */
final class VirtualMethodTableInitializer implements Initializer<MethodTable, TypeInfo> {
    private final SymbolResolver symbolResolver;
    private final Provider<ApexIndex> apexIndexProvider;
    private final ApexType apexType;

    VirtualMethodTableInitializer(SymbolResolver symbolResolver, Provider<ApexIndex> apexIndexProvider,
            ApexType apexType) {
        this.symbolResolver = symbolResolver;
        this.apexIndexProvider = apexIndexProvider;
        this.apexType = apexType;
    }

    @Override
    public MethodTable get(TypeInfo type) {
        // The read lock covers the whole walk because each record read goes to the database;
        // try-with-resources releases it even if building a method throws.
        try (IReader ignored = apexIndexProvider.get().getNd().acquireReadLock()) {
            final MethodTable table = new StandardMethodTable();
            // A signature the table already has (from a duplicate record) is skipped.
            apexType.getMethods().forEach(method -> table.add(buildMethodInfo(method, type)));
            return table;
        }
    }

    private MethodInfo buildMethodInfo(ApexMethod method, TypeInfo definingType) {
        final Location indexed = method.getLocation();
        // Copies the stored start, end, line and column into a new location.
        final Location loc = Locations.loc(indexed.getStartIndex(), indexed.getEndIndex(), indexed.getLine(),
                indexed.getColumn());
        final Parameter[] parameters = method.getParameters().stream()
                .map(parameter -> Parameter.builder()
                        .setDefiningType(definingType)
                        .setName(parameter.getName().getString())
                        .setType(lookup(definingType, parameter.getArgumentType()))
                        .build())
                .toArray(Parameter[]::new);
        // The stored modifiers are the lower-case, space-separated form and are parsed back into a
        // modifier group here.
        final StandardMethodInfo.Builder builder = StandardMethodInfo.builder()
                .setDefiningType(definingType)
                .setName(Identifiers.newIdentifier(loc, method.getMethodName().getString()))
                .setParameters(parameters)
                .setModifiers(Modifiers.toModifierGroup(method.getModifiers().getString()));
        // Constructors get an empty return type; every other method resolves its stored return
        // type id.
        return (method.isConstructor()
                ? builder.setReturnType(Optional.empty())
                : builder.setReturnType(lookup(definingType, method.getReturnType()))).build();
    }

    private TypeInfo lookup(TypeInfo definingType, ApexTypeId typeId) {
        // A type not found by its Apex name comes back as an unresolved type named by its bytecode
        // name, so a missing type still yields a method.
        return Lookups.lookupByApexName(symbolResolver, definingType, typeId.getApexName().getString(),
                typeId.getBytecodeName().getString());
    }
}
