package apex.jorje.lsp.api.search;

import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.net.URI;
import java.util.Optional;

import org.eclipse.lsp4j.Location;

/**
 * Finds where a member or type is declared in the source at the given URI.
 */
public interface MemberDefinitionLocator {
    /**
     * Empty when no declaration of the member is found in that source.
     */
    Optional<Location> locate(Member member, URI uri);

    Optional<Location> locate(TypeInfo info, URI uri);
}
