package apex.jorje.semantic.ast.visitor;

/**
 * A visitor with the base behaviour: it does not descend and does nothing at the end of a node.
 */
public class DefaultAstVisitor<T extends Scope> extends AstVisitor<T> {
}
