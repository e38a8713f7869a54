/*
 * Checks and plans the rename of an Apex type for the language server. The constructor works out
 * the new fully qualified name and compiles every document that references the type. For a
 * top-level type it also keeps the compiled unit that declares it. getDocumentChanges turns the
 * index's references to the type and to its constructors into text edits grouped by URI. When a
 * source unit was found, it adds renames for the source file and its metadata file. The check
 * methods report a reason why a rename is refused, or an empty Optional when it is allowed.
 */
package apex.jorje.lsp.impl.rename;

import apex.common.base.MoreStrings;
import apex.common.base.Result;
import apex.common.collect.MoreCollections;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.TypeRefs;
import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.references.ReferenceLocationProvider;
import apex.jorje.lsp.api.rename.RenameHandler;
import apex.jorje.lsp.api.services.ApexCompilerService;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.api.workspace.DependentCompilationTracker;
import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.index.node.ApexTypeId;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.BooleanScope;
import apex.jorje.semantic.compiler.CodeUnit;
import apex.jorje.semantic.compiler.parser.ParserEngine;
import apex.jorje.semantic.exception.UnexpectedCodePathException;
import apex.jorje.semantic.symbol.member.IdentifierValidator;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.UnitType;
import apex.jorje.semantic.symbol.type.common.ExceptionTypeInfoUtil;
import apex.jorje.semantic.symbol.type.common.TypeInfoUtil;
import apex.jorje.semantic.symbol.type.details.CodeUnitDetailsProvider;
import apex.jorje.semantic.symbol.type.naming.TypeNameFactory;
import apex.jorje.semantic.symbol.type.naming.TypeNameUtil;
import apex.jorje.services.I18nSupport;

import com.google.inject.Provider;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.eclipse.jdt.internal.core.nd.IReader;
import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.RenameFile;
import org.eclipse.lsp4j.RenameParams;
import org.eclipse.lsp4j.ResourceOperation;
import org.eclipse.lsp4j.TextDocumentEdit;
import org.eclipse.lsp4j.TextEdit;
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * The constructor does the indexing and compiling up front, so the other methods only read the
 * fields it sets plus fresh index lookups.
 */
public class TypeRenameHandler implements RenameHandler {
  private final TypeInfo type;
  private final RenameParams renameParams;
  private final ReferenceLocationProvider referenceLocationProvider;
  private final Provider<ApexIndex> apexIndexProvider;
  /**
   * Qualified name the type would have after the rename; isTypePresent looks it up in the index to
   * find duplicates.
   */
  private final String newApexName;
  /**
   * Empty for inner types, or when no compiled reference document declares the type; when empty,
   * hasConflictWithInnerClass returns false and no file renames are produced.
   */
  private final Optional<CodeUnit> sourceUnit;
  private final DependentCompilationTracker dependentCompilationTracker;

  TypeRenameHandler(
      TypeInfo type,
      RenameParams renameParams,
      ApexCompilerService compilerService,
      ReferenceLocationProvider referenceLocationProvider,
      Provider<ApexIndex> apexIndexProvider,
      ApexDocumentService documentService,
      DependentCompilationTracker dependentCompilationTracker) {
    this.type = type;
    this.renameParams = renameParams;
    this.referenceLocationProvider = referenceLocationProvider;
    this.apexIndexProvider = apexIndexProvider;
    this.dependentCompilationTracker = dependentCompilationTracker;
    // Keeps the old type's namespace, enclosing type and unit type and swaps in only the new
    // simple name, so an inner type's new name stays qualified by its outer type.
    this.newApexName =
        TypeNameFactory.createApexName(
            type.getNamespace(),
            type.getEnclosingType(),
            type.getUnitType(),
            renameParams.getNewName());

    List<Location> referenceLocations =
        referenceLocationProvider.getReferenceLocations(apexIndexProvider.get(), type);
    // Grouping by URI yields each referencing document once, so each is retrieved and compiled a
    // single time.
    Map<String, List<Location>> uriToLocations =
        referenceLocations.stream().collect(Collectors.groupingBy(Location::getUri));

    // URIs the document service cannot retrieve are dropped, so their units never join the search
    // for the declaring unit.
    List<Document> sourceDocuments =
        uriToLocations
            .keySet()
            .stream()
            .map(u -> documentService.retrieve(URI.create(u)))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(Collectors.toList());
    // Hidden tokens are ignored because only each unit's declared type is read from the result.
    List<CodeUnit> referenceCodeUnits =
        compilerService.compile(sourceDocuments, ParserEngine.HiddenTokenBehavior.IGNORE);

    // Only top-level types have a source file of their own that gets renamed.
    if (!TypeInfoUtil.isTopLevel(type)) {
      sourceUnit = Optional.empty();
    } else {
      // The match ignores case in the Apex name and also requires the same unit type, so a trigger
      // and a class with the same name are not confused; if several units match, the first is
      // used.
      List<CodeUnit> units =
          referenceCodeUnits
              .stream()
              .filter(
                  c ->
                      MoreStrings.equalsIgnoreCase(
                              c.getType().getApexName(), type.getApexName())
                          && c.getType().getUnitType() == type.getUnitType())
              .collect(Collectors.toList());
      sourceUnit = units.isEmpty() ? Optional.empty() : Optional.of(units.get(0));
    }
  }

