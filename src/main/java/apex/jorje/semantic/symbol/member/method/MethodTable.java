package apex.jorje.semantic.symbol.member.method;

import apex.common.base.Result;

import java.util.Collection;
import java.util.List;

/**
 * The methods and constructors a type declares.
 */
public interface MethodTable {
    /**
     * An error result, and no change, when a method of the same signature is already there.
     */
    Result<MethodInfo> add(MethodInfo method);

    /**
     * Every method and constructor, in the order the implementation keeps.
     */
    Collection<MethodInfo> all();

    /**
     * The methods of that name ignoring case, constructors excluded.
     */
    List<MethodInfo> get(String name);

    /**
     * The non-static methods, constructors excluded.
     */
    Collection<MethodInfo> getInstance();

    /**
     * Empty when the type declares no constructor.
     */
    Collection<MethodInfo> getConstructors();

    boolean hasConstructors();
}
