/*
 * Turns an expression tree back into Apex source text. print scores the node with
 * ExprPrecedenceComparator, dispatches on its variant through the match block, and prints operands
 * through bracket. bracket recurses into print and adds parentheses when an operand scores lower
 * than its parent. Type references, identifiers, argument lists, object creation, queries and
 * searches go to the printers supplied by the factory.
 */
package apex.jorje.services.printers.ast;

import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.LiteralType;
import apex.jorje.data.ast.VersionRef;
import apex.jorje.services.printers.PrintContext;
import apex.jorje.services.printers.Printer;
import apex.jorje.services.printers.PrinterFactory;

import java.util.Objects;
import java.util.Optional;

public class ExprPrinter implements Printer<Expr> {

    private final PrinterFactory factory;

    public ExprPrinter(PrinterFactory factory) {
        this.factory = factory;
    }

    /**
     * Prints the optional receiver followed by ".". bracket is given the receiver's own score as
     * the outer one, so the comparison is equal and, with bracketOnEquals false, no parentheses
     * are added. An absent receiver gives an empty prefix.
     */
    private String printDottedExpr(Optional<Expr> x, PrintContext ctx) {
        return x.map(expr -> bracket(expr, ExprPrecedenceComparator.INSTANCE.score(expr), false, ctx) + ".")
                .orElse("");
    }

    /**
     * Works like printDottedExpr but ends the receiver with the safe-navigation "?.".
     */
    private String printSafeExpr(Optional<Expr> x, PrintContext ctx) {
        return x.map(expr -> bracket(expr, ExprPrecedenceComparator.INSTANCE.score(expr), false, ctx) + "?.")
                .orElse("");
    }

