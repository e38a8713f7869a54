package apex.jorje.semantic.exception;

import apex.common.base.Result;
import apex.jorje.data.Location;
import apex.jorje.semantic.ast.AstNode;
import apex.jorje.semantic.common.I18nSupplier;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The semantic errors of one code unit, and the nodes found invalid. A node marked invalid stops
 * the validation of the nodes that depend on it, so one fault is reported once.
 */
public class Errors {
    private final List<SemanticException> errors = new ArrayList<>();
    /**
     * Nodes are compared by identity, not equals(), so two equal nodes at different places are
     * tracked apart.
     */
    private final Set<AstNode> invalid = Sets.newIdentityHashSet();

    /**
     * Marks the node without adding an error, so getErrors() is unchanged.
     */
    public void markInvalid(AstNode node) {
        invalid.add(node);
    }

    public void markInvalid(AstNode node, String error) {
        markInvalid(node, node.getLoc(), error);
    }

    /**
     * Records one error per message. An empty list records nothing and leaves the node unmarked.
     */
    public void markInvalid(AstNode node, List<String> nodeErrors) {
        nodeErrors.forEach(error -> markInvalid(node, error));
    }

    /**
     * Records the error at a part of the node, such as a type written in it.
     */
    public void markInvalid(AstNode node, Location loc, String error) {
        invalid.add(node);
        errors.add(new SemanticException(loc, error));
    }

    public boolean isInvalid(AstNode node) {
        return invalid.contains(node);
    }

    public boolean isInvalid(Collection<? extends AstNode> nodes) {
        return nodes.stream().anyMatch(invalid::contains);
    }

    /**
     * Records the supplier's message when the result holds an error; true in that case.
     */
    public boolean addIfError(AstNode node, Result<?> result, I18nSupplier supplier) {
        if (result.hasError()) {
            markInvalid(node, supplier.get());
        }
        return result.hasError();
    }

    /**
     * Records the result's own message, unlike the overload that takes a supplier.
     */
    public void addIfError(AstNode node, Location loc, Result<?> result) {
        if (result.hasError()) {
            markInvalid(node, loc, result.getError());
        }
    }

    /**
     * Returns a read-only view, which still shows errors added later.
     */
    public List<SemanticException> getErrors() {
        return Collections.unmodifiableList(errors);
    }
}
