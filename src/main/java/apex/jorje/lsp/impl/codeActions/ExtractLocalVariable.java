/*
 * Builds the "extract local variable" refactoring for one selection. extract trims the selection
 * and checks with a raw parse that it spans exactly one expression. A full compile then locates
 * the enclosing block statement with StatementFinder, and freeName picks an unused name. typeOf
 * compiles a variant that declares the expression as an Object to learn its real type; a second
 * variant with that type must compile with no more errors than the original. All offsets index the
 * source snapshot taken in the constructor, and the two text edits are built against that
 * snapshot.
 */
package apex.jorje.lsp.impl.codeActions;

import apex.jorje.data.Location;
import apex.jorje.data.ast.Expr;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.impl.document.BadLocationException;
import apex.jorje.lsp.impl.document.StandardDocument;
import apex.jorje.lsp.impl.visitors.LocalNameConflictVisitor;
import apex.jorje.semantic.ast.statement.BlockStatement;
import apex.jorje.semantic.ast.statement.Statement;
import apex.jorje.semantic.ast.statement.VariableDeclaration;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.NoopScope;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.parser.ParserEngine;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.services.I18nSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.eclipse.lsp4j.CodeAction;
import org.eclipse.lsp4j.CodeActionKind;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.TextEdit;

/**
 * Extracts the expression selected in a statement block into a local variable declared just before
 * its statement. The name is the first of value, value1, value2, ... that no local around or inside
 * the block and no field of the class has; the edit is offered only when the result compiles with no
 * more errors than the document has.
 */
final class ExtractLocalVariable {
    /**
     * Base of every candidate name; freeName appends 1, 2, ... when a candidate is taken.
     */
    private static final String NAME = "value";

    private final ApexCompilerService compilerService;
    private final String uri;
    private final Document document;
    private final String namespace;
    /**
     * Snapshot of the text at construction; every offset computed in extract refers to this
     * string.
     */
    private final String source;

    ExtractLocalVariable(ApexCompilerService compilerService, String uri, Document document, String namespace) {
        this.compilerService = compilerService;
        this.uri = uri;
        this.document = document;
        this.namespace = namespace;
        this.source = document.getSource();
    }

    Optional<CodeAction> extract(Range selection) {
        try {
            int start = StandardCodeActionsProvider.offset(document, selection.getStart());
            int end = StandardCodeActionsProvider.offset(document, selection.getEnd());
            // Blanks at either edge are dropped so the span can equal an expression's parser
            // location; a selection " a + b " at 10..17 becomes 11..16.
            while (start < end && Character.isWhitespace(source.charAt(start))) {
                start++;
            }
            while (end > start && Character.isWhitespace(source.charAt(end - 1))) {
                end--;
            }
            // A bare parse with hidden tokens ignored; it judges only the syntax of the span,
            // before any semantic compile.
            if (start == end || !isExpression(ParserEngine.get(ParserEngine.HiddenTokenBehavior.IGNORE)
                    .parse(source).getUnit(), start, end)) {
                return Optional.empty();
            }
            // The semantic tree of the unchanged document, and the baseline error count the final
            // check compares against.
            final CodeUnit unit = compilerService.compile(document);
            final StatementFinder finder = new StatementFinder(start, end);
            if (unit.getNode() == null) {
                return Optional.empty();
            }
            unit.getNode().traverse(finder, NoopScope.get());
            // No block statement contains the selection, for example in a field initializer, so
            // there is nowhere to declare a local.
            if (finder.block == null) {
                return Optional.empty();
            }
            // The declaration is inserted at the start of the statement holding the selection, so
            // this offset is never after start.
            final int at = finder.statement.getLoc().getStartIndex();
            final String name = freeName(unit, finder.block);
            final String expression = source.substring(start, end);
            final String indent = StandardCodeActionsProvider.indentation(document, at);
            // True when only indentation precedes the statement on its line. The declaration then
            // ends with a newline plus that indent, which re-indents the original statement;
            // otherwise a single space separates them, as after "if (a) ".
            final boolean ownLine = document.getLineOffset(document.getLineNumberOfOffset(at)) + indent.length() == at;
            final String prefix = ownLine ? "\n" + indent : " ";
            final TypeInfo type = typeOf(at, start, end, name, prefix);
            // A void, null or unresolved type cannot be written as a local's type, so no action is
            // offered.
            if (type == null || !type.isResolved() || type == TypeInfos.VOID || type == TypeInfos.NULL) {
                return Optional.empty();
            }
            final String declaration = type.getApexName() + " " + name + " = " + expression + ";" + prefix;
            final CodeUnit extracted = compile(at, start, end, declaration, name);
            // Example: the document has 2 errors and the rewritten text has 3, so the extraction
            // is refused.
            if (extracted.getErrors().size() > unit.getErrors().size()) {
                return Optional.empty();
            }
            // Both edits refer to the unchanged text and do not overlap, since the insertion point
            // at is never past the selection start.
            return Optional.of(StandardCodeActionsProvider.codeAction(
                    I18nSupport.getLabel("extract.local.variable", name), CodeActionKind.RefactorExtract, uri,
                    List.of(new TextEdit(StandardCodeActionsProvider.range(document, at, at), declaration),
                            new TextEdit(StandardCodeActionsProvider.range(document, start, end), name)),
                    List.of()));
        } catch (BadLocationException | ReflectiveOperationException e) {
            // An offset outside the document or a failed reflective read yields no action instead
            // of an error.
            return Optional.empty();
        }
    }

