package apex.jorje.semantic.ast.visitor;

import apex.jorje.semantic.ast.statement.BlockStatement;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;
import apex.jorje.semantic.symbol.member.variable.LocalVariableScope;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The state of validation: the code unit's errors, the method being validated and the stack of
 * local scopes, which it shares with the symbol resolver so that lookups see the locals.
 */
public class ValidationScope extends Scope {
    private final SymbolResolver symbols;
    private final Errors errors;
    private final Deque<LocalVariableScope> locals = new ArrayDeque<>();
    private MethodInfo method;
    private boolean testContext;
    private int blockDepth;

    public ValidationScope(SymbolResolver symbols, Errors errors) {
        this.symbols = symbols;
        this.errors = errors;
    }

    public Errors getErrors() {
        return errors;
    }

    @Override
    public void push(BlockStatement block) {
        // The first block pushed gives depth 1, which is what isTopLevelBlock tests for.
        blockDepth++;
        pushLocals(block.getLocals());
    }

    @Override
    public void pop(BlockStatement block) {
        // Undoes push in reverse order: locals leave first, then the depth drops.
        popLocals();
        blockDepth--;
    }

    public void pushLocals(LocalVariableScope scope) {
        // Both this deque and the resolver get the scope, so addLocal and symbol lookups see the
        // same scopes; every push needs a matching pop.
        locals.push(scope);
        symbols.pushLocals(scope);
    }

    public void popLocals() {
        // Popped in the reverse order of pushLocals.
        symbols.popLocals();
        locals.pop();
    }

    /**
     * Adds a local to the innermost scope; false when a scope in reach already declares the name.
     */
    public boolean addLocal(LocalInfo local) {
        // Searches every open scope, innermost first, so a name declared in an enclosing block
        // also counts as taken.
        for (LocalVariableScope scope : locals) {
            if (scope.lookup(local.getName()) != null) {
                return false;
            }
        }
        // At least one scope must have been pushed; on an empty deque peek gives null and the call
        // throws.
        locals.peek().add(local);
        return true;
    }

    /**
     * Called after each statement of a block. Locals enter their scope as their declarations are
     * validated, so a use before the declaration already fails to resolve.
     */
    public void incrementBlock() {
    }

    public boolean isTopLevelBlock() {
        return blockDepth == 1;
    }

    /**
     * Sets the method (or property accessor) whose body is validated next; null when leaving it.
     */
    public void setMethod(MethodInfo method, boolean testContext) {
        this.method = method;
        this.testContext = testContext;
    }

    public MethodInfo getMethod() {
        return method;
    }

    /**
     * True until setMethod supplies a method, and again once it is reset to null.
     */
    public boolean isOutsideMethod() {
        return method == null;
    }

    public boolean isTestMethod() {
        return testContext;
    }
}
