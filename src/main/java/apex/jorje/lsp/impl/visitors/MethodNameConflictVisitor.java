package apex.jorje.lsp.impl.visitors;

import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.member.method.signature.Signature;
import apex.jorje.semantic.symbol.member.method.signature.SignatureEquivalence;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * Finds the innermost class whose body spans the offset (both ends inclusive) and that declares a
 * method equivalent to the new signature; an unqualified call there would find that method.
 */
public class MethodNameConflictVisitor extends AstVisitor<MethodNameConflictScope> {

  @Override
  protected boolean defaultVisit() {
    // Every node is descended into, so nested classes are reached.
    return true;
  }

  @Override
  public void visitEnd(UserClass userClass, MethodNameConflictScope scope) {
    // visitEnd runs after a class's children, so inner classes are checked first. Since the first
    // match is kept, the innermost match wins.
    if (scope.getInnerClassHavingConflict().isEmpty()
        && userClass.getDefiningType() != null
        && userClass.getBodyLoc().getStartIndex() <= scope.getOffset()
        && userClass.getBodyLoc().getEndIndex() >= scope.getOffset()
        && declares(userClass.getDefiningType(), scope.getNewSignature())) {
      scope.setInnerClassHavingConflict(userClass);
    }
  }

  /**
   * Only methods declared under the signature's name are compared.
   */
  public static boolean declares(TypeInfo type, Signature signature) {
    return type.methods().get(signature.getName()).stream()
        .anyMatch(method -> SignatureEquivalence.isEquivalent(method.getSignature(), signature));
  }
}
