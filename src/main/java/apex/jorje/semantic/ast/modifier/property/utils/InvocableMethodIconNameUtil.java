package apex.jorje.semantic.ast.modifier.property.utils;

import java.util.regex.Pattern;

/**
 * The iconName of an invocable method: an SLDS icon, slds:category:name, or an SVG in a static
 * resource, resource:resourceName:svgId.
 */
public final class InvocableMethodIconNameUtil {
    private static final String RESOURCE_PREFIX = "resource:";
    /**
     * matches() needs the whole string. The SLDS parts take only lowercase letters and
     * underscores, and the svgId may hold hyphens. For example, slds:standard:account passes and
     * slds:Standard:account fails.
     */
    private static final Pattern FORMAT = Pattern.compile("slds:[a-z_]+:[a-z_]+|" + RESOURCE_PREFIX + "\\w+:[\\w-]+");

    private InvocableMethodIconNameUtil() {
    }

    public static boolean isValidIconNameFormat(String iconName) {
        return FORMAT.matcher(iconName).matches();
    }

    public static boolean isIconStaticResource(String iconName) {
        // Checks the prefix only, not the format.
        return iconName.startsWith(RESOURCE_PREFIX);
    }
}
