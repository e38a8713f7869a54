package apex.jorje.lsp.api.tests;

import org.eclipse.lsp4j.Location;

/**
 * A test method as the client receives it: its class, its name and where it is declared.
 */
public class TestMethod {
    /**
     * Sent to the client as JSON by lsp4j, so field names are the names the client reads.
     */
    private final String className;
    private final String methodName;
    private final Location location;

    public TestMethod(String className, String methodName, Location location) {
        this.className = className;
        this.methodName = methodName;
        this.location = location;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public Location getLocation() {
        return location;
    }
}
