/*
 * Answers a hover request with one Apex-tagged snippet describing the symbol at the cursor, or
 * with an empty hover when nothing is found. provideHover asks the definition strategy for the
 * symbol and passes the type-or-member result to describe, which builds the text. A type becomes
 * its unit kind and name. A method becomes its return type, defining type and parameter list. Any
 * other member is shown as a variable's type and name.
 */
package apex.jorje.lsp.impl.hover;

import apex.jorje.lsp.api.hover.HoverProvider;
import apex.jorje.lsp.impl.definition.StandardDefinitionStrategy;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.MarkedString;
import org.eclipse.lsp4j.TextDocumentPositionParams;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Describes the symbol under the cursor as an Apex snippet: {@code class Foo},
 * {@code Integer Foo.twice(Integer value)}, {@code String name}.
 */
@Singleton
public class StandardHoverProvider implements HoverProvider {
    private final StandardDefinitionStrategy definitionStrategy;

    @Inject
    public StandardHoverProvider(StandardDefinitionStrategy definitionStrategy) {
        this.definitionStrategy = definitionStrategy;
    }

    @Override
    public Hover provideHover(TextDocumentPositionParams params) {
        // An empty hover list, rather than null, keeps the reply well-formed when no symbol lies
        // under the cursor.
        return definitionStrategy.findSymbol(params)
                .map(found -> new Hover(List.of(Either.<String, MarkedString>forRight(
                        new MarkedString("apex", describe(found.getSymbol()))))))
                .orElseGet(() -> new Hover(List.of()));
    }

    private static String describe(Either<TypeInfo, Member> symbol) {
        if (symbol.isLeft()) {
            final TypeInfo type = symbol.getLeft();
            // A null unit type falls back to "class"; otherwise the enum constant name is
            // lower-cased, so INTERFACE gives "interface".
            final String kind = type.getUnitType() == null ? "class" : type.getUnitType().name().toLowerCase();
            return kind + " " + type.getApexName();
        }
        final Member member = symbol.getRight();
        if (member instanceof MethodInfo) {
            final MethodInfo method = (MethodInfo) member;
            final String name = method.getDefiningType().getApexName();
            // Constructors show only the type name, as in Foo(Integer value), while other methods
            // add the return type and qualify the name, as in Integer Foo.twice(Integer value); a
            // method without parameters ends in "()".
            return (method.isConstructor() ? name : method.getReturnType().getApexName() + " " + name + "."
                    + method.getName()) + method.getParameters().stream()
                    .map(parameter -> parameter.getType().getApexName() + " " + parameter.getName())
                    .collect(Collectors.joining(", ", "(", ")"));
        }
        // Members other than methods are cast to Variable and shown as type and name, as in String
        // name.
        return ((Variable) member).getType().getApexName() + " " + member.getName();
    }
}