  /**
   * The index is queried again here instead of reusing the constructor's results, so the edits
   * reflect the index as it is when this is called.
   */
  @Override
  public List<Either<TextDocumentEdit, ResourceOperation>> getDocumentChanges() {
    List<Location> locations =
        referenceLocationProvider.getReferenceLocations(apexIndexProvider.get(), type);
    Map<String, List<Location>> uriToLocations =
        locations.stream().collect(Collectors.groupingBy(Location::getUri));
    Map<String, List<TextEdit>> uriToTextEdits = new HashMap<>();
    for (Map.Entry<String, List<Location>> entry : uriToLocations.entrySet()) {
      // Each reference range is replaced by the bare new name, not the qualified one, so
      // qualifiers written in the source stay as they are.
      List<TextEdit> edits =
          entry
              .getValue()
              .stream()
              .map(l -> new TextEdit(l.getRange(), renameParams.getNewName()))
              .collect(Collectors.toList());
      uriToTextEdits.put(entry.getKey(), edits);
    }
    // Constructor names spell the type name, so references to constructors (for example `new
    // Foo()`) need edits of their own beyond the type references.
    List<MethodInfo> constructors =
        type.methods()
            .all()
            .stream()
            .filter(MethodInfo::isConstructor)
            .collect(Collectors.toList());
    for (MethodInfo constructor : constructors) {
      List<Location> constructorReferences =
          referenceLocationProvider.getReferenceLocations(apexIndexProvider.get(), constructor);

      Map<String, List<Location>> uriToLocationsConst =
          constructorReferences.stream().collect(Collectors.groupingBy(Location::getUri));

      for (Map.Entry<String, List<Location>> entry : uriToLocationsConst.entrySet()) {
        List<TextEdit> edits =
            entry
                .getValue()
                .stream()
                .map(l -> new TextEdit(l.getRange(), renameParams.getNewName()))
                .collect(Collectors.toList());
        // Merging keeps the type edits already collected for a URI; a plain put would discard
        // them.
        if (uriToTextEdits.containsKey(entry.getKey())) {
          uriToTextEdits.get(entry.getKey()).addAll(edits);
        } else {
          uriToTextEdits.put(entry.getKey(), edits);
        }
      }
    }

    // The null version means the edits are not tied to a particular document version. These text
    // edits are listed before the file renames, so they still address the old URIs.
    List<Either<TextDocumentEdit, ResourceOperation>> documentChanges =
        uriToTextEdits
            .keySet()
            .stream()
            .map(
                uri ->
                    Either.<TextDocumentEdit, ResourceOperation>forLeft(
                        new TextDocumentEdit(new VersionedTextDocumentIdentifier(uri, null),
                            uriToTextEdits.get(uri))))
            .collect(Collectors.toList());
    sourceUnit.ifPresent(
        unit -> {
          String oldUri = unit.getSourceFile().getKnownName();
          // The new file URI is derived from the source file's known name and the new simple name.
          String newUri = RenameUtil.renameFileUri(oldUri, renameParams.getNewName());
          documentChanges.add(Either.forRight(new RenameFile(oldUri, newUri)));
          // The metadata file next to the source, named with the source name plus METADATA_SUFFIX,
          // is renamed the same way so the pair stays matched.
          documentChanges.add(
              Either.forRight(
                  new RenameFile(
                      oldUri.concat(RenameUtil.METADATA_SUFFIX),
                      newUri.concat(RenameUtil.METADATA_SUFFIX))));
          // Only URIs holding type references are passed here; URIs that appear only through
          // constructor references are not.
          RenameUtil.addDependentCompilation(dependentCompilationTracker, oldUri,
              uriToLocations.keySet());
        });
    return documentChanges;
  }

