/*
 * Builds the LSP document-symbol list for one source file by walking its AST. Each class,
 * interface and enum adds a symbol and returns true, so nested types and members are visited.
 * Members add a symbol and return false, so nothing inside a method, field or property is
 * descended into. Symbols accumulate in one list in visiting order, read through
 * getSymbolInformation after the walk. The list is never cleared, so each instance serves one
 * walk.
 */
package apex.jorje.lsp.impl.visitors;

import apex.jorje.data.Location;
import apex.jorje.lsp.impl.utils.Locations;
import apex.jorje.semantic.ast.compilation.Compilation;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.compilation.UserEnum;
import apex.jorje.semantic.ast.compilation.UserInterface;
import apex.jorje.semantic.ast.compilation.UserTrigger;
import apex.jorje.semantic.ast.member.Field;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.member.Property;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.signature.SignatureUtil;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.lsp4j.SymbolInformation;
import org.eclipse.lsp4j.SymbolKind;

/**
 * Collects the declarations of one document: its types with their fields, properties, methods
 * and constructors. Each symbol is placed at the declared name; its container is the enclosing
 * type's apex name. Members that did not resolve are left out.
 */
public class StandardDocumentSymbolVisitor extends AstVisitor<AdditionalPassScope> {
    /**
     * The document's URI, placed in every symbol's location.
     */
    private final URI uri;
    private final List<SymbolInformation> symbols = new ArrayList<>();

    public StandardDocumentSymbolVisitor(URI uri) {
        this.uri = uri;
    }

    public List<SymbolInformation> getSymbolInformation() {
        return symbols;
    }

    @Override
    public boolean visit(UserClass node, AdditionalPassScope scope) {
        return addType(node, SymbolKind.Class);
    }

    @Override
    public boolean visit(UserInterface node, AdditionalPassScope scope) {
        return addType(node, SymbolKind.Interface);
    }

    @Override
    public boolean visit(UserEnum node, AdditionalPassScope scope) {
        return addType(node, SymbolKind.Enum);
    }

    /**
     * A trigger's body holds statements only, so nothing below it is collected.
     */
    @Override
    public boolean visit(UserTrigger node, AdditionalPassScope scope) {
        addType(node, SymbolKind.Class);
        return false;
    }

    @Override
    public boolean visit(Method node, AdditionalPassScope scope) {
        final MethodInfo method = node.getMethodInfo();
        // Methods the compiler generated are skipped, as are methods that did not resolve.
        if (method != null && method.getGenerated().isUserDefined()) {
            // The name carries the parameter types from SignatureUtil, so overloads of one method
            // name get distinct symbol names.
            final String name = method.getName() + SignatureUtil.parameterTypesToString(method.getParameterTypes());
            // Constructors and ordinary methods both arrive here; the constructor flag picks the
            // symbol kind. The container is the defining type.
            add(name, method.isConstructor() ? SymbolKind.Constructor : SymbolKind.Method, node.getLoc(),
                    method.getDefiningType());
        }
        return false;
    }

    @Override
    public boolean visit(Field node, AdditionalPassScope scope) {
        // A field whose FieldInfo is null is not listed.
        addVariable(node.getFieldInfo(), SymbolKind.Field, node.getLoc());
        return false;
    }

    /**
     * The accessors of a property are not listed apart from it.
     */
    @Override
    public boolean visit(Property node, AdditionalPassScope scope) {
        addVariable(node.getFieldInfo(), SymbolKind.Property, node.getLoc());
        return false;
    }

    private boolean addType(Compilation node, SymbolKind kind) {
        final TypeInfo type = node.getDefiningType();
        // Uses the type's own declared name, and the enclosing type as container. A top-level type
        // therefore has no container, and a nested class lists its outer class.
        add(type.getCodeUnitDetails().getName(), kind, node.getLoc(), type.getEnclosingType());
        return true;
    }

    private void addVariable(FieldInfo field, SymbolKind kind, Location loc) {
        if (field != null) {
            add(field.getName(), kind, loc, field.getDefiningType());
        }
    }

    private void add(String name, SymbolKind kind, Location loc, TypeInfo container) {
        // Locations.from turns the compiler's 1-based line and column into a 0-based LSP location.
        // A null container leaves the container name unset.
        symbols.add(new SymbolInformation(name, kind, Locations.from(uri, loc),
                container == null ? null : container.getApexName()));
    }
}
