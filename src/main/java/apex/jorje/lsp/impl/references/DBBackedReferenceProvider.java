/*
 * Stores Apex symbol references in an index database and reads them back as LSP locations, keyed
 * by a string: a type's bytecode name, a method's signature text, or a defining type's bytecode
 * name joined with a member name. createNdReferences writes one ApexReference per distinct
 * key-and-location pair while holding the write lock, and the lookup methods read them back under
 * a read lock. Instance method lookup starts at the method's defining type and walks up through
 * supertypes and interfaces and down through indexed children and implementors. At each type it
 * collects references to an equivalent instance method, and one shared set of visited type names
 * keeps any type from being walked twice.
 */
package apex.jorje.lsp.impl.references;

import apex.jorje.lsp.api.references.ReferenceLocationProvider;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.index.node.ApexReference;
import apex.jorje.lsp.impl.index.node.ApexResourceFile;
import apex.jorje.lsp.impl.index.node.ApexTypeId;
import apex.jorje.lsp.impl.index.symbol.VirtualStandardTypeInfo;
import apex.jorje.lsp.impl.utils.Locations;
import apex.jorje.lsp.impl.utils.TypeInfoCache;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.MethodTable;
import apex.jorje.semantic.symbol.member.method.signature.Signature;
import apex.jorje.semantic.symbol.member.method.signature.SignatureEquivalence;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.collect.Sets;
import com.google.inject.Provider;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.internal.core.nd.IReader;
import org.eclipse.jdt.internal.core.nd.Nd;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

public class DBBackedReferenceProvider implements ReferenceLocationProvider {

	/**
	 * Pairs a reference key with its source location; equals and hashCode cover both fields so
	 * distinct() in createNdReferences drops repeated pairs while keeping the same key at
	 * different locations.
	 */
	private static class DBReferenceInfo {
		final String referenceString;
		final apex.jorje.data.Location location;

		public DBReferenceInfo(Either<TypeInfo, Member> typeOrMember, apex.jorje.data.Location location) {
			// Types and members go through the same key rules as the lookup methods, so a stored
			// key matches the string later searched for.
			this.referenceString = (typeOrMember.getLeft() != null)
				? typeOrMember.getLeft().getBytecodeName()
				: getFullName(typeOrMember.getRight());
			this.location = location;
		}

		public String getReferenceString() {
			return this.referenceString;
		}

		public apex.jorje.data.Location getLocation() {
			return this.location;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((this.referenceString == null) ? 0 : this.referenceString.hashCode());
			result = prime * result + ((this.location == null) ? 0 : this.location.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			DBReferenceInfo other = (DBReferenceInfo) obj;
			if (this.referenceString == null) {
				if (other.referenceString != null)
					return false;
			} else if (!Objects.equals(this.referenceString, other.referenceString))
				return false;
			if (this.location == null) {
				if (other.location != null)
					return false;
			} else if (!Objects.equals(this.location, other.location))
				return false;
			return true;
		}
	}

	// Methods are keyed by their full signature; fields and other members by their defining type's bytecode name
	// joined with the member name.
	private static String getFullName(Member member) {
		switch (member.getMemberType()) {
		// A local is keyed by its bare name with no defining type, so locals with the same name
		// anywhere share one key.
		case LOCAL:
			// TODO: local references?
			return member.getName();
		case METHOD:
			MethodInfo methodInfo = (MethodInfo) member;
			return methodInfo.getSignature().toString();
		case FIELD:
			FieldInfo fieldInfo = (FieldInfo) member;
			return String.join(".", fieldInfo.getDefiningType().getBytecodeName(),
					fieldInfo.getBytecodeName());
		default:
			return String.join(".",
					member.getDefiningType().getBytecodeName(),
					member.getName());
		}
	}

	@Override
	public List<Location> getReferenceLocations(ApexIndex apexIndex, TypeInfo type) {
		return getReferenceLocations(apexIndex, type.getBytecodeName());
	}

	@Override
	public List<Location> getReferenceLocations(ApexIndex apexIndex, Member member) {
		return getReferenceLocations(apexIndex, getFullName(member));
	}

	@Override
	public void createNdReferences(ApexResourceFile resourceFile, List<ReferenceInfo> referenceInfos, Nd nd) {
		// The write lock covers every insert for the file and is released in the finally block
		// even if creating a record throws.
		nd.acquireWriteLock(new NullProgressMonitor());
		try {
			referenceInfos.stream()
				.map(reference -> new DBReferenceInfo(reference.getTypeOrMember(), reference.getLocation()))
				.distinct()
				.forEach(dbReference -> {
					// The created object is discarded, so this line relies on the constructor
					// itself recording the reference in nd.
					new ApexReference(nd, resourceFile, dbReference.getReferenceString(), dbReference.getLocation());
				});
		} finally {
			nd.releaseWriteLock(0, true);
		}
	}

	@Override
	public List<Location> getInstanceMethodLocations(Provider<ApexIndex> apexIndexProvider,
			ApexCompilerService compilerService, MethodInfo method) {
		// Seeding the visited set with these two names keeps the walk from ever entering them, so
		// climbing to a root type cannot fan out downward into every type that extends it.
		return getInstanceMethodReferencesFromType(apexIndexProvider, compilerService, method.getDefiningType(), method.getSignature(), Sets.newHashSet("Object", "System.ApexBaseClass"));
	}

