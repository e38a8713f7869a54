package apex.jorje.lsp;

/**
 * A collection of configuration
 */
public final class Configuration {

    /**
     * Compared by value elsewhere at runtime; being a boxed Integer, use equals rather than ==
     * when checking it.
     */
    public static final Integer VERSION = 246;

    public static final String LAUNCHER_PORT_PARAM = "apex-lsp.port";

    public static final String SFDX_STORAGE_LOCATION = ".sfdx";

    public static final String TOOLS_STORAGE_LOCATION = "tools";

    public static final String STANDARD_APEX_LIBRARY = "StandardApexLibrary";

    public static final String INSTALLED_PACKAGES = "installed-packages";

    public static final String SFDX_PROJECT_FILE = "sfdx-project.json";

    public static final String INSTALLED_PACKAGE_FILE = "installed-package.json";

    public static final String SOBJECTS_DIR = "sobjects";

    public static final String CUSTOM_FAUX_CLASSES_DIR = "customObjects";

    public static final String STANDARD_FAUX_CLASSES_DIR = "standardObjects";

    /**
     * Separates a namespace or suffix from the base name in custom SObject names, so a name
     * containing it is treated as custom rather than standard.
     */
    public static final String SOBJECT_CUSTOM_SEPARATOR = "__";

    public static final String TYPINGS_STORAGE_LOCATION = "typings";

    public static final String TYPINGS_FOR_LWC_STORAGE_LOCATION = "lwc";

    public static final String TYPINGS_FOR_APEX_STORAGE_LOCATION = "apex";

    public static final String TYPINGS_FOR_SOBJECT_STORAGE_LOCATION = "sobjects";
}
