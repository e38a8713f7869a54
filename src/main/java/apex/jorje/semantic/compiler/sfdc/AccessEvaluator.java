package apex.jorje.semantic.compiler.sfdc;

/**
 * Answers questions about the organisation the code is compiled for.
 */
public interface AccessEvaluator {
    boolean hasApexParameterizedTypes();

    /**
     * True when the organisation holds the given permission, which guards an annotation property
     * or value.
     */
    boolean hasPermission(PlaceholderOrgPerm orgPerm);

    boolean doesLightningWebComponentExist(String name);

    boolean doesStaticResourceExist(String name);
}
