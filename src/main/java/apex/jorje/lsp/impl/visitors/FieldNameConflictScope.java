/*
 * Holds the inputs and the result of a field-name conflict search. The proposed name and a source
 * offset go in, and the AST node found to clash is stored as an Optional that stays empty until it
 * is set.
 */
package apex.jorje.lsp.impl.visitors;

import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.visitor.Scope;

import java.util.Optional;

public class FieldNameConflictScope extends Scope {

  private final int offset;
  private final String newName;
  private Optional<AstNode> node;

  public FieldNameConflictScope(String newName, int offset) {
    this.newName = newName;
    this.offset = offset;
    this.node = Optional.empty();
  }

  public String getNewName() {
    return this.newName;
  }

  public int getOffset() {
    return this.offset;
  }

  public Optional<AstNode> getNodeHavingConflict() {
    return this.node;
  }

  /**
   * Optional.of rejects null, so passing a null node throws here.
   */
  public void setNodeHavingConflict(AstNode node) {
    this.node = Optional.of(node);
  }
}
