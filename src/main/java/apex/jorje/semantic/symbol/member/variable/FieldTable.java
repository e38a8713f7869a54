package apex.jorje.semantic.symbol.member.variable;

import apex.common.base.Result;

import java.util.Collection;

/**
 * The fields and properties a type declares, looked up by name ignoring case.
 */
public interface FieldTable {
    /**
     * An error result, and no change, when a field of that name is already there.
     */
    Result<FieldInfo> add(FieldInfo field);

    /**
     * Ends the adding; returns this table.
     */
    FieldTable resolve();

    /**
     * Null when there is no field of that name.
     */
    FieldInfo get(String name);

    /**
     * Every field added; one refused by add as a duplicate is not among them.
     */
    Collection<FieldInfo> all();
}
