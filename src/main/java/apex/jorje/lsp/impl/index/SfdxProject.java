package apex.jorje.lsp.impl.index;

import apex.jorje.lsp.impl.workspace.ServerSetup;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The workspace's sfdx-project.json, read against the workspace root.
 */
public class SfdxProject extends SfdxProjectPOJO {
    /**
     * Transient, so Gson neither reads nor writes it. It is set by from() once parsing succeeds.
     */
    private transient ServerSetup serverSetup;

    private SfdxProject() {
    }

    /**
     * @throws JsonSyntaxException when the text is not a JSON object
     */
    public static SfdxProject from(String json, ServerSetup serverSetup) {
        final SfdxProject project = new Gson().fromJson(json, SfdxProject.class);
        // Gson yields null for empty or blank text, and that is reported as a syntax error like
        // any other bad JSON.
        if (project == null) {
            throw new JsonSyntaxException("Empty project file");
        }
        project.serverSetup = serverSetup;
        return project;
    }

    public ServerSetup getServerSetup() {
        return serverSetup;
    }

    /**
     * True when the file lies in one of the package directories, compared path element by element
     * after normalising both sides.
     */
    public boolean isUnderPackageDirectory(Path file) {
        if (packageDirectories == null) {
            return false;
        }
        final Path normalizedFile = file.toAbsolutePath().normalize();
        // Path.startsWith matches whole elements, so "force-app2/a.cls" is not under "force-app".
        // Entries without a path are skipped.
        return packageDirectories.stream()
                .filter(directory -> directory.path != null)
                .map(directory -> Paths.get(serverSetup.getRootPath(), directory.path).toAbsolutePath().normalize())
                .anyMatch(normalizedFile::startsWith);
    }
}
