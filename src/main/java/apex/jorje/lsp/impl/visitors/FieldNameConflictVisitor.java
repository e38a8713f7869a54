/*
 * Walks an Apex AST to find where a proposed new name would clash with a declared name around a
 * given source offset. The shared FieldNameConflictScope carries the name and offset in and
 * carries the clashing node out. At the end of visiting each inner class and each statement kind
 * that declares locals, the visitor compares the name with that node's fields or locals, ignoring
 * case. It also checks that the offset lies within the node's span. Every override returns at once
 * when a node is already recorded, so the first match stands and later nodes are never checked.
 */
package apex.jorje.lsp.impl.visitors;

import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.statement.BlockStatement;
import apex.jorje.semantic.ast.statement.CatchBlockStatement;
import apex.jorje.semantic.ast.statement.ForEachStatement;
import apex.jorje.semantic.ast.statement.ForLoopStatement;
import apex.jorje.semantic.ast.statement.IfElseBlockStatement;
import apex.jorje.semantic.ast.statement.Statement;
import apex.jorje.semantic.ast.statement.TypeWhenBlock;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;
import apex.jorje.semantic.symbol.type.common.TypeInfoUtil;

import java.util.Collection;

public class FieldNameConflictVisitor extends AstVisitor<FieldNameConflictScope> {

  @Override
  protected boolean defaultVisit() {
    return true;
  }

  /**
   * Only inner classes are tested. The defining type must be non-null and inner, one of its fields
   * must equal the new name ignoring case, and the offset must fall inside the class body, bounds
   * included.
   */
  @Override
  public void visitEnd(UserClass userClass, FieldNameConflictScope scope) {
    if (scope.getNodeHavingConflict().isPresent()) {
      return;
    }
    if (userClass.getDefiningType() != null && TypeInfoUtil.isInnerType(userClass.getDefiningType())) {
      if (userClass.getDefiningType().fields()
          .all()
          .stream()
          .map(Member::getName)
          .anyMatch(scope.getNewName()::equalsIgnoreCase)) {
        // Example: a body spanning indexes 100 to 200 matches offsets 100, 150 and 200, but not
        // 201.
        if (userClass.getBodyLoc().getStartIndex() <= scope.getOffset()
            && userClass.getBodyLoc().getEndIndex() >= scope.getOffset()) {
          scope.setNodeHavingConflict(userClass);
        }
      }
    }
  }

  @Override
  public void visitEnd(BlockStatement blockStatement, FieldNameConflictScope scope) {
    if (scope.getNodeHavingConflict().isPresent()) {
      return;
    }
    super.visitEnd(blockStatement, scope);
    checkForNameConflict(scope, blockStatement, blockStatement.getLocals().all());
  }

  @Override
  public void visitEnd(ForEachStatement forEachStatement, FieldNameConflictScope scope) {
    if (scope.getNodeHavingConflict().isPresent()) {
      return;
    }
    super.visitEnd(forEachStatement, scope);
    checkForNameConflict(scope, forEachStatement, forEachStatement.getLocals().all());
  }

  @Override
  public void visitEnd(ForLoopStatement forLoopStatement, FieldNameConflictScope scope) {
    if (scope.getNodeHavingConflict().isPresent()) {
      return;
    }
    super.visitEnd(forLoopStatement, scope);
    // The loop statement's location is tested, so a use in the loop header is matched too.
    checkForNameConflict(scope, forLoopStatement, forLoopStatement.getLocals().all());
  }

  @Override
  public void visitEnd(IfElseBlockStatement ifElseBlockStatement, FieldNameConflictScope scope) {
    if (scope.getNodeHavingConflict().isPresent()) {
      return;
    }
    super.visitEnd(ifElseBlockStatement, scope);
    checkForNameConflict(scope, ifElseBlockStatement, ifElseBlockStatement.getLocals().all());
  }

  @Override
  public void visitEnd(CatchBlockStatement catchStatement, FieldNameConflictScope scope) {
    if (scope.getNodeHavingConflict().isPresent()) {
      return;
    }
    super.visitEnd(catchStatement, scope);
    checkForNameConflict(scope, catchStatement, catchStatement.getLocals().all());
  }

  @Override
  public void visitEnd(Method method, FieldNameConflictScope scope) {
    if (scope.getNodeHavingConflict().isPresent()) {
      return;
    }
    super.visitEnd(method, scope);
    // For a method, the span tested is its body's location rather than the method node's, while
    // the locals come from the method.
    checkForNameConflict(scope, method.getBody(), method.getLocals().all());
  }

  @Override
  public void visitEnd(TypeWhenBlock typeWhenBlock, FieldNameConflictScope scope) {
    if (scope.getNodeHavingConflict().isPresent()) {
      return;
    }
    super.visitEnd(typeWhenBlock, scope);
    // Likewise, a type-when block's locals are tested against the span of its inner block.
    checkForNameConflict(scope, typeWhenBlock.getBlock(), typeWhenBlock.getLocals().all());
  }

  /**
   * Records the statement when any local's name equals the new name ignoring case and the offset
   * lies between the statement's start and end indexes inclusive. For example, "Total" clashes
   * with a local named "total". A name match outside the span records nothing.
   */
  private void checkForNameConflict(FieldNameConflictScope scope, Statement statement, Collection<LocalInfo> locals) {
    if (locals.stream()
        .map(LocalInfo::getName)
        .anyMatch(scope.getNewName()::equalsIgnoreCase)) {
      if (statement.getLoc().getStartIndex() <= scope.getOffset()
          && statement.getLoc().getEndIndex() >= scope.getOffset()) {
        scope.setNodeHavingConflict(statement);
      }
    }
  }
}