  /**
   * Checks run in a fixed order and the first one that matches is returned. A duplicate type name
   * is checked for every type, the inner-class clash only for top-level types, and the clashes
   * with the outer type, supertype and interface names only for inner types.
   */
  @Override
  public Optional<String> getConflictError() {
    if (isTypePresent()) {
      return Optional.of(I18nSupport.getLabel("duplicate.type.name", renameParams.getNewName()));
    }
    if (!TypeInfoUtil.isInnerType(type) && hasConflictWithInnerClass()) {
      return Optional.of(I18nSupport.getLabel("new.name.conflict.inner"));
    }
    if (TypeInfoUtil.isInnerType(type)) {
      if (MoreStrings.equalsIgnoreCase(
          type.getEnclosingType().getCodeUnitDetails().getName(), renameParams.getNewName())) {
        return Optional.of(I18nSupport.getLabel("new.inner.type.name.conflict.outer"));
      }
      if (hasConflictWithSuperType(renameParams.getNewName())) {
        return Optional.of(I18nSupport.getLabel("new.inner.type.name.conflict.super.type"));
      }
      if (hasConflictWithInterface(renameParams.getNewName())) {
        return Optional.of(I18nSupport.getLabel("new.inner.type.name.conflict.interface"));
      }
    }
    return Optional.empty();
  }

  /**
   * An empty Optional means the rename may go ahead; types whose details are not user sourced are
   * refused.
   */
  @Override
  public Optional<String> canBeRenamed() {
    return CodeUnitDetailsProvider.isUserSourced(type.getCodeUnitDetails())
        ? Optional.empty()
        : Optional.of(I18nSupport.getLabel("cannot.rename"));
  }

  @Override
  public Optional<String> isIdentifierNameInvalid() {
    // The kind comes from getTypeKind, which throws for unit types other than class, trigger, enum
    // and interface.
    Result<Void> validationResult =
        IdentifierValidator.get()
            .validate(type, renameParams.getNewName(), getTypeKind(),
                TypeInfoUtil.isTopLevel(type), false);
    if (validationResult.hasError()) {
      return Optional.of(validationResult.getError());
    }
    // An exception type must keep a name that TypeNameUtil treats as an exception name, and any
    // other type must not take one; e.g. renaming a plain class to "FooException" fails the second
    // check.
    if (ExceptionTypeInfoUtil.isException(type)
        && !TypeNameUtil.isException(renameParams.getNewName())) {
      return Optional.of(I18nSupport.getLabel("new.name.invalid.exception"));
    }
    if (!ExceptionTypeInfoUtil.isException(type)
        && TypeNameUtil.isException(renameParams.getNewName().toLowerCase())) {
      return Optional.of(I18nSupport.getLabel("new.name.cannot.end.exception"));
    }
    return Optional.empty();
  }

