package apex.jorje.lsp.impl.visitors;

import apex.jorje.data.Location;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.symbol.member.variable.Variable;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries the variable a {@link ReferenceLocationsVisitor} looks for and collects the locations
 * where it is used, in visiting order.
 */
public class ReferenceScope extends Scope {
    private final Variable variable;
    private final List<Location> matchingLocations = new ArrayList<>();

    public ReferenceScope(Variable variable) {
        this.variable = variable;
    }

    public Variable getVariable() {
        return variable;
    }

    public List<Location> getMatchingLocations() {
        // This is the live list the visitor appends to, not a copy.
        return matchingLocations;
    }
}
