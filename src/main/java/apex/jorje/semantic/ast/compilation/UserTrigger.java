/*
 * Builds the semantic node for a trigger declaration and keeps the dotted target name until header
 * resolution turns it into a type. The constructor gives Compilation no enclosing unit, no
 * modifiers, no super class and no interfaces, and wraps the trigger's statement in one block that
 * becomes the sole member. getTargetType returns null until resolveHeader has run. A failed lookup
 * leaves it null and marks the trigger invalid at the target's location.
 */
package apex.jorje.semantic.ast.compilation;

import apex.jorje.data.Identifier;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.semantic.ast.statement.BlockStatement;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.UnitType;
import apex.jorje.services.I18nSupport;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * A trigger on an sObject; its body is its only member.
 */
public class UserTrigger extends Compilation {
    private final List<Identifier> targetName;
    /**
     * Set only by resolveHeader.
     */
    private TypeInfo targetType;

    public UserTrigger(SourceFile source, CompilationUnit.TriggerDeclUnit unit) {
        super(null, source, UnitType.TRIGGER, unit.name, unit.loc, ImmutableList.of(), Optional.empty(),
                ImmutableList.of());
        this.targetName = unit.target;
        addMember(BlockStatement.builder().setDefiningNode(this).setStmnt(unit.stmnt).build());
    }

    /**
     * Also looks up the sObject the trigger is on.
     */
    @Override
    public void resolveHeader(SymbolResolver symbols, Errors errors) {
        super.resolveHeader(symbols, errors);
        // The lookup starts from the trigger's own defining type and takes the name parts as plain
        // strings, so a target written a.b is looked up as the list [a, b].
        targetType = symbols.lookupTypeInfo(getDefiningType(),
                targetName.stream().map(Identifier::getValue).collect(Collectors.toList()));
        if (targetType == null) {
            // The message joins the parts back with dots, so the target [a, b] is reported as a.b.
            errors.markInvalid(this, Locations.from(targetName), I18nSupport.getLabel("invalid.trigger.target",
                    targetName.stream().map(Identifier::getValue).collect(Collectors.joining("."))));
        }
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            traverseMembers(visitor, scope);
        }
        visitor.visitEnd(this, scope);
    }

    /**
     * Null when the target did not resolve.
     */
    public TypeInfo getTargetType() {
        return targetType;
    }

    public List<Identifier> getTargetName() {
        return targetName;
    }
}
