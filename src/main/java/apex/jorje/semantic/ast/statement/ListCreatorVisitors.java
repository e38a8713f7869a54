/*
 * Answers yes-or-no questions about a single expression tree. The questions are whether the tree
 * holds a call to a method named getSObjects on an SObject type, a call to the Database type's
 * query method with or without a leading System namespace in its reference, or a load of an
 * aggregate SObject field. Each question is a stateless visitor that writes its answer into a
 * BooleanScope. The package-level methods run one of these visitors through BooleanScope.evaluate,
 * passing false as the last argument. The shared INSTANCE is the only way in, since the
 * constructor is private.
 */
package apex.jorje.semantic.ast.statement;

import apex.common.base.MoreStrings;
import apex.common.collect.MoreIterables;
import apex.jorje.data.Identifier;
import apex.jorje.semantic.ast.expression.Expression;
import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.expression.ReferenceType;
import apex.jorje.semantic.ast.expression.VariableExpression;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.BooleanScope;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.SObjectFieldInfo;
import apex.jorje.semantic.symbol.member.variable.Variable;
import apex.jorje.semantic.symbol.member.variable.VariableVisitor;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.services.Version;

import java.util.List;

class ListCreatorVisitors {
  static final ListCreatorVisitors INSTANCE = new ListCreatorVisitors();

  private ListCreatorVisitors() {}

  /**
   * Method names are matched without regard to case, so getsobjects or GETSOBJECTS also count, and
   * the defining type must have the SOBJECT basic type.
   */
  private static final AstVisitor<BooleanScope> IS_GET_SOBJECTS = new AstVisitor<BooleanScope>() {
    @Override
    public void visitEnd(MethodCallExpression node, BooleanScope output) {
      MethodInfo method = node.getMethod().get();
      output.setValue(
              method.getDefiningType().getBasicType() == BasicType.SOBJECT &&
                      method.getName().equalsIgnoreCase("getSObjects")
      );
    }
  };

  /**
   * Differs from IS_SYSTEM_DATABASE_QUERY only in the negated last condition, so for a given
   * Database.query call exactly one of the two is true: plain Database.query matches here,
   * System.Database.query matches there.
   */
  private static final AstVisitor<BooleanScope> IS_DATABASE_QUERY = new AstVisitor<BooleanScope>() {
    @Override
    public void visitEnd(MethodCallExpression node, BooleanScope output) {
      MethodInfo method = node.getMethod().get();
      output.setValue(
              TypeInfoEquivalence.isEquivalent(InternalTypeInfos.DATABASE, method.getDefiningType()) &&
                      method.getName().equalsIgnoreCase("query") &&
                      // Calls whose reference does not start with the System namespace
                      !firstIdentifierIsSystem(node.getReferenceContext().getNames())
      );
    }
  };

  private static final AstVisitor<BooleanScope> IS_SYSTEM_DATABASE_QUERY = new AstVisitor<BooleanScope>() {
    @Override
    public void visitEnd(MethodCallExpression node, BooleanScope output) {
      MethodInfo method = node.getMethod().get();
      output.setValue(
              TypeInfoEquivalence.isEquivalent(InternalTypeInfos.DATABASE, method.getDefiningType()) &&
                      method.getName().equalsIgnoreCase("query") &&
                      // Only calls whose reference starts with the System namespace
                      firstIdentifierIsSystem(node.getReferenceContext().getNames())
      );
    }
  };

  /**
   * Falls back to false for every variable kind except an SObject field, which is true only when
   * its category is AGGREGATE.
   */
  private static final VariableVisitor<Boolean, Void> IS_AGGREGATE_FIELD = new VariableVisitor.Default<Boolean, Void>() {
    @Override
    public Boolean _default(Variable info, Void input) {
      return false;
    }

    @Override
    public Boolean visit(SObjectFieldInfo info, Void ignored) {
      return info.getCategory() == SObjectFieldInfo.Category.AGGREGATE;
    }
  };

  private static final AstVisitor<BooleanScope> IS_AGGREGATE_EXPRESSION = new AstVisitor<BooleanScope>() {
    @Override
    public void visitEnd(VariableExpression node, BooleanScope output) {
      // Store references return without touching the output, so only a read of the variable can
      // report an aggregate field.
      if (node.getReferenceType() != ReferenceType.LOAD) {
        return;
      }

      boolean isAggregate = node.getVariable().accept(IS_AGGREGATE_FIELD, VariableVisitor.Context.NONE);
      output.setValue(isAggregate);
    }
  };

  /**
   * Compares the first name in the reference with the global name of the System namespace,
   * ignoring case, so a reference starting with system in lower case also matches.
   */
  private static boolean firstIdentifierIsSystem(List<Identifier> names) {
    return MoreStrings.equalsIgnoreCase(MoreIterables.getFirst(names).getValue(), Namespaces.SYSTEM.getGlobal());
  }

  boolean isGetSObjects(Expression node) {
    return BooleanScope.evaluate(node, IS_GET_SOBJECTS, false);
  }

  boolean isDatabaseQuery(Expression node) {
    return BooleanScope.evaluate(node, IS_DATABASE_QUERY, false);
  }

  boolean isSystemDatabaseQuery(Expression node) {
    return BooleanScope.evaluate(node, IS_SYSTEM_DATABASE_QUERY, false);
  }

  boolean isAggregateField(Expression node) {
    return BooleanScope.evaluate(node, IS_AGGREGATE_EXPRESSION, false);
  }

  /**
   * Returns the version recorded in the code-unit details of the type that defines the expression,
   * so every expression in the same type gets the same version.
   */
  Version getExpressionVersion(Expression expr) {
    return expr.getDefiningType().getCodeUnitDetails().getVersion();
  }
}
