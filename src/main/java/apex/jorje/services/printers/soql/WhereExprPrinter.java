/*
 * Turns a SOQL WHERE condition tree back into text, with one case per condition variant. Leaf
 * conditions print a left side, the operator and then a value, value list or nested query,
 * separated by single spaces. Compound and NOT conditions recurse into this same printer, so a
 * nested tree prints in one call. The AND/OR list printers are built in the constructor around
 * this instance, and the nested query printer is resolved from its supplier only at print time.
 */
package apex.jorje.services.printers.soql;

import apex.jorje.data.soql.DistanceFunctionExpr;
import apex.jorje.data.soql.Field;
import apex.jorje.data.soql.FieldIdentifier;
import apex.jorje.data.soql.Query;
import apex.jorje.data.soql.QueryExpr;
import apex.jorje.data.soql.QueryOp;
import apex.jorje.data.soql.WhereCalcOp;
import apex.jorje.data.soql.WhereCompoundOp;
import apex.jorje.data.soql.WhereExpr;
import apex.jorje.services.printers.ListPrinter;
import apex.jorje.services.printers.PrintContext;
import apex.jorje.services.printers.Printer;

import com.google.common.base.Supplier;

import java.util.List;

public class WhereExprPrinter implements Printer<WhereExpr> {

  private static final Printer<WhereExpr> INSTANCE =
      new WhereExprPrinter(
          QueryPrinter.get(),
          FieldPrinter.get(),
          FieldIdentifierPrinter.get(),
          QueryExprPrinter.get(),
          QueryOpPrinter.get(),
          DistanceFunctionExprPrinter.get());
  /**
   * The match block keeps no state, so a single static instance serves every calculation
   * expression. It covers only the plus and minus variants.
   */
  private static final WhereCalcOp.MatchBlock<String> WHERE_CALC_OP =
      new WhereCalcOp.MatchBlock<String>() {
        @Override
        public String _case(WhereCalcOp.WhereCalcPlus x) {
          return "+";
        }

        @Override
        public String _case(WhereCalcOp.WhereCalcMinus x) {
          return "-";
        }
      };

  private final Supplier<Printer<Query>> queryPrinter;
  private final Printer<FieldIdentifier> fieldIdentifierPrinter;
  private final Printer<QueryOp> queryOpPrinter;
  private final Printer<List<QueryExpr>> listQueryExpr;
  private final Printer<QueryExpr> queryExprPrinter;
  private final WhereCompoundOp.MatchBlock<Printer<List<WhereExpr>>> whereCompoundPrinter;
  private final Printer<Field> fieldPrinter;
  private final Printer<DistanceFunctionExpr> distanceFunctionExprPrinter;

  private WhereExprPrinter(
      Supplier<Printer<Query>> queryPrinter,
      Printer<Field> fieldPrinter,
      Printer<FieldIdentifier> fieldIdentifierPrinter,
      Printer<QueryExpr> queryExprPrinter,
      Printer<QueryOp> queryOpPrinter,
      Printer<DistanceFunctionExpr> distanceFunctionExprPrinter) {
    this.queryPrinter = queryPrinter;
    this.fieldPrinter = fieldPrinter;
    this.fieldIdentifierPrinter = fieldIdentifierPrinter;
    this.queryExprPrinter = queryExprPrinter;
    this.queryOpPrinter = queryOpPrinter;
    this.distanceFunctionExprPrinter = distanceFunctionExprPrinter;

    // This printer is used for operators that take several values, printing them comma-separated
    // inside parentheses.
    listQueryExpr = ListPrinter.create(queryExprPrinter, ", ", "(", ")");

    // Passing this makes each child of an AND/OR group print through the same dispatch, which is
    // how nested groups recurse. Each group is parenthesised, so the grouping stays explicit in
    // the output.
    final Printer<List<WhereExpr>> listAndExpr = ListPrinter.create(this, " AND ", "(", ")");
    final Printer<List<WhereExpr>> listOrExpr = ListPrinter.create(this, " OR ", "(", ")");

    // The compound operator is mapped to one of the prebuilt list printers, so no printer is
    // created per call.
    this.whereCompoundPrinter =
        new WhereCompoundOp.MatchBlock<Printer<List<WhereExpr>>>() {
          @Override
          public Printer<List<WhereExpr>> _case(WhereCompoundOp.QueryAnd x) {
            return listAndExpr;
          }

          @Override
          public Printer<List<WhereExpr>> _case(WhereCompoundOp.QueryOr x) {
            return listOrExpr;
          }
        };
  }

  public static Printer<WhereExpr> get() {
    return INSTANCE;
  }

  @Override
  public String print(WhereExpr x, PrintContext ctx) {

    return x.match(
        new WhereExpr.MatchBlock<String>() {
          @Override
          public String _case(WhereExpr.WhereCalcExpr x) {

            final String calc = x.calc.match(WHERE_CALC_OP);

            // For example, fields A and B with plus, operator ">" and value 5 would come out as "A
            // + B > 5".
            return fieldIdentifierPrinter.print(x.field1, ctx)
                + " "
                + calc
                + " "
                + fieldIdentifierPrinter.print(x.field2, ctx)
                + " "
                + queryOpPrinter.print(x.op, ctx)
                + " "
                + queryExprPrinter.print(x.expr, ctx);
          }

          @Override
          public String _case(WhereExpr.WhereDistanceExpr x) {

            return  distanceFunctionExprPrinter.print(x.distance, ctx)
                + " "
                + queryOpPrinter.print(x.op, ctx)
                + " "
                + queryExprPrinter.print(x.expr, ctx);
          }

          @Override
          public String _case(WhereExpr.WhereOpExpr x) {

            return fieldPrinter.print(x.field, ctx)
                + " "
                + queryOpPrinter.print(x.op, ctx)
                + " "
                + queryExprPrinter.print(x.expr, ctx);
          }

          @Override
          public String _case(WhereExpr.WhereOpExprs x) {
            return fieldPrinter.print(x.field, ctx)
                + " "
                + queryOpPrinter.print(x.op, ctx)
                + " "
                + listQueryExpr.print(x.expr, ctx);
          }

          @Override
          public String _case(WhereExpr.WhereInnerExpr x) {

            // The nested query is wrapped in parentheses by hand here, whereas for value lists the
            // list printer adds them.
            return fieldPrinter.print(x.field, ctx)
                + " "
                + queryOpPrinter.print(x.op, ctx)
                + " ("
                + queryPrinter.get().print(x.inner, ctx)
                + ")";
          }

          @Override
          public String _case(WhereExpr.WhereCompoundExpr x) {

            // The AND or OR printer is chosen first, and the child list is then printed with it.
            return x.op.match(whereCompoundPrinter).print(x.expr, ctx);
          }

          @Override
          public String _case(WhereExpr.WhereUnaryExpr x) {
            // This recurses through the outer print method, and the surrounding parentheses keep
            // NOT bound to just this operand.
            return "(NOT " + print(x.expr, ctx) + ")";
          }
        });
  }
}
