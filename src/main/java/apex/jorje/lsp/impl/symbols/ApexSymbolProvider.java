/*
 * Resolves Apex type names during symbol resolution, first through the static TypeInfoCache and
 * then through a lookup in the Apex index made under its read lock. Index hits are wrapped in
 * virtual standard or SObject type infos. SObject results from the index go into a per-instance
 * case-insensitive map, which getSObjectType checks before a fixed table of test SObject types and
 * before the index. VF component and flow interview types come only from fixed test tables keyed
 * by bytecode name. The invalidate methods clear the static cache and the SObject map together, so
 * a later lookup goes back to the index.
 */
package apex.jorje.lsp.impl.symbols;

import apex.jorje.lsp.Configuration;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.symbols.CachingSymbolProvider;
import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.index.node.ApexTypeId;
import apex.jorje.lsp.impl.index.symbol.VirtualSObjectTypeInfo;
import apex.jorje.lsp.impl.index.symbol.VirtualStandardTypeInfo;
import apex.jorje.lsp.impl.utils.TypeInfoCache;
import apex.jorje.semantic.common.TestFlowInterviewTypeInfos;
import apex.jorje.semantic.common.TestSObjectTypeInfos;
import apex.jorje.semantic.common.TestVfTypeInfos;
import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.SObjectTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoTables;
import apex.jorje.semantic.symbol.type.common.DynamicTypeNameFactory;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.MoreMaps;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.eclipse.jdt.internal.core.nd.IReader;

@Singleton
public class ApexSymbolProvider implements CachingSymbolProvider {
  /**
   * Keyed by the bytecode names that TypeInfoTables derives. getFlowInterviewType looks up a name
   * built by DynamicTypeNameFactory, so both must use the same name format.
   */
  private static final Map<String, TypeInfo> FLOW_INTERVIEW_TYPES =
      TypeInfoTables.bytecodeNameMap(TestFlowInterviewTypeInfos.class, TypeInfo.class);
  /**
   * Fixed, case-insensitive table of test SObject types keyed by Apex name. getSObjectType uses it
   * only when availableSObjectTypes has no entry for the name.
   */
  private static final Map<String, SObjectTypeInfo> SOBJECT_TYPES =
      MoreMaps.toImmutableCaseInsensitiveMap(
          ImmutableMap.<String, SObjectTypeInfo>builder()
              .put(TestSObjectTypeInfos.ACCOUNT.getApexName(), TestSObjectTypeInfos.ACCOUNT)
              .put(
                  TestSObjectTypeInfos.AGGREGATE_RESULT.getApexName(),
                  TestSObjectTypeInfos.AGGREGATE_RESULT)
              .put(TestSObjectTypeInfos.USER.getApexName(), TestSObjectTypeInfos.USER)
              .put(
                  TestSObjectTypeInfos.BUSINESS_HOURS.getApexName(),
                  TestSObjectTypeInfos.BUSINESS_HOURS)
              .put(
                  TestSObjectTypeInfos.USER_PREFERENCE.getApexName(),
                  TestSObjectTypeInfos.USER_PREFERENCE)
              .put(
                  TestSObjectTypeInfos.USER_PROFILE_FEED.getApexName(),
                  TestSObjectTypeInfos.USER_PROFILE_FEED)
              .put(TestSObjectTypeInfos.OPPORTUNITY.getApexName(), TestSObjectTypeInfos.OPPORTUNITY)
              .put(TestSObjectTypeInfos.CASE.getApexName(), TestSObjectTypeInfos.CASE)
              .put(TestSObjectTypeInfos.NAME.getApexName(), TestSObjectTypeInfos.NAME)
              .put(TestSObjectTypeInfos.CONTACT.getApexName(), TestSObjectTypeInfos.CONTACT)
              .put(
                  TestSObjectTypeInfos.KNOWLEDGE_ARTICLE_VERSION.getApexName(),
                  TestSObjectTypeInfos.KNOWLEDGE_ARTICLE_VERSION)
              .put(TestSObjectTypeInfos.LEAD.getApexName(), TestSObjectTypeInfos.LEAD)
              .build());
  private static final Map<String, TypeInfo> VF_COMPONENT_TYPES =
      TypeInfoTables.bytecodeNameMap(TestVfTypeInfos.class, TypeInfo.class);
  private final ApexCompilerService compilerService;
  /**
   * Case-insensitive and filled lazily by find and getSObjectType whenever the index yields an
   * SObject. It is emptied by invalidate and invalidateAll.
   */
  private final Map<String, SObjectTypeInfo> availableSObjectTypes;
  private final SetMultimap<Namespace, String> labels;
  private final Map<String, String> pageReferences;
  private final Provider<ApexIndex> apexIndexProvider;

