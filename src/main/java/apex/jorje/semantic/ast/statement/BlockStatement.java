/*
 * Models a block of statements in the Apex semantic tree, for both braced blocks and single
 * statements used as a block body. Builder collects a deferred statement factory, and the
 * constructor runs it with the new block as parent. After construction, traverse walks the
 * children and validate checks them. validate also picks a version-dependent unreachable-code
 * checker. emit writes code, and emitFirstStatement lets a caller emit the first statement on its
 * own, after which emit resumes from the second.
 */
package apex.jorje.semantic.ast.statement;

import apex.common.collect.MoreIterables;
import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.BooleanScope;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.common.util.VersionUtil;
import apex.jorje.semantic.symbol.member.method.MethodUtil;
import apex.jorje.semantic.symbol.member.variable.LocalVariableScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.services.I18nSupport;
import apex.jorje.services.Version;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public class BlockStatement extends Statement {

  /**
   * Sets the scope flag once traversal finishes any if or if-else statement, so evaluating a
   * defining node with it reports whether that node contains one.
   */
  private static final AstVisitor<BooleanScope> INSIDE_IF_ELSE_BLOCK = new AstVisitor<BooleanScope>() {
    @Override
    public void visitEnd(IfBlockStatement node, BooleanScope scope) {
      scope.setValue(true);
    }

    @Override
    public void visitEnd(IfElseBlockStatement node, BooleanScope scope) {
      scope.setValue(true);
    }
  };

  private final List<Statement> statements;
  private final Location loc;
  private final LocalVariableScope locals;
  private final boolean isBracketed;
  private final boolean isNotUnbracketedIf;

  /**
   * Set to 1 by emitFirstStatement so that emit skips the statement already written.
   */
  private int indexToStartEmitStatements = 0;

  private BlockStatement(Builder builder) {
    super(builder.definingNode);
    this.loc = builder.loc;
    // Statements are built here, not in the builder, so that children are created with this block
    // as their parent. Running this factory can clear builder.isBracketed for a non-block
    // statement, so isBracketed must be read after it.
    this.statements = builder.statements.apply(this);
    this.isBracketed = builder.isBracketed;
    this.locals = new LocalVariableScope();
    // False only for an unbracketed body whose defining node contains an if or if-else statement.
    isNotUnbracketedIf =
        isBracketed
            || builder.definingNode == null
            || !BooleanScope.evaluate(builder.definingNode, INSIDE_IF_ELSE_BLOCK, false);

    // A block counts as returnable when the check finds a returnable child statement.
    if (MoreIterables.ensureAny(statements, Statement::isReturnable)) {
      setReturnable();
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
    scope.push(this);
    try {
      // Children are skipped when visit returns false, but visitEnd still runs. The pop in finally
      // keeps the scope stack balanced if a child throws.
      if (visitor.visit(this, scope)) {
        for (Statement statement : statements) {
          statement.traverse(visitor, scope);
        }
      }
      visitor.visitEnd(this, scope);
    } finally {
      scope.pop(this);
    }
  }

  @Override
  public void validate(SymbolResolver symbols, ValidationScope scope) {
    scope.push(this);
    try {
      for (Statement statement : statements) {
        statement.validate(symbols, scope);
        // increment every statement to track block index
        scope.incrementBlock();
      }

      // The checker runs after every child is validated, so it can use each child's returnable
      // state.
      createUnreachableStatementChecker(this).check(scope, this);

      if (scope.getErrors().isInvalid(statements)) {
        scope.getErrors().markInvalid(this);
      }
    } finally {
      scope.pop(this);
    }
  }

  @Override
  public void emit(Emitter emitter) {
    if (isBracketed) {
      // The flag is true when no statements remain to emit. For example, a one-statement block
      // whose first statement was already emitted has index 1 and size 1.
      emitter.emitStatementExecuted(
          loc, indexToStartEmitStatements == statements.size(), false);
    }
    for (int i = indexToStartEmitStatements; i < statements.size(); i++) {
      statements.get(i).emit(emitter);
    }
  }

  @Override
  public Location getLoc() {
    return loc;
  }

  /**
   * Emits only the first statement of this {@link BlockStatement}; a later {@link #emit(Emitter)}
   * then starts from the second statement.
   */
  void emitFirstStatement(Emitter emitter) {
    assert indexToStartEmitStatements == 0 : "already emitted first statement!";
    // An empty block fails here with an index exception before anything is emitted.
    Preconditions.checkElementIndex(0, statements.size());
    statements.get(0).emit(emitter);

    // skip emitting the first statement in the 'rest of the block'
    indexToStartEmitStatements = 1;
  }

  public List<Statement> getStatements() {
    return statements;
  }

  public LocalVariableScope getLocals() {
    return locals;
  }

  public boolean isNotUnbracketedIf() {
    return isNotUnbracketedIf;
  }

  private static UnreachableStatementChecker createUnreachableStatementChecker(Statement node) {
    Version version = VersionUtil.get(node);
    // For versions up to V146, or when the block is not returnable, no check is done. Other
    // versions up to COMPILER_RELEASE use the last-statement check, and later versions use the
    // per-statement check.
    if (version.isLessThanOrEqual(Version.COMPILER_RELEASE)) {
      // <= 146 doesn't apply any unreachable code logic
      return version.isLessThanOrEqual(Version.V146) || !node.isReturnable()
          ? Noop.INSTANCE
          : OldAndBusted.INSTANCE;
    } else {
      return AsGoodAsJava.INSTANCE;
    }
  }

  private interface UnreachableStatementChecker {
    void check(ValidationScope scope, BlockStatement block);
  }

  private static class Noop implements UnreachableStatementChecker {
    private static final Noop INSTANCE = new Noop();

    @Override
    public void check(ValidationScope scope, BlockStatement block) {}
  }

  /**
   * This unreachable code approach only checks the very last top level statement.
   */
  private static class OldAndBusted implements UnreachableStatementChecker {
    private static final OldAndBusted INSTANCE = new OldAndBusted();

    @Override
    public void check(ValidationScope scope, BlockStatement block) {
      // Only fires for the top-level block of a method that returns a value. In that case, the
      // block's last statement is marked when it is not returnable.
      if (scope.isTopLevelBlock()) {
        if (!scope.isOutsideMethod() && MethodUtil.returnsNonVoid(scope.getMethod())) {
          if (!StatementUtil.isLastStatementReturnable(block)) {
            scope
                .getErrors()
                .markInvalid(Iterables.getLast(block.statements), I18nSupport.getLabel("unreachable.statement"));
          }
        }
      }
    }
  }

  private static class AsGoodAsJava implements UnreachableStatementChecker {
    private static final AsGoodAsJava INSTANCE = new AsGoodAsJava();

    @Override
    public void check(ValidationScope scope, BlockStatement block) {
      List<Statement> statements = block.statements;
      // The loop stops one short of the end, because a returnable last statement has no successor
      // to flag. For [a, return, b, c], i=1 is returnable, so only b is marked and the break stops
      // further errors. An empty block skips the loop.
      for (int i = 0; i < statements.size() - 1; i++) {
        if (statements.get(i).isReturnable()) {
          scope
              .getErrors()
              .markInvalid(statements.get(i + 1), I18nSupport.getLabel("unreachable.statement"));
          break;
        }
      }
    }
  }

  public static class Builder {
    /**
     * Deferred until BlockStatement's constructor passes the new block in as the parent node.
     */
    private Function<AstNode, List<Statement>> statements;
    private Location loc;
    private AstNode definingNode;
    /**
     * Stays true for a braced block. It is cleared for a single statement, either by setStatement
     * or when a non-block Stmnt is converted.
     */
    private boolean isBracketed = true;

    private Builder() {}

    /**
     * Wraps one already-built statement as an unbracketed block that takes that statement's
     * location.
     */
    public Builder setStatement(Statement statement) {
      assert statements == null : "statements already set";
      loc = statement.getLoc();
      statements = node -> ImmutableList.of(statement);
      isBracketed = false;

      return this;
    }

    public Builder setStmnt(Optional<Stmnt> stmnt) {
      assert statements == null : "statements already set";
      // A null or empty Optional becomes one synthetic StatementExecuted built from definingNode,
      // so setDefiningNode must be called first.
      return stmnt != null && stmnt.isPresent()
          ? setStmnt(stmnt.get())
          : setStatement(
              StatementExecuted.createReal(
                  definingNode, definingNode.getLoc(), true, false));
    }

    public Builder setStmnt(Stmnt stmnt) {
      assert statements == null : "statements already set";
      loc = Locations.from(stmnt);
      // A null Stmnt gives an empty block. A BlockStmnt gives its inner statements and stays
      // bracketed. Any other Stmnt gives one statement and marks the block unbracketed.
      statements =
          stmnt == null
              ? (node -> ImmutableList.of())
              : node ->
                  stmnt.match(
                      new Stmnt.MatchBlockWithDefault<List<Statement>>() {
                        @Override
                        protected List<Statement> _default(Stmnt stmnt) {
                          isBracketed = false;

                          return ImmutableList.of(AstNodes.get().create(node, stmnt));
                        }

                        @Override
                        public List<Statement> _case(Stmnt.BlockStmnt blockStmnt) {
                          return AstNodes.get().createStatements(node, blockStmnt.stmnts);
                        }
                      });

      return this;
    }

    public Builder setDefiningNode(AstNode definingNode) {
      this.definingNode = definingNode;
      return this;
    }

    public BlockStatement build() {
      return new BlockStatement(this);
    }
  }
}