    /**
     * The type of the selected text, read from a declaration of it as an Object.
     */
    private TypeInfo typeOf(int at, int start, int end, String name, String prefix) {
        // The inserted declaration starts at at, so its variable node begins after this prefix;
        // visitEnd uses that length to recognise it.
        final String object = TypeInfos.OBJECT.getApexName() + " ";
        // One-element array so the anonymous visitor can hand its result back.
        final TypeInfo[] type = new TypeInfo[1];
        compile(at, start, end, object + name + " = " + source.substring(start, end) + ";" + prefix, name)
                .getNode().traverse(new AstVisitor<NoopScope>() {
                    @Override
                    protected boolean defaultVisit() {
                        return true;
                    }

                    @Override
                    public void visitEnd(VariableDeclaration node, NoopScope scope) {
                        if (node.getLoc().getStartIndex() == at + object.length()) {
                            // The assignment's type is what the compiler inferred for the selected
                            // expression.
                            type[0] = node.getAssignment().getType();
                        }
                    }
                }, NoopScope.get());
        // Null when no declaration at the expected offset was visited.
        return type[0];
    }

    private CodeUnit compile(int at, int start, int end, String declaration, String name) {
        // Text up to at, then the declaration, the text between at and the selection, the name,
        // and the rest: for "f(a+b);" with at 0 and selection 2..5 it compiles "Integer value =
        // a+b; f(value);" under the document's namespace.
        return compilerService.compile(new StandardDocument(URI.create(StandardDocument.INSERTED_DOC_URI),
                source.substring(0, at) + declaration + source.substring(at, start) + name + source.substring(end)),
                namespace);
    }

    private static String freeName(CodeUnit unit, BlockStatement block) {
        // Tries value, value1, value2, ... in turn and returns the first that neither the conflict
        // visitor nor the class's fields reject.
        for (int i = 0; ; i++) {
            final String name = i == 0 ? NAME : NAME + i;
            final LocalNameConflictVisitor visitor = new LocalNameConflictVisitor(block, name);
            unit.getNode().traverse(visitor, NoopScope.get());
            // Field lookup uses the type that defines the block, so a field of that class also
            // blocks the name.
            if (!visitor.hasConflictingName() && block.getDefiningType().fields().get(name) == null) {
                return name;
            }
        }
    }

    /**
     * Whether the parser finds an expression spanning exactly the range, so that the selection is
     * neither part of one nor split across operators. The parse tree is walked through the public
     * fields of its generated classes.
     */
    private static boolean isExpression(Object node, int start, int end) throws ReflectiveOperationException {
        // A list of parse nodes matches when any element does.
        if (node instanceof Collection) {
            for (Object child : (Collection<?>) node) {
                if (isExpression(child, start, end)) {
                    return true;
                }
            }
            return false;
        }
        if (node instanceof Optional) {
            // An empty Optional becomes null, which the next check rejects.
            return isExpression(((Optional<?>) node).orElse(null), start, end);
        }
        // Only objects whose class lives in Expr's package are descended into; strings, locations
        // and anything else end the walk.
        if (node == null || !node.getClass().getName().startsWith(Expr.class.getPackageName() + ".")) {
            return false;
        }
        if (node instanceof Expr) {
            // The location is read through the public loc field of the generated class.
            final Location loc = (Location) node.getClass().getField("loc").get(node);
            if (loc.getStartIndex() == start && loc.getEndIndex() == end) {
                return true;
            }
        }
        // Every public instance field is searched in turn, so nested expressions at any depth are
        // reached.
        for (Field field : node.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && isExpression(field.get(node), start, end)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the innermost statement of a block that holds the selection.
     */
    private static final class StatementFinder extends AstVisitor<NoopScope> {
        private final int start;
        private final int end;
        private BlockStatement block;
        private Statement statement;

        StatementFinder(int start, int end) {
            this.start = start;
            this.end = end;
        }

        @Override
        protected boolean defaultVisit() {
            return true;
        }

        @Override
        public void visitEnd(BlockStatement node, NoopScope scope) {
            // visitEnd runs after a block's children, so the innermost matching block is recorded
            // first; once block is set, outer blocks iterate an empty list and cannot replace it.
            // Statements of one block do not overlap, so at most one child matches.
            for (Statement child : block == null ? node.getStatements() : List.<Statement>of()) {
                if (child.getLoc().getStartIndex() <= start && end <= child.getLoc().getEndIndex()) {
                    block = node;
                    statement = child;
                }
            }
        }
    }
}
