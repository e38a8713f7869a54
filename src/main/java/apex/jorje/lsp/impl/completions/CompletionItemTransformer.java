package apex.jorje.lsp.impl.completions;

import apex.jorje.lsp.impl.index.node.ApexType;
import apex.jorje.lsp.impl.index.node.ApexTypeId;
import apex.jorje.semantic.symbol.type.UnitType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.CompletionItemKind;

/**
 * Turns indexed types into completion items. Call it under the index read lock.
 */
public final class CompletionItemTransformer {
    private CompletionItemTransformer() {
    }

    /**
     * One item per declared type; triggers and types only referenced (e.g. {@code List<String>})
     * are left out. The label drops the qualifier typed in the prefix:
     * prefix {@code System.Da} and type {@code System.Database} give {@code Database}.
     */
    public static List<CompletionItem> transform(String prefix, List<ApexTypeId> typeIds) {
        // Everything up to and including the last dot. Without a dot, lastIndexOf gives -1, so the
        // qualifier is empty and labels keep the full name.
        final String qualifier = prefix.substring(0, prefix.lastIndexOf('.') + 1);
        final List<CompletionItem> items = new ArrayList<>();
        for (ApexTypeId typeId : typeIds) {
            final ApexType type = typeId.getType();
            // A null type means the id is only referenced, never declared; it has no unit type and
            // is skipped along with triggers.
            final String unitType = type == null ? null : type.getUnitType().getString();
            if (unitType == null || UnitType.TRIGGER.name().equals(unitType)) {
                continue;
            }
            final String apexName = typeId.getApexName().getString();
            // Stripped only when the name starts with the qualifier, ignoring case, so the prefix
            // system.Da still turns System.Database into Database.
            final CompletionItem item = new CompletionItem(StringUtils.startsWithIgnoreCase(apexName, qualifier)
                    ? apexName.substring(qualifier.length()) : apexName);
            // Interfaces and enums get their own kinds; every other unit type shows as Class.
            item.setKind(UnitType.INTERFACE.name().equals(unitType) ? CompletionItemKind.Interface
                    : UnitType.ENUM.name().equals(unitType) ? CompletionItemKind.Enum : CompletionItemKind.Class);
            // The detail always keeps the full Apex name, qualifier included.
            item.setDetail(apexName);
            items.add(item);
        }
        return items;
    }

    /**
     * Keeps the first item of each label, in order.
     */
    public static List<CompletionItem> dedup(List<CompletionItem> items) {
        // LinkedHashMap keeps first-seen order, and putIfAbsent makes the earliest item per label
        // win; labels are compared case-sensitively.
        final Map<String, CompletionItem> byLabel = new LinkedHashMap<>();
        items.forEach(item -> byLabel.putIfAbsent(item.getLabel(), item));
        return new ArrayList<>(byLabel.values());
    }
}
