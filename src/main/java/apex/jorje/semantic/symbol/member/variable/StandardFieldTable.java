/*
 * Keeps a case-insensitive map for lookup and a list for listing; add writes both or neither, so
 * the two always hold the same fields.
 */
package apex.jorje.semantic.symbol.member.variable;

import apex.common.base.Result;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.MoreMaps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Keeps the fields in the order they were added.
 */
public class StandardFieldTable implements FieldTable {
    private final Map<String, FieldInfo> byName = MoreMaps.newCaseInsensitiveMap();
    private final List<FieldInfo> all = new ArrayList<>();

    @Override
    public Result<FieldInfo> add(FieldInfo field) {
        // The check ignores case: adding "Name" after "name" returns the duplicate.field error and
        // keeps the first.
        if (byName.containsKey(field.getName())) {
            return Result.error(I18nSupport.getLabel("duplicate.field", field.getName()));
        }
        byName.put(field.getName(), field);
        all.add(field);
        return Result.of(field);
    }

    @Override
    public FieldTable resolve() {
        // There is nothing to finish, and add still works after resolve.
        return this;
    }

    @Override
    public FieldInfo get(String name) {
        return byName.get(name);
    }

    @Override
    public Collection<FieldInfo> all() {
        return Collections.unmodifiableList(all);
    }
}