	private List<Location> getReferenceLocations(ApexIndex apexIndex, String referenceSource) {
		// The read lock is closed by try-with-resources when the list is returned or an exception
		// escapes.
		try (IReader lock = apexIndex.getNd().acquireReadLock()) {
			return apexIndex.findReferencesBySymbolName(referenceSource)
				.stream()
				.map((apexReference) -> Locations.from(URI.create(apexReference.getDocUri().getString()), apexReference))
				.collect(Collectors.toList());
		}
	}

	private List<Location> getInstanceMethodReferencesFromType(Provider<ApexIndex> apexIndexProvider, ApexCompilerService compilerService, TypeInfo definingType,
	      Signature testSignature, Set<String> visitedTypes) {

		List<Location> references = new ArrayList<>();

		// The visited set is shared and mutated by every recursive call, so a type reached by an
		// earlier branch (parent, interface or child) is skipped by all later branches. Example:
		// for a method on B extends A, the set starts as {Object, System.ApexBaseClass}, B is
		// added and searched, then A, then A's parent Object returns empty at once.
		if (definingType == null || visitedTypes.contains(definingType.getApexName())) {
			return Collections.emptyList();
		}

		visitedTypes.add(definingType.getApexName());

		// This type's own matching method is searched before any parent, interface or child.
		references.addAll(findReferences(apexIndexProvider.get(), definingType, testSignature));

		TypeInfo parentType = definingType.parents().superType();

		if (parentType != null) {
			references.addAll(getInstanceMethodReferencesFromType(apexIndexProvider, compilerService, parentType, testSignature, visitedTypes));
		}

		Collection<TypeInfo> interfaces = definingType.parents().immediateInterfaces();

		for (TypeInfo interfaceInfo : interfaces) {
			references.addAll(
					getInstanceMethodReferencesFromType(apexIndexProvider, compilerService, interfaceInfo, testSignature, visitedTypes));
		}
		ApexIndex apexIndex = apexIndexProvider.get();

		// The recursion into children below runs while this read lock is still held.
		try (IReader lock = apexIndex.getNd().acquireReadLock()) {
			ApexTypeId currentTypeId = apexIndex.findExactTypeId(definingType.getApexName());
			// A type missing from the index ends the walk here, returning what this type and its
			// ancestors and interfaces produced, without visiting any children.
			if (currentTypeId == null) {
				return references;
			}
			// Subclasses and implementors are merged into one list so both are walked the same
			// way.
			List<ApexTypeId> currentChildrenAndImplementors = currentTypeId.getChildren();
			currentChildrenAndImplementors.addAll(currentTypeId.getImplementors());

			if (!currentChildrenAndImplementors.isEmpty()) {
				for (ApexTypeId currentCI : currentChildrenAndImplementors) {
					// The cache is keyed by the type's Apex name as a string.
					TypeInfo cachedInfo = TypeInfoCache.getTypeInfo(currentCI.getApexName().toString());

					// Types missing from the cache are rebuilt from the index.
					TypeInfo childInfo = (cachedInfo != null) ? cachedInfo
							: new VirtualStandardTypeInfo.Builder(compilerService.getSymbolResolver(), apexIndexProvider)
								.setApexTypeId(currentCI).buildResolved();

					references.addAll(
							getInstanceMethodReferencesFromType(apexIndexProvider, compilerService, childInfo, testSignature, visitedTypes));

				}
			}
		}

		return references;
	}

	private List<Location> findReferences(ApexIndex apexIndex, TypeInfo definingType, Signature testSignature) {
		List<Location> locations = new ArrayList<>();

		// Look up the signature of this type's instance method that matches the tested signature.
		Optional<String> matchMethodName = findMatchMethodName(definingType, testSignature);
		// The matched name is the method's signature text, the same key getFullName gives a
		// method, so it finds references stored by createNdReferences.
		matchMethodName.ifPresent(name -> {
			try (IReader lock = apexIndex.getNd().acquireReadLock()) {
				List<Location> items = apexIndex.findReferencesBySymbolName(matchMethodName.get())
					.stream()
					.map((apexReference) -> Locations.from(URI.create(apexReference.getDocUri().getString()), apexReference))
					.collect(Collectors.toList());

				locations.addAll(items);
			}
		});

		return locations;
	}

	/**
	 * Only instance methods are checked, and the first one equivalent to testSignature wins; a
	 * type with none yields an empty Optional and adds no references.
	 */
	private Optional<String> findMatchMethodName(TypeInfo definingType, Signature testSignature) {
		MethodTable methodTable = definingType.methods();

		Collection<MethodInfo> instanceMethods = methodTable.getInstance();

		for(MethodInfo methodInfo : instanceMethods) {
			if(SignatureEquivalence.isEquivalent(testSignature, methodInfo.getSignature())) {
				return Optional.of(methodInfo.getSignature().toString());
			}
		}
		return Optional.empty();
	}
}