  @Inject
  public ApexSymbolProvider(
      Provider<ApexIndex> apexIndexProvider, ApexCompilerService compilerService) {
    this.apexIndexProvider = apexIndexProvider;
    this.compilerService = compilerService;
    this.availableSObjectTypes = MoreMaps.newCaseInsensitiveMap();
    this.labels = Multimaps.newSetMultimap(new HashMap<>(), HashSet::new);
    this.pageReferences = MoreMaps.newCaseInsensitiveMap();
  }

  @Override
  @Nullable
  public TypeInfo find(SymbolResolver symbols, TypeInfo referencingType, String fullName) {
    // The prefix checks run on the lowercased slash form, so casing cannot bypass them. The dotted
    // form turns "Foo/Bar$Inner" into "foo.bar.inner", which is the key used for the cache and the
    // index.
    String fullNameLower = fullName.toLowerCase();
    String apexName = fullNameLower.replaceAll("/", ".").replaceAll("\\$", ".");

    // Java and internal platform types are not resolved by this provider.
    if (fullNameLower.startsWith("java/")
        || fullNameLower.startsWith("com/salesforce/")
        || fullNameLower.startsWith("com/force/")) {
      return null;
    }

    TypeInfo typeInfo = TypeInfoCache.getTypeInfo(apexName);
    if (typeInfo != null) {
      return typeInfo;
    }

    // The resulting type info needs to be converted to a TypeInfo from a dummy ApexTypeId
    // information using the index.
    ApexIndex apexIndex = apexIndexProvider.get();
    // The read lock is held across both the index lookup and building the type info.
    // Try-with-resources releases it even if building throws.
    try (IReader ignored = apexIndex.getNd().acquireReadLock()) {
      ApexTypeId typeId = getTypeIdDependentOnNamespace(apexName, referencingType, apexIndex);
      // Null when neither the exact name nor the namespace-qualified name is indexed, or when the
      // indexed id carries no type.
      if (typeId == null || typeId.getType() == null) {
        return null;
      } else if (!typeId.getType().isSObject()) {
        return new VirtualStandardTypeInfo.Builder(symbols, apexIndexProvider)
            .setApexTypeId(typeId)
            .buildResolved();
      } else {
        VirtualSObjectTypeInfo info =
            new VirtualSObjectTypeInfo.Builder(symbols, apexIndexProvider)
                .setApexTypeId(typeId)
                .buildResolved();
        // Only SObject results are recorded, under the dotted lowercase name, so a later
        // getSObjectType call for that name skips the index.
        availableSObjectTypes.put(apexName, info);
        return info;
      }
    }
  }

  @Override
  public TypeInfo getVfComponentType(
      SymbolResolver symbols, TypeInfo referencingType, Namespace namespace, String name) {
    // Returns null for any component not present in the fixed test table.
    String fullName = DynamicTypeNameFactory.createVfComponentBytecodeName(namespace, name);
    return VF_COMPONENT_TYPES.get(fullName);
  }