  /**
   * Walks the declaring unit's AST and reports whether any inner class there already has the new
   * name, ignoring case. The AtomicBoolean only carries the result out of the lambda, since a
   * local variable used in a lambda cannot be assigned.
   */
  private boolean hasConflictWithInnerClass() {
    AtomicBoolean returnValue = new AtomicBoolean(false);
    sourceUnit.ifPresent(
        codeUnit ->
            returnValue.set(
                BooleanScope.evaluate(
                    codeUnit.getNode(),
                    new AstVisitor<BooleanScope>() {
                      // Returning true lets the visitor go into every node, so inner classes at
                      // any depth reach visitEnd.
                      @Override
                      protected boolean defaultVisit() {
                        return true;
                      }

                      @Override
                      public void visitEnd(UserClass userClass, BooleanScope scope) {
                        // Matches on the old type's unit type too, so the check never reports a
                        // clash when the renamed type is a trigger.
                        if (userClass.getDefiningType() != null
                            && TypeInfoUtil.isInnerType(userClass.getDefiningType())
                            && type.getUnitType() != UnitType.TRIGGER
                            && MoreStrings.equalsIgnoreCase(
                                userClass.getDefiningType().getCodeUnitDetails().getName(),
                                renameParams.getNewName())) {
                          scope.setValue(true);
                        }
                      }
                    },
                    false)));
    return returnValue.get();
  }

  /**
   * Needs both a resolved supertype and a supertype reference written in the source, because the
   * comparison is made against the written name.
   */
  private boolean hasConflictWithSuperType(String newName) {
    if (type.getEnclosingType().parents().superType() != null
        && type.getEnclosingType().getCodeUnitDetails().getSuperTypeRef().isPresent()) {
      return checkForConflictTypeRef(
          newName, type.getEnclosingType().getCodeUnitDetails().getSuperTypeRef().get());
    }
    return false;
  }

  private boolean hasConflictWithInterface(String newName) {
    // The written interface references are scanned only when the enclosing type has resolved
    // immediate interfaces.
    if (!MoreCollections.isNullOrEmpty(type.getEnclosingType().parents().immediateInterfaces())) {
      for (TypeRef interfaceTypeRef :
          type.getEnclosingType().getCodeUnitDetails().getInterfaceTypeRefs()) {
        if (checkForConflictTypeRef(newName, interfaceTypeRef)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Only a one-part class reference can clash: `extends Base` with new name "base" gives true,
   * while `Outer.Base` has two parts and gives false. Java and array references never clash.
   */
  private boolean checkForConflictTypeRef(String newName, TypeRef typeRef) {
    return typeRef
        .accept(
            new TypeRef.Visitor<Boolean>() {
              @Override
              public Boolean visit(TypeRefs.JavaTypeRef typeRef) {
                return false;
              }

              @Override
              public Boolean visit(TypeRefs.ClassTypeRef typeRef) {
                return typeRef.getNames().size() == 1
                    && MoreStrings.equalsIgnoreCase(typeRef.getNames().get(0).getValue(), newName);
              }

              @Override
              public Boolean visit(TypeRefs.ArrayTypeRef typeRef) {
                return false;
              }
            });
  }

  private boolean isTypePresent() {
    ApexIndex apexIndex = apexIndexProvider.get();
    // The index lookup runs under a read lock on the index database, which try-with-resources
    // releases even if the lookup throws.
    try (IReader ignored = apexIndex.getNd().acquireReadLock()) {
      ApexTypeId apexId = apexIndex.findExactTypeId(newApexName);
      // An existing type of any unit type with the new name is a duplicate, unless it is the type
      // itself (a rename that changes only the case).
      return apexId != null
          && apexId.getType() != null
          && !MoreStrings.equalsIgnoreCase(apexId.getApexName().getString(), type.getApexName());
    }
  }

  /**
   * Maps the unit type to the kind IdentifierValidator expects; isIdentifierNameInvalid calls
   * this, so any other unit type throws there.
   */
  private IdentifierValidator.Type getTypeKind() {
    switch (type.getUnitType()) {
      case CLASS:
        return IdentifierValidator.Type.CLASS;
      case TRIGGER:
        return IdentifierValidator.Type.TRIGGER;
      case ENUM:
        return IdentifierValidator.Type.ENUM;
      case INTERFACE:
        return IdentifierValidator.Type.INTERFACE;
      default:
        throw new UnexpectedCodePathException(
            type.getUnitType().name() + " kind cannot be handled by TypeRenameHandler ");
    }
  }
}