    @Override
    public String print(Expr x, PrintContext ctx) {
        // This score of the whole node is the outer precedence for every operand bracketed below.
        Integer score = ExprPrecedenceComparator.INSTANCE.score(x);

        return x.match(new Expr.MatchBlock<String>() {

            @Override
            public String _case(Expr.AssignmentExpr x) {
                // The left operand is bracketed at an equal score and the right one is not; the
                // ternary condition and the instanceof operand follow the left-side rule.
                return bracket(x.left, score, true, ctx) + " " + x.op + " " + bracket(x.right, score, false, ctx);
            }

            @Override
            public String _case(Expr.TernaryExpr x) {
                return bracket(x.condition, score, true, ctx)
                        + " ? "
                        + bracket(x.trueExpr, score, false, ctx)
                        + " : "
                        + bracket(x.falseExpr, score, false, ctx);
            }

            @Override
            public String _case(Expr.PrefixExpr x) {
                return x.op + bracket(x.expr, score, false, ctx);
            }

            @Override
            public String _case(Expr.BinaryExpr x) {
                return bracket(x.left, score, true, ctx) + " " + x.op + " " + bracket(x.right, score, false, ctx);
            }

            @Override
            public String _case(Expr.CastExpr x) {
                // The cast operand goes through the factory's expression printer with no
                // precedence check, so this case never wraps it in parentheses.
                return "(" + factory.typeRefPrinter().print(x.type, ctx) + ")" + factory.exprPrinter().print(x.expr, ctx);
            }

            @Override
            public String _case(Expr.InstanceOf x) {
                return bracket(x.expr, score, true, ctx) + " instanceof " + factory.typeRefPrinter().print(x.type, ctx);
            }

            @Override
            public String _case(Expr.BooleanExpr x) {
                return bracket(x.left, score, true, ctx) + " " + x.op + " " + bracket(x.right, score, false, ctx);
            }

            @Override
            public String _case(Expr.TriggerVariableExpr x) {
                return "Trigger." + factory.identifierPrinter().print(x.variable, ctx);
            }

            @Override
            public String _case(Expr.PackageVersionExpr x) {
                // A structured version prints as major.minor, for example "Package.Version.1.2",
                // and a request version prints "Package.Version.Request".
                return "Package.Version." + x.version.match(new VersionRef.MatchBlock<String>() {

                    @Override
                    public String _case(VersionRef.StructuredVersion x) {
                        return x.major + "." + x.minor;
                    }

                    @Override
                    public String _case(VersionRef.RequestVersion x) {
                        return "Request";
                    }

                });
            }

            @Override
            public String _case(Expr.PostfixExpr x) {
                return bracket(x.expr, score, false, ctx) + x.op;
            }

            @Override
            public String _case(Expr.ArrayExpr x) {
                // The index already sits inside square brackets, so it is printed without a
                // precedence check.
                return bracket(x.expr, score, false, ctx) + "[" + print(x.index, ctx) + "]";
            }

            @Override
            public String _case(Expr.VariableExpr x) {
                String prefix = x.isSafeNav ? printSafeExpr(x.dottedExpr, ctx) : printDottedExpr(x.dottedExpr, ctx);
                return prefix + factory.dottedIdentifier().print(x.names, ctx);
            }

            @Override
            public String _case(Expr.MethodCallExpr x) {
                String prefix = x.isSafeNav ? printSafeExpr(x.dottedExpr, ctx) : printDottedExpr(x.dottedExpr, ctx);
                return prefix + factory.dottedIdentifier().print(x.names, ctx) + "(" + factory.exprListPrinter().print(x.inputParameters, ctx) + ")";
            }

            @Override
            public String _case(Expr.JavaMethodCallExpr x) {
                return "java : " + factory.dottedIdentifier().print(x.names, ctx) + "(" + factory.exprListPrinter().print(x.inputParameters, ctx) + ")";
            }

            @Override
            public String _case(Expr.JavaVariableExpr x) {
                return "java : " + factory.dottedIdentifier().print(x.names, ctx);
            }

            @Override
            public String _case(Expr.SuperMethodCallExpr x) {
                return "super(" + factory.exprListPrinter().print(x.inputParameters, ctx) + ")";
            }

            @Override
            public String _case(Expr.SuperVariableExpr x) {
                return "super";
            }

            @Override
            public String _case(Expr.ThisMethodCallExpr x) {
                return "this(" + factory.exprListPrinter().print(x.inputParameters, ctx) + ")";
            }

            @Override
            public String _case(Expr.ThisVariableExpr x) {
                return "this";
            }

            @Override
            public String _case(Expr.ClassRefExpr x) {
                return factory.typeRefPrinter().print(x.type, ctx) + ".class";
            }

            @Override
            public String _case(Expr.LiteralExpr x) {
                // A null literal prints as "null". String values are wrapped in single quotes as
                // they stand, doubles get a "D" suffix and longs an "L" suffix, and every other
                // type prints its value unchanged.
                String value = Objects.toString(x.literal);
                if (x.type == LiteralType.STRING) {
                    return "'" + value + "'";
                } else if (x.type == LiteralType.DOUBLE) {
                    return value + "D";
                } else if (x.type == LiteralType.LONG) {
                    return value + "L";
                } else {
                    return value;
                }
            }

            @Override
            public String _case(Expr.NewExpr x) {
                return "new " + factory.newObjectPrinter().print(x.creator, ctx);
            }

            @Override
            public String _case(Expr.NestedExpr x) {
                // Parentheses written in the source are a node of their own and print with inner
                // spaces, separate from any that bracket adds.
                return "( " + print(x.expr, ctx) + " )";
            }

            @Override
            public String _case(Expr.SoqlExpr x) {
                return "[" + factory.queryPrinter().print(x.query, ctx) + "]";
            }

            @Override
            public String _case(Expr.SoslExpr x) {
                return "[" + factory.searchPrinter().print(x.search, ctx) + "]";
            }

        });
    }

    /**
     * Adds parentheses when the operand scores lower than the outer score, or equal to it when
     * bracketOnEquals is set. With an outer score of 5, an operand scoring 3 is always wrapped,
     * one scoring 5 only on the bracketOnEquals side, and one scoring 7 never.
     */
    private String bracket(Expr expr, Integer outerPrecedence, boolean bracketOnEquals, PrintContext ctx) {
        Integer innerPrecedence = ExprPrecedenceComparator.INSTANCE.score(expr);
        int comparison = innerPrecedence.compareTo(outerPrecedence);
        boolean needsBracket = comparison < 0 || (comparison == 0 && bracketOnEquals);
        return needsBracket ? "(" + print(expr, ctx) + ")" : print(expr, ctx);
    }

}
