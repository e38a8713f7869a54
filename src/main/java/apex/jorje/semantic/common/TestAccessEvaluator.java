package apex.jorje.semantic.common;

import apex.jorje.semantic.compiler.sfdc.AccessEvaluator;
import apex.jorje.semantic.compiler.sfdc.PlaceholderOrgPerm;

/**
 * An organisation where every permission is granted and every component and static resource
 * exists; parameterised types are not enabled, as in any organisation.
 */
public class TestAccessEvaluator implements AccessEvaluator {

    @Override
    public boolean hasApexParameterizedTypes() {
        // False even though the other checks grant everything, matching any organisation.
        return false;
    }

    @Override
    public boolean hasPermission(PlaceholderOrgPerm orgPerm) {
        return true;
    }

    @Override
    public boolean doesLightningWebComponentExist(String name) {
        // Any name passes, so no reference fails for lack of a component.
        return true;
    }

    @Override
    public boolean doesStaticResourceExist(String name) {
        return true;
    }
}
