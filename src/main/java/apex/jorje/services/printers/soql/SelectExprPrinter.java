/*
 * Renders one SOQL select-list entry back to text by dispatching on its four variants (CASE
 * expression, column, parenthesised inner query, distance function), appending the optional alias
 * in every case. A single shared instance holds the sub-printers, and the inner-query printer is
 * fetched from its supplier only when an inner query is actually printed. For column entries it
 * first tells the print context whether either field function is an aggregate, and only then
 * produces the field text.
 */
package apex.jorje.services.printers.soql;

import apex.jorje.data.Identifier;
import apex.jorje.data.soql.DistanceFunctionExpr;
import apex.jorje.data.soql.Field;
import apex.jorje.data.soql.Query;
import apex.jorje.data.soql.SelectExpr;
import apex.jorje.services.printers.PrintContext;
import apex.jorje.services.printers.Printer;
import apex.jorje.services.printers.ast.IdentifierPrinter;
import apex.jorje.services.printers.ast.OptionalPrinter;

import com.google.common.base.Supplier;
import com.google.common.collect.Sets;

import java.util.Optional;
import java.util.Set;

public class SelectExprPrinter implements Printer<SelectExpr> {
  private static final Printer<SelectExpr> INSTANCE =
      new SelectExprPrinter(
          QueryPrinter.get(),
          IdentifierPrinter.get(),
          FieldPrinter.get(),
          DistanceFunctionExprPrinter.get());
  /**
   * Names are matched after upper-casing, so lowercase or mixed-case function names in the source
   * also count as aggregates.
   */
  private static final Set<String> AGGREGATE_FUNCTIONS =
      Sets.newHashSet("AVG", "COUNT", "COUNT_DISTINCT", "MIN", "MAX", "SUM");

  private final Printer<Optional<Identifier>> optionalAlias;
  /** Delay the evaluation of the query printer because it is a cyclic printer definition. */
  private final Supplier<Printer<Query>> queryPrinter;

  private final Printer<Field> fieldPrinter;
  private final Printer<DistanceFunctionExpr> distanceFunctionExprPrinter;

  private SelectExprPrinter(
      Supplier<Printer<Query>> queryPrinter,
      Printer<Identifier> identifierPrinter,
      Printer<Field> fieldPrinter,
      Printer<DistanceFunctionExpr> distanceFunctionExprPrinter) {
    this.queryPrinter = queryPrinter;
    this.fieldPrinter = fieldPrinter;
    this.distanceFunctionExprPrinter = distanceFunctionExprPrinter;

    // The alias printer is built once here and reused by all four cases, so every alias is
    // rendered the same way.
    this.optionalAlias = OptionalPrinter.create(identifierPrinter, "", " ", "");
  }

  public static Printer<SelectExpr> get() {
    return INSTANCE;
  }

  @Override
  public String print(SelectExpr x, PrintContext ctx) {

    return x.match(
        new SelectExpr.MatchBlock<String>() {
          @Override
          public String _case(SelectExpr.SelectCaseExpr x) {
            // CASE expressions go through the shared instance from CaseExprPrinter.get() rather
            // than through an injected field.
            return CaseExprPrinter.get().print(x.expr, ctx) + optionalAlias.print(x.alias, ctx);
          }

          @Override
          public String _case(SelectExpr.SelectColumnExpr x) {

            // Each function slot is checked on its own, and an absent function is reported as
            // false rather than skipped.
            ctx.checkAggregate(isAggregate(x.field.function1));
            ctx.checkAggregate(isAggregate(x.field.function2));

            return fieldPrinter.print(x.field, ctx) + optionalAlias.print(x.alias, ctx);
          }

          @Override
          public String _case(SelectExpr.SelectInnerQuery x) {
            return "("
                + queryPrinter.get().print(x.query, ctx)
                + ")"
                + optionalAlias.print(x.alias, ctx);
          }

          @Override
          public String _case(SelectExpr.SelectDistanceExpr x) {
            return distanceFunctionExprPrinter.print(x.expr, ctx) + optionalAlias.print(x.alias, ctx);
          }
        });
  }

  /**
   * For example, a function named "count" becomes "COUNT" and is found in the set, while an empty
   * Optional yields false.
   */
  private boolean isAggregate(Optional<Identifier> function) {
    return function
        .map(value -> AGGREGATE_FUNCTIONS.contains(value.getValue().toUpperCase()))
        .orElse(false);
  }
}
