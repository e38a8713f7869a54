/*
 * Keeps a type's methods and constructors in one list, in the order they were added. add() scans
 * the whole list for a clash before adding, so adding n methods costs work that grows with n
 * squared. Every query filters the same list and returns a new list. all() instead returns a
 * read-only live view, so it shows methods added after the call.
 */
package apex.jorje.semantic.symbol.member.method;

import apex.common.base.Result;
import apex.jorje.semantic.symbol.member.method.signature.SignatureEquivalence;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.services.I18nSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Keeps the methods in the order they were added.
 */
public class StandardMethodTable implements MethodTable {
    private final List<MethodInfo> all = new ArrayList<>();

    @Override
    public Result<MethodInfo> add(MethodInfo method) {
        for (MethodInfo other : all) {
            // A clash needs the same kind and equivalent signatures. A constructor and a method
            // with equivalent signatures therefore both stay.
            if (other.isConstructor() == method.isConstructor()
                    && SignatureEquivalence.isEquivalent(other.getSignature(), method.getSignature())) {
                // At the first clash the method is rejected and the list stays unchanged.
                return Result.error(I18nSupport.getLabel("duplicate.method", method.getSignature()));
            }
        }
        all.add(method);
        return Result.of(method);
    }

    @Override
    public Collection<MethodInfo> all() {
        return Collections.unmodifiableList(all);
    }

    @Override
    public List<MethodInfo> get(String name) {
        // Names are matched without case, so get("RUN") finds a method named run.
        return all.stream().filter(m -> !m.isConstructor() && m.getName().equalsIgnoreCase(name))
                .collect(Collectors.toList());
    }

    @Override
    public Collection<MethodInfo> getInstance() {
        // Static methods and constructors are left out.
        return all.stream().filter(m -> !m.isConstructor() && !m.getModifiers().has(ModifierTypeInfos.STATIC))
                .collect(Collectors.toList());
    }

    @Override
    public Collection<MethodInfo> getConstructors() {
        return all.stream().filter(MethodInfo::isConstructor).collect(Collectors.toList());
    }

    @Override
    public boolean hasConstructors() {
        return all.stream().anyMatch(MethodInfo::isConstructor);
    }
}
