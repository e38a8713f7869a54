/*
 * Finds the statement that declares a given local variable. At the end of visiting each statement
 * kind that holds locals, it tests whether that node's locals contain the LocalInfo and, if so,
 * stores the node as the containing block. Nothing stops the walk after a match, so if several
 * nodes list the local, the one whose visit ends last is kept. If no node lists it, the result
 * stays empty.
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

import java.util.Optional;

public class LocalInfoScopeVisitor extends AstVisitor<NoopScope>  {
  /**
   * Nodes are matched with contains, so equality of LocalInfo decides which node counts.
   */
  private final LocalInfo localInfo;
  private Optional<Statement> containingBlock;

  public LocalInfoScopeVisitor(LocalInfo localInfo) {
    this.localInfo = localInfo;
    this.containingBlock = Optional.empty();
  }

  @Override
  protected boolean defaultVisit() {
    return true;
  }

  @Override
  public void visitEnd(BlockStatement blockStatement, NoopScope scope) {
    super.visitEnd(blockStatement, scope);
    if (blockStatement.getLocals().all().contains(localInfo)) {
      containingBlock = Optional.of(blockStatement);
    }
  }

  @Override
  public void visitEnd(ForEachStatement forEachStatement, NoopScope scope) {
    super.visitEnd(forEachStatement, scope);
    if (forEachStatement.getLocals().all().contains(localInfo)) {
      containingBlock = Optional.of(forEachStatement);
    }
  }

  @Override
  public void visitEnd(ForLoopStatement forLoopStatement, NoopScope scope) {
    super.visitEnd(forLoopStatement, scope);
    if (forLoopStatement.getLocals().all().contains(localInfo)) {
      containingBlock = Optional.of(forLoopStatement);
    }
  }

  @Override
  public void visitEnd(IfElseBlockStatement ifElseBlockStatement, NoopScope scope) {
    super.visitEnd(ifElseBlockStatement, scope);
    if (ifElseBlockStatement.getLocals().all().contains(localInfo)) {
      containingBlock = Optional.of(ifElseBlockStatement);
    }
  }

  @Override
  public void visitEnd(CatchBlockStatement catchStatement, NoopScope scope) {
    super.visitEnd(catchStatement, scope);
    if (catchStatement.getLocals().all().contains(localInfo)) {
      containingBlock = Optional.of(catchStatement);
    }
  }

  @Override
  public void visitEnd(Method method, NoopScope scope) {
    super.visitEnd(method, scope);
    if (method.getLocals().all().contains(localInfo)) {
      // For a method, the body is stored rather than the method itself, so the result is always a
      // Statement.
      containingBlock = Optional.of(method.getBody());
    }
  }

  @Override
  public void visitEnd(TypeWhenBlock typeWhenBlock, NoopScope scope) {
    super.visitEnd(typeWhenBlock, scope);
    if (typeWhenBlock.getLocals().all().contains(localInfo)) {
      // A type-when block likewise yields its inner block.
      containingBlock = Optional.of(typeWhenBlock.getBlock());
    }
  }

  /**
   * Empty before the walk, and also after it if no visited node listed the local.
   */
  public Optional<Statement> getContainingBlock() {
    return this.containingBlock;
  }
}
