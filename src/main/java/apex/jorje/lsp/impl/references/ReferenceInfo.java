/*
 * Pairs a referenced type or member with the location of the reference. The public constructors
 * put a type on the left and a member on the right.
 */
package apex.jorje.lsp.impl.references;

import apex.jorje.data.Location;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.type.TypeInfo;

import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * One place in a file that refers to a type or a member.
 */
public class ReferenceInfo {
    private final Either<TypeInfo, Member> typeOrMember;
    private final Location location;

    public ReferenceInfo(TypeInfo type, Location location) {
        this(Either.forLeft(type), location);
    }

    public ReferenceInfo(Member member, Location location) {
        this(Either.forRight(member), location);
    }

    /**
     * Both public constructors end here, so the pair and location are set once and never change.
     */
    private ReferenceInfo(Either<TypeInfo, Member> typeOrMember, Location location) {
        this.typeOrMember = typeOrMember;
        this.location = location;
    }

    public Either<TypeInfo, Member> getTypeOrMember() {
        return typeOrMember;
    }

    public Location getLocation() {
        return location;
    }
}