  @Override
  public TypeInfo getFlowInterviewType(
      SymbolResolver symbols, TypeInfo referencingType, Namespace namespace, String name) {
    String fullName = DynamicTypeNameFactory.createFlowInterviewBytecodeName(namespace, name);
    return FLOW_INTERVIEW_TYPES.get(fullName);
  }

  @Override
  public TypeInfo getSObjectType(TypeInfo referencingType, String name) {
    // Entries found earlier through the index take precedence over the fixed test table. For
    // example, once an indexed "Account" is cached, it shadows the test ACCOUNT.
    SObjectTypeInfo info =
        Optional.ofNullable(availableSObjectTypes.get(name)).orElse(SOBJECT_TYPES.get(name));
    if (info == null) {
      ApexIndex apexIndex = apexIndexProvider.get();
      try (IReader ignored = apexIndex.getNd().acquireReadLock()) {
        ApexTypeId typeId = getTypeIdDependentOnNamespace(name, referencingType, apexIndex);
        // Index hits that are not SObjects are ignored here, so the method returns null for them
        // rather than a standard type.
        if (typeId != null && typeId.getType() != null && typeId.getType().isSObject()) {
          info =
              new VirtualSObjectTypeInfo.Builder(
                      compilerService.getSymbolResolver(), apexIndexProvider)
                  .setApexTypeId(typeId)
                  .buildResolved();
          // The map is case-insensitive, so "Foo__c" and "foo__c" share this entry.
          availableSObjectTypes.put(name, info);
        }
      }
    }
    return info;
  }

  @Override
  public TypeInfo getAggregateResultType(TypeInfo referencingType) {
    // Always the fixed test type, whatever the referencing type.
    return TestSObjectTypeInfos.AGGREGATE_RESULT;
  }

  @Override
  public String getPageReference(TypeInfo referencingType, String name) {
    return pageReferences.get(name);
  }

  @Override
  public boolean hasLabelField(TypeInfo referencingType, Namespace namespace, String name) {
    // SetMultimap.get yields an empty set for an unknown namespace, so the result is then false
    // rather than an exception.
    return labels.get(namespace).contains(name);
  }

  @Override
  public String getQuickAction(TypeInfo referencingType, String entity, String name) {
    return null;
  }

  @Override
  public boolean isDynamicTypeNamespace(String namespace) {
    return false;
  }

  @Override
  public boolean isDynamicTypeNamespace(String namespace, String module) {
    return false;
  }

  private ApexTypeId getTypeIdDependentOnNamespace(
      String apexName, TypeInfo referencingType, ApexIndex apexIndex) {
    // The exact name is tried first. On a miss, the name is qualified with the referencing type's
    // namespace: namespace "acme" and name "widget__c" become "acme", the separator, then
    // "widget__c".
    ApexTypeId typeId = apexIndex.findExactTypeId(apexName);
    if (typeId == null && referencingType != null) {
      String possibleFullName =
          String.join(Configuration.SOBJECT_CUSTOM_SEPARATOR, referencingType.getNamespace().toString(), apexName);
      typeId = apexIndex.findExactTypeId(possibleFullName);
    }
    return typeId;
  }

  @Override
  public void invalidate(String lowerCaseApexName) {
    // find queries the cache with a lowercased dotted name, so the argument must use that same
    // form to hit the cached entry.
    TypeInfoCache.invalidate(lowerCaseApexName);
    availableSObjectTypes.remove(lowerCaseApexName);
  }

  @Override
  public void invalidateAll() {
    // Clears both layers so that no SObject entry outlives its cached type.
    TypeInfoCache.invalidateAll();
    availableSObjectTypes.clear();
  }

  /**
   * Exposes the cache's user-defined types for tests.
   */
  @VisibleForTesting
  public Map<String, TypeInfo> getUserDefinedTypes() {
    return TypeInfoCache.getUserDefinedTypes();
  }

  @VisibleForTesting
  Map<String, TypeInfo> getBuiltInTypes() {
    return TypeInfoCache.getBuiltInTypes();
  }
}
