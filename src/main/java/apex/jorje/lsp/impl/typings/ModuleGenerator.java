package apex.jorje.lsp.impl.typings;

import java.util.Optional;

/**
 * Builds the TypeScript module of one compiled unit, when the unit has one.
 */
public interface ModuleGenerator {
    /**
     * Empty when the unit yields no module.
     */
    Optional<TypeDefinitionModule> generateModulesIfApplicable();
}
