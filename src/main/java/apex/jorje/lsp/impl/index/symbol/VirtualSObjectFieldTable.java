package apex.jorje.lsp.impl.index.symbol;

import apex.jorje.semantic.symbol.member.variable.StandardFieldTable;

/**
 * The field table of an SObject read from the index: its fields are SObject fields.
 */
public class VirtualSObjectFieldTable extends StandardFieldTable {
}
