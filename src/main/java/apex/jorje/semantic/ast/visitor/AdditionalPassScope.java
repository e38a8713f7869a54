package apex.jorje.semantic.ast.visitor;

/**
 * The scope of the caller's extra pass over a validated code unit.
 */
public class AdditionalPassScope extends Scope {
}
