/*
 * Prints a SOQL WITH clause as "WITH " followed by either a bare identifier or an identifier with
 * a parenthesised key=value list. Both match blocks are static and keep no state, so one shared
 * instance serves all callers and the print context is never consulted.
 */
package apex.jorje.services.printers.soql;

import apex.jorje.data.soql.WithIdentifierClause;
import apex.jorje.data.soql.WithKeyValue;
import apex.jorje.services.printers.PrintContext;
import apex.jorje.services.printers.Printer;

import java.util.stream.Collectors;

public class WithIdentifierPrinter implements Printer<WithIdentifierClause> {

  private static final WithKeyValue.MatchBlock<String> KEY_VALUE_MATCHER =
      new WithKeyValue.MatchBlock<String>() {
        @Override
        public String _case(WithKeyValue.StringKeyValue x) {
          // String values are wrapped in single quotes exactly as stored, while number and boolean
          // values below are printed bare.
          return x.identifier.getValue() + "=" + "'" + x.value + "'";
        }

        @Override
        public String _case(WithKeyValue.NumberKeyValue x) {
          return x.identifier.getValue() + "=" + x.value;
        }

        @Override
        public String _case(WithKeyValue.BooleanKeyValue x) {
          return x.identifier.getValue() + "=" + x.value;
        }
      };

  private static final WithIdentifierClause.MatchBlock<String> WITH_IDENTIFIER_MATCHER =
      new WithIdentifierClause.MatchBlock<String>() {
        @Override
        public String _case(WithIdentifierClause.WithIdentifier x) {
          return x.identifier.getValue();
        }

        @Override
        public String _case(WithIdentifierClause.WithIdentifierTuple x) {
          // Joining always adds the " (" prefix and ")" suffix, so a tuple X with a='b' and n=1
          // prints "X (a='b', n=1)", and an empty list still prints "X ()".
          final String keyValues =
              x.keyValues
                  .stream()
                  .map(keyValue -> keyValue.match(KEY_VALUE_MATCHER))
                  .collect(Collectors.joining(", ", " (", ")"));

          return x.identifier.getValue() + keyValues;
        }
      };

  private static final Printer<WithIdentifierClause> INSTANCE = new WithIdentifierPrinter();

  public static Printer<WithIdentifierClause> get() {
    return INSTANCE;
  }

  @Override
  public String print(WithIdentifierClause withIdentifier, PrintContext ctx) {
    return "WITH " + withIdentifier.match(WITH_IDENTIFIER_MATCHER);
  }
}
