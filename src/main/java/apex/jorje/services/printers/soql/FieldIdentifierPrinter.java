/*
 * Prints a field path by recursing over its optional entity chain, putting a dot after each entity
 * and then the field name. One stateless shared instance serves every caller through get.
 */
package apex.jorje.services.printers.soql;

import apex.jorje.data.soql.FieldIdentifier;
import apex.jorje.services.printers.PrintContext;
import apex.jorje.services.printers.Printer;

/**
 * Prints a field path with its entities, e.g. "Account.Owner.Name".
 */
public final class FieldIdentifierPrinter implements Printer<FieldIdentifier> {

    private static final Printer<FieldIdentifier> INSTANCE = new FieldIdentifierPrinter();

    private FieldIdentifierPrinter() {
    }

    public static Printer<FieldIdentifier> get() {
        return INSTANCE;
    }

    @Override
    public String print(FieldIdentifier x, PrintContext ctx) {
        // The entity is itself a FieldIdentifier printed by this same method, so the chain unwinds
        // from the root: "Account", then "Account.Owner", then "Account.Owner.Name". An absent
        // entity adds nothing.
        return x.entity.map(entity -> print(entity, ctx) + ".").orElse("") + x.field.getValue();
    }
}
