package apex.jorje.lsp.impl.utils;

import apex.jorje.lsp.impl.index.node.ApexResourceFile;

import java.net.URI;

/**
 * Utility POJO class that contains all the information related to a document URI. It will track
 * the operation that needs to be performed against the document.
 */
public class ApexIndexerOperationForUri {
  /**
   * Only operation, sourceGroup and isTrustedSource can change after construction; the URI,
   * namespace and resource file stay fixed for this entry.
   */
  public final URI sourceUri;
  public final String namespace;
  public final ApexResourceFile apexResourceFile;
  public final String apexResourceFilePath;

  /**
   * Any value other than NO_CHANGE makes requiresChange() return true, and a null operation counts
   * as a change too.
   */
  public ApexIndexerOperationEnum operation;
  public SourceGroupEnum sourceGroup;
  public boolean isTrustedSource = false;

  /**
   * Constructor with source information.
   *
   * @param sourceUri The URI fo the source file.
   * @param namespace The namespace.
   * @param apexResourceFile The apex resource file.
   * @param operation The operation that needs to be performed.
   * @param sourceGroup The group of apex source.
   * @param isTrustedSource Is this a trusted source?
   * @param apexResourceFilePath The apex resource file path.
   */
  public ApexIndexerOperationForUri(
      URI sourceUri,
      String namespace,
      ApexResourceFile apexResourceFile,
      ApexIndexerOperationEnum operation,
      SourceGroupEnum sourceGroup,
      boolean isTrustedSource,
      String apexResourceFilePath) {
    this.sourceUri = sourceUri;
    this.namespace = namespace;
    this.apexResourceFile = apexResourceFile;
    this.operation = operation;
    this.sourceGroup = sourceGroup;
    this.isTrustedSource = isTrustedSource;
    this.apexResourceFilePath = apexResourceFilePath;
  }

  /**
   * Does this document URI has an operation that needs to be performed on it?
   *
   * @return true if the document nees to be operated on, else false.
   */
  public boolean requiresChange() {
    // This compares identity against one enum constant, so any new operation constant is treated
    // as a change unless this line is updated.
    return operation != ApexIndexerOperationEnum.NO_CHANGE;
  }

  /**
   * Gets the operation that needs to be performed agains the document URI.
   *
   * @return the ApexIndexerOperationEnum indicating the operation.
   */
  public ApexIndexerOperationEnum getOperation() {
    return this.operation;
  }

  /**
   * Gets the source group of the apex resource file.
   *
   * @return the SourceGroupEnum indicating the source group type.
   */
  public SourceGroupEnum getSourceGroup() {
    return sourceGroup;
  }
}
