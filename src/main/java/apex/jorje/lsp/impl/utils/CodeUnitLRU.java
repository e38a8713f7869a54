package apex.jorje.lsp.impl.utils;

import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.SourceFile;

import java.util.InvalidPropertiesFormatException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * The most recently used compiled units by source name; the least recently used one is dropped
 * once the capacity is reached.
 */
public class CodeUnitLRU {
    private final Map<String, CodeUnit> codeUnits;
    private CodeUnit mostRecent;

    public CodeUnitLRU(int capacity) {
        // Access order (true) means get, and so hasChanged, moves an entry to most recent.
        // containsKey in hasCodeUnit does not move it.
        this.codeUnits = new LinkedHashMap<String, CodeUnit>(capacity, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CodeUnit> eldest) {
                // This is checked after each put, so the map never holds more than capacity
                // entries; a capacity of 0 keeps nothing.
                return size() > capacity;
            }
        };
    }

    /**
     * @throws InvalidPropertiesFormatException when the key or the unit is missing
     */
    public synchronized void put(String key, CodeUnit codeUnit) throws InvalidPropertiesFormatException {
        if (key == null || codeUnit == null) {
            throw new InvalidPropertiesFormatException("A cached code unit needs a key and a unit: " + key);
        }
        codeUnits.put(key, codeUnit);
        // mostRecent is tracked apart from the LRU order. Eviction by removeEldestEntry does not
        // clear it; only remove and clear do.
        mostRecent = codeUnit;
    }

    public synchronized Optional<CodeUnit> get(String key) {
        return Optional.ofNullable(codeUnits.get(key));
    }

    public synchronized boolean hasCodeUnit(String key) {
        return codeUnits.containsKey(key);
    }

    /**
     * True when no unit is cached under the key, or the cached one was compiled from another text
     * or with other namespace, trust or file flags.
     */
    public synchronized boolean hasChanged(String key, SourceFile sourceFile) {
        final CodeUnit cached = codeUnits.get(key);
        if (cached == null) {
            return true;
        }
        final SourceFile cachedSource = cached.getSourceFile();
        // Objects.equals lets two null bodies or two null namespaces compare as equal.
        return !Objects.equals(cachedSource.getBody(), sourceFile.getBody())
                || !Objects.equals(cachedSource.getNamespace(), sourceFile.getNamespace())
                || cachedSource.isTrusted() != sourceFile.isTrusted()
                || cachedSource.isFileBased() != sourceFile.isFileBased();
    }

    public synchronized void remove(String key) {
        final CodeUnit removed = codeUnits.remove(key);
        // This is an identity check, so mostRecent is cleared only when it is the very unit
        // removed.
        if (removed != null && removed == mostRecent) {
            mostRecent = null;
        }
    }

    public synchronized void clear() {
        codeUnits.clear();
        mostRecent = null;
    }

    public synchronized Optional<CodeUnit> getMostRecent() {
        return Optional.ofNullable(mostRecent);
    }

    /**
     * This does not add the unit to the map; mostRecent may hold a unit that is not cached.
     */
    public synchronized void setMostRecent(CodeUnit codeUnit) {
        mostRecent = codeUnit;
    }
}
