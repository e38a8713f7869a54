/*
 * Decides whether giving a local a new name would clash with another local in a related scope. The
 * caller supplies the block that contains the renamed local. At the end of visiting each statement
 * kind that holds locals, the visitor checks nodes whose span nests with that block, either inside
 * it or around it. It flags a clash when any of their locals equals the new name ignoring case.
 * Once the flag is set, every override returns immediately, and hasConflictingName reports the
 * result after the walk.
 */
package apex.jorje.lsp.impl.visitors;

import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.statement.BlockStatement;
import apex.jorje.semantic.ast.statement.CatchBlockStatement;
import apex.jorje.semantic.ast.statement.ForEachStatement;
import apex.jorje.semantic.ast.statement.ForLoopStatement;
import apex.jorje.semantic.ast.statement.IfElseBlockStatement;
import apex.jorje.semantic.ast.statement.Statement;
import apex.jorje.semantic.ast.statement.TypeWhenBlock;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.NoopScope;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;

import java.util.Collection;

public class LocalNameConflictVisitor extends AstVisitor<NoopScope> {

  private final Statement containingBlock;
  private final String newNameForLocal;
  private boolean conflictingName;

  public LocalNameConflictVisitor(Statement containingBlock, String newNameForLocal) {
    this.containingBlock = containingBlock;
    this.newNameForLocal = newNameForLocal;
    this.conflictingName = false;
  }

  @Override
  protected boolean defaultVisit() {
    return true;
  }

  @Override
  public void visitEnd(BlockStatement statement, NoopScope scope) {
    if (this.conflictingName) {
      return;
    }
    super.visitEnd(statement, scope);
    checkForNameConflict(statement, statement.getLocals().all());
  }

  @Override
  public void visitEnd(ForEachStatement forEachStatement, NoopScope scope) {
    if (this.conflictingName) {
      return;
    }
    super.visitEnd(forEachStatement, scope);
    checkForNameConflict(forEachStatement, forEachStatement.getLocals().all());
  }

  @Override
  public void visitEnd(ForLoopStatement forLoopStatement, NoopScope scope) {
    if (this.conflictingName) {
      return;
    }
    super.visitEnd(forLoopStatement, scope);
    // For a for loop, the body's span decides whether the scope nests with the containing block,
    // not the span of the whole loop.
    checkForNameConflict(forLoopStatement.getBody(), forLoopStatement.getLocals().all());
  }

  @Override
  public void visitEnd(IfElseBlockStatement ifElseBlockStatement, NoopScope scope) {
    if (this.conflictingName) {
      return;
    }
    super.visitEnd(ifElseBlockStatement, scope);
    checkForNameConflict(ifElseBlockStatement, ifElseBlockStatement.getLocals().all());
  }

  @Override
  public void visitEnd(CatchBlockStatement catchStatement, NoopScope scope) {
    if (this.conflictingName) {
      return;
    }
    super.visitEnd(catchStatement, scope);
    checkForNameConflict(catchStatement, catchStatement.getLocals().all());
  }

  @Override
  public void visitEnd(Method method, NoopScope scope) {
    if (this.conflictingName) {
      return;
    }
    super.visitEnd(method, scope);
    // Method and type-when locals are likewise tested against the span of their body block.
    checkForNameConflict(method.getBody(), method.getLocals().all());
  }

  @Override
  public void visitEnd(TypeWhenBlock typeWhenBlock, NoopScope scope) {
    if (this.conflictingName) {
      return;
    }
    super.visitEnd(typeWhenBlock, scope);
    checkForNameConflict(typeWhenBlock.getBlock(), typeWhenBlock.getLocals().all());
  }

  /**
   * True when either span contains the other, bounds inclusive. Example: with the containing block
   * at 50 to 80, a statement at 10 to 200 or at 60 to 70 qualifies. A statement at 90 to 120, or
   * one that only partly overlaps at 40 to 60, does not.
   */
  private boolean isEnclosingScope(Statement statement) {
    return (this.containingBlock.getLoc().getStartIndex() >= statement.getLoc().getStartIndex()
            && this.containingBlock.getLoc().getEndIndex() <= statement.getLoc().getEndIndex())
            || (this.containingBlock.getLoc().getStartIndex() <= statement.getLoc().getStartIndex()
                    && this.containingBlock.getLoc().getEndIndex() >= statement.getLoc().getEndIndex());
  }

  /**
   * A clash needs both nesting and a case-insensitive name match. The flag is only ever set to
   * true and never cleared.
   */
  private void checkForNameConflict(Statement statement, Collection<LocalInfo> locals) {
    if (isEnclosingScope(statement)) {
      if (locals.stream()
          .map(LocalInfo::getName)
          .anyMatch(newNameForLocal::equalsIgnoreCase)) {
        conflictingName = true;
      }
    }
  }

  public boolean hasConflictingName()  {
    return this.conflictingName;
  }
}
