/*
 * Builds a TYPEOF clause in one StringBuilder: the field, then each WHEN branch's type name and
 * field list in order, an optional ELSE, and END.
 */
package apex.jorje.services.printers.soql;

import apex.jorje.data.soql.CaseExpr;
import apex.jorje.data.soql.Field;
import apex.jorje.services.printers.ListPrinter;
import apex.jorje.services.printers.PrintContext;
import apex.jorje.services.printers.Printer;

import java.util.List;

/**
 * Prints a polymorphic select, e.g. "TYPEOF What WHEN Account THEN Phone, Name ELSE Name END".
 */
public final class CaseExprPrinter implements Printer<CaseExpr> {

    private static final Printer<CaseExpr> INSTANCE = new CaseExprPrinter();

    /**
     * Joins the fields within a branch with a comma and a space, with nothing around the list.
     */
    private final Printer<List<Field>> fields = ListPrinter.create(FieldPrinter.get(), ", ", "", "");

    private CaseExprPrinter() {
    }

    public static Printer<CaseExpr> get() {
        return INSTANCE;
    }

    @Override
    public String print(CaseExpr x, PrintContext ctx) {
        StringBuilder text = new StringBuilder("TYPEOF ").append(FieldIdentifierPrinter.get().print(x.op, ctx));
        // Branch type names are printed as raw identifier text, not through the field identifier
        // printer. With no WHEN branches, TYPEOF is followed directly by ELSE or END.
        x.whenBranches.forEach(branch -> text.append(" WHEN ").append(branch.op.getValue())
                .append(" THEN ").append(fields.print(branch.identifiers, ctx)));
        x.elseBranch.ifPresent(branch -> text.append(" ELSE ").append(fields.print(branch.identifiers, ctx)));
        // END is appended in every case, whatever branches are present.
        return text.append(" END").toString();
    }
}
