/*
 * Collects every source location where a given variable is declared or referenced. One shared
 * instance is used, and all state lives in the ReferenceScope passed to each visit, which supplies
 * the target variable and gathers the matches. A node matches when its variable's declaration
 * location equals the target's.
 */
package apex.jorje.lsp.impl.visitors;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.semantic.ast.expression.ReferenceExpression;
import apex.jorje.semantic.ast.expression.VariableExpression;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.statement.CatchBlockStatement;
import apex.jorje.semantic.ast.statement.TypeWhenBlock;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.symbol.member.variable.Variable;

import java.util.List;

/**
 * A visitor that walks a given compilation unit, and captures any references to a given variable.
 */
public class ReferenceLocationsVisitor extends AstVisitor<ReferenceScope> {
    /**
     * The visitor keeps no fields of its own, so one instance serves every walk.
     */
    private static final ReferenceLocationsVisitor INSTANCE = new ReferenceLocationsVisitor();

    public static ReferenceLocationsVisitor get() {
        return ReferenceLocationsVisitor.INSTANCE;
    }

    @Override
    protected boolean defaultVisit() {
        return true;
    }

    @Override
    public void visitEnd(ReferenceExpression node, ReferenceScope scope) {
        super.visitEnd(node, scope);

        final List<Identifier> names = node.getNames();
        final List<Variable> variables = node.getVariables();
        // Only the trailing names belong to resolved variables. Example: for names a.b.c with two
        // variables, b and c are paired with them and a is skipped.
        final List<Identifier> namesOfVariables = names.subList(names.size() - variables.size(), names.size());

        // Each variable is paired with the name at the same position.
        for (int i = 0; i < variables.size(); i++) {
            if (scope.getVariable().getLoc().equals(variables.get(i).getLoc())) {
                scope.getMatchingLocations().add(namesOfVariables.get(i).getLoc());
            }
        }
    }

    @Override
    public void visitEnd(VariableExpression node, ReferenceScope scope) {
        super.visitEnd(node, scope);
        final Variable variable = node.getVariable();

        // An expression whose variable did not resolve has nothing to compare, so it is skipped.
        if (variable == null) {
            return;
        }

        if (scope.getVariable().getLoc().equals(variable.getLoc())) {
            scope.getMatchingLocations().add(node.getLoc());
        }
    }

    @Override
    public void visitEnd(CatchBlockStatement catchStatement, ReferenceScope scope) {
        super.visitEnd(catchStatement, scope);

        // When the catch variable is the target, its declaration location itself is added.
        final Location excNameLocation = catchStatement.getVariable().getLoc();
        if (scope.getVariable().getLoc().equals(excNameLocation)) {
            scope.getMatchingLocations().add(excNameLocation);
        }
    }

    @Override
    public void visitEnd(Method node, ReferenceScope scope) {
        super.visitEnd(node, scope);

        // Each parameter whose declaration location equals the target's adds that location.
        node.getMethodInfo()
                .getParameters()
                .stream()
                .filter(param -> scope.getVariable().getLoc().equals(param.getLoc()))
                .forEach(param -> scope.getMatchingLocations().add(param.getLoc()));
    }

    @Override
    public void visitEnd(TypeWhenBlock typeWhenBlock, ReferenceScope scope) {
        super.visitEnd(typeWhenBlock, scope);

        // A type-when variable is matched the same way, by its declaration location.
        if (scope.getVariable().getLoc().equals(typeWhenBlock.getVariable().getLoc())) {
            scope.getMatchingLocations().add(typeWhenBlock.getVariable().getLoc());
        }
    }


}
