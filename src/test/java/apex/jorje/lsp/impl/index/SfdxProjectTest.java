/*
 * Checks that a project descriptor given as JSON is read against the workspace root set on a
 * ServerSetup. The project exposes its namespace and answers whether a path falls inside any
 * listed package directory. Every test builds its project through one helper, so all paths resolve
 * against the same fixed root, and malformed input must surface as a Gson syntax error.
 */
package apex.jorje.lsp.impl.index;

import apex.jorje.lsp.impl.workspace.ServerSetup;

import com.google.gson.JsonSyntaxException;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SfdxProjectTest {
    /**
     * Made absolute so that paths built by resolving against it have the same form as the root the
     * project is read with.
     */
    private static final Path ROOT = Paths.get("/work/project").toAbsolutePath();

    private static SfdxProject project(String json) {
        ServerSetup setup = new ServerSetup();
        setup.setRootPath(ROOT.toString());
        return SfdxProject.from(json, setup);
    }

    @Test
    void readsTheProjectFileAgainstTheWorkspaceRoot() {
        // The second entry climbs into shared through libs/.., and the third has no path at all.
        // The project must still be built, with shared counting as a package directory.
        SfdxProject project = project("{\"namespace\": \"ns\", \"packageDirectories\": ["
                + "{\"path\": \"force-app\", \"default\": true}, {\"path\": \"./libs/../shared\"}, {}]}");
        assertEquals("ns", project.namespace);

        assertTrue(project.isUnderPackageDirectory(ROOT.resolve("force-app/main/classes/Foo.cls")));
        assertTrue(project.isUnderPackageDirectory(ROOT.resolve("shared/Bar.cls")));
        // The x/.. segment cancels out, so this path sits in force-app/classes and must count as
        // inside.
        assertTrue(project.isUnderPackageDirectory(ROOT.resolve("force-app/x/../classes/Foo.cls")));
    }

    @Test
    void pathsOutsideEveryPackageDirectoryAreNotUnderIt() {
        SfdxProject project = project("{\"packageDirectories\": [{\"path\": \"force-app\"}]}");
        // Shares the force-app prefix as text but is a sibling directory, so matching has to go by
        // path segment.
        assertFalse(project.isUnderPackageDirectory(ROOT.resolve("force-app-old/Foo.cls")));
        // Here the .. leads out of force-app into other.
        assertFalse(project.isUnderPackageDirectory(ROOT.resolve("force-app/../other/Foo.cls")));
        assertFalse(project.isUnderPackageDirectory(ROOT.resolve(".sfdx/tools/sobjects/Account.cls")));
        // With no packageDirectories key, no path is under a package directory.
        assertFalse(project("{}").isUnderPackageDirectory(ROOT.resolve("force-app/Foo.cls")));
    }

    @Test
    void emptyOrMalformedProjectFilesAreSyntaxErrors() {
        // Even empty input must be a syntax error rather than an empty project.
        assertThrows(JsonSyntaxException.class, () -> project(""));
        assertThrows(JsonSyntaxException.class, () -> project("{\"packageDirectories\": ["));
    }
}
