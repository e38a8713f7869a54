/*
 * Supports renames with AST traversals that turn unqualified field and method references into text
 * edits carrying a "this." or type-name qualifier, plus a check for whether an offset lies on such
 * an unqualified reference. Smaller helpers resolve a type from the cache or the index, pair
 * document URIs with code units, record dependent compilations and build a renamed file URI.
 */
package apex.jorje.lsp.impl.rename;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.workspace.DependentCompilationTracker;
import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.index.node.ApexTypeId;
import apex.jorje.lsp.impl.index.symbol.VirtualStandardTypeInfo;
import apex.jorje.lsp.impl.utils.Locations;
import apex.jorje.lsp.impl.utils.TypeInfoCache;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.expression.IdentifierContext;
import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.expression.VariableExpression;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.BooleanScope;
import apex.jorje.semantic.ast.visitor.NoopScope;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.signature.Signature;
import apex.jorje.semantic.symbol.member.method.signature.SignatureEquivalence;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.collect.ImmutableList;
import com.google.inject.Provider;

import java.net.URI;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.TextEdit;

public class RenameUtil {

	public static String METADATA_SUFFIX = "-meta.xml";

	/**
	 * Finds every unqualified variable expression whose variable name equals newName, ignoring
	 * case, and emits an edit that makes it explicit with its current name, so it stays distinct
	 * from the member being renamed.
	 */
	static List<TextEdit> fieldNameRewrites(AstNode node, String newName) {
		ImmutableList.Builder<TextEdit> textEdits = ImmutableList.builder();
		node.traverse(new AstVisitor<NoopScope>() {

			@Override
			public boolean defaultVisit() {
				return true;
			}

			@Override
			public void visitEnd(apex.jorje.semantic.ast.expression.VariableExpression expression, NoopScope scope) {
				super.visitEnd(expression, scope);

				Variable variable = expression.getVariable();

				if (variable != null &&
						variable.getName().equalsIgnoreCase(newName) &&
						expression.getContext().previous == IdentifierContext.NONE) {
					// The edit replaces the expression's whole range; for example a static
					// variable count in type Foo becomes "Foo.count", an instance one
					// "this.count".
					textEdits.add(new TextEdit(Locations.Ranges.from(expression.getLoc()), getFullyQualifiedName(variable)));
				}
			}

		}, NoopScope.get());

		return textEdits.build();
	}

	/**
	 * Matches unqualified method calls whose resolved method signature is equivalent to
	 * newSignature; calls whose method did not resolve are skipped.
	 */
	static List<TextEdit> methodNameRewrites(AstNode node, Signature newSignature) {
		ImmutableList.Builder<TextEdit> textEdits = ImmutableList.builder();
		node.traverse(new AstVisitor<NoopScope>() {
			@Override
			public boolean defaultVisit() {
				return true;
			}

			@Override
			public void visitEnd(MethodCallExpression expression, NoopScope scope) {
				super.visitEnd(expression, scope);

				Optional<MethodInfo> method = expression.getMethod();

				if (method.isPresent() &&
						SignatureEquivalence.isEquivalent(newSignature, method.get().getSignature()) &&
						expression.getReferenceContext().getContext() == IdentifierContext.NONE) {
					// The replacement text is only the qualifier plus the method's name, applied
					// over the call expression's range.
					textEdits.add(new TextEdit(Locations.Ranges.from(expression.getLoc()), getFullyQualifiedName(method.get())));
				}
			}

		}, NoopScope.get());

		return textEdits.build();
	}

	/**
	 * Starts from true and flips to false when any unqualified method call or variable expression
	 * spans the offset, with both ends inclusive; for a call covering 10 to 20, offsets 10 and 20
	 * both give false.
	 */
	static boolean isFullyQualifiedReference(AstNode node, int offset) {
		return BooleanScope.evaluate(node, new AstVisitor<BooleanScope>() {

			@Override
			public boolean defaultVisit() {
				return true;
			}

			@Override
			public void visitEnd(MethodCallExpression expression, BooleanScope scope) {
				super.visitEnd(expression, scope);

				// only handles simple method refactors right now
				if (expression.getLoc().getStartIndex() <= offset && expression.getLoc().getEndIndex() >= offset &&
						expression.getReferenceContext().getContext() == IdentifierContext.NONE) {
					scope.setValue(false);
				}
			}

			@Override
			public void visitEnd(VariableExpression expression, BooleanScope scope) {
				super.visitEnd(expression, scope);

				// only handles simple field refactors right now
				if (expression.getLoc().getStartIndex() <= offset && expression.getLoc().getEndIndex() >= offset &&
						expression.getContext().previous == IdentifierContext.NONE) {
					scope.setValue(false);
				}
			}

		}, true);
	}

	private static String getFullyQualifiedName(Member member) {
		return getFullyQualifiedName(member, member.getName());
	}

	static String getFullyQualifiedName(Member member, String newName) {
		// For a static member Foo.bar renamed to baz this gives "Foo.baz"; any non-static member
		// gives "this.baz".
		return member.getModifiers().has(ModifierTypeInfos.STATIC)
			? member.getDefiningType().getApexName() + "." + newName
			: "this." + newName;
	}

	static TypeInfo getTypeInfo(Provider<ApexIndex> apexIndexProvider, SymbolResolver symbols, ApexTypeId apexId) {
		TypeInfo cachedInfo = TypeInfoCache.getTypeInfo(apexId.getApexName().toString());

		// Types missing from the cache are rebuilt from the index.
		return
				(cachedInfo != null) ? cachedInfo
						: new VirtualStandardTypeInfo.Builder(symbols, apexIndexProvider)
						.setApexTypeId(apexId).buildResolved();
	}

	/**
	 * Pairs documents and code units by index, so both lists must be in the same order; extra code
	 * units are ignored, too few throw IndexOutOfBoundsException, and a repeated URI keeps the
	 * last code unit.
	 */
	static Map<String, CodeUnit> getUriToCodeUnitMap(List<Document> sourceDocuments, List<CodeUnit> codeUnits) {
		Map<String, CodeUnit> uriToCodeUnit = new HashMap<>();
		for (int i = 0; i < sourceDocuments.size(); i++) {
			uriToCodeUnit.put(sourceDocuments.get(i).getUri().toString(), codeUnits.get(i));
		}
		return uriToCodeUnit;
	}

	static void addDependentCompilation(DependentCompilationTracker dependentCompilationTracker, String definitionUri, Set<String> referencesUri) {
		// Removes the definition from the caller's set itself, so a file is never registered as
		// depending on itself; nothing is recorded when no other file remains.
		referencesUri.remove(definitionUri);
		if (!referencesUri.isEmpty()) {
			dependentCompilationTracker.addForIndexing(definitionUri,
					referencesUri.stream().collect(Collectors.toList()));
		}
	}

	static String renameFileUri(String oldUri, String newName) {
		String oldFileName = Paths.get(URI.create(oldUri)).getFileName().toString();
		String newFileName = newName + oldFileName.substring(oldFileName.indexOf("."));
		return oldUri.substring(0, oldUri.lastIndexOf('/') + 1) + newFileName;
	}
}
