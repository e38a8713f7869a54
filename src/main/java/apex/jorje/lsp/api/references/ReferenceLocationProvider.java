package apex.jorje.lsp.api.references;

import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.index.node.ApexResourceFile;
import apex.jorje.lsp.impl.references.ReferenceInfo;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.inject.Provider;

import java.util.List;

import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.lsp4j.Location;

/**
 * Writes the references of an indexed file and finds the places that refer to a type or member.
 */
public interface ReferenceLocationProvider {
    /**
     * Results are protocol locations, ready to send to the client.
     */
    List<Location> getReferenceLocations(ApexIndex apexIndex, TypeInfo type);

    /**
     * Finds the uses of one member; getInstanceMethodLocations also covers overriding and
     * overridden methods.
     */
    List<Location> getReferenceLocations(ApexIndex apexIndex, Member member);

    /**
     * Takes the write lock itself.
     */
    void createNdReferences(ApexResourceFile resourceFile, List<ReferenceInfo> referenceInfos, Nd nd);

    /**
     * The references of the method and of the methods it overrides or that override it.
     */
    List<Location> getInstanceMethodLocations(Provider<ApexIndex> apexIndexProvider,
            ApexCompilerService compilerService, MethodInfo method);
}
