/*
 * Carries a proposed method signature and a source offset into a method-name conflict search. It
 * also holds the inner class found to have the conflict, which stays empty until one is set.
 */
package apex.jorje.lsp.impl.visitors;

import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.symbol.member.method.signature.Signature;

import java.util.Optional;

public class MethodNameConflictScope extends Scope {

  private final Signature newSignature;
  private final int offset;
  private Optional<UserClass> innerClassHavingConflict;

  public MethodNameConflictScope(Signature newSignature, int offset) {
    this.newSignature = newSignature;
    this.offset = offset;
    this.innerClassHavingConflict = Optional.empty();
  }

  public Signature getNewSignature() {
    return this.newSignature;
  }

  public int getOffset() {
    return this.offset;
  }

  public Optional<UserClass> getInnerClassHavingConflict() {
    return this.innerClassHavingConflict;
  }

  /**
   * Optional.of throws on null, so only a non-null class can be recorded.
   */
  public void setInnerClassHavingConflict(UserClass userClass) {
    this.innerClassHavingConflict = Optional.of(userClass);
  }
}
