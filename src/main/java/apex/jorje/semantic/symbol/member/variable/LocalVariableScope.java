package apex.jorje.semantic.symbol.member.variable;

import com.google.common.collect.MoreMaps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The locals declared directly in one block (or the parameters of one method), looked up by name
 * ignoring case.
 */
public class LocalVariableScope {
    /**
     * Lookup ignores case, so "count" and "Count" are one name; the list keeps every local in
     * adding order.
     */
    private final Map<String, LocalInfo> byName = MoreMaps.newCaseInsensitiveMap();
    private final List<LocalInfo> all = new ArrayList<>();

    /**
     * A later local of the same name hides the earlier one from lookup; all() keeps both.
     */
    public void add(LocalInfo local) {
        byName.put(local.getName(), local);
        all.add(local);
    }

    /**
     * Null when no local of that name was added.
     */
    public LocalInfo lookup(String name) {
        return byName.get(name);
    }

    public Collection<LocalInfo> all() {
        // A read-only view, so later adds show through it.
        return Collections.unmodifiableList(all);
    }
}
