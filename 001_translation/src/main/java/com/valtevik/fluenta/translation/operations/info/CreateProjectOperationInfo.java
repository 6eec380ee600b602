package com.valtevik.fluenta.translation.operations.info;

import com.valtevik.fluenta.translation.operations.OperationType;

import javax.annotation.Nonnull;

/**
 * Information about an operation of type {@link OperationType#CREATE_PROJECT}.
 */
public class CreateProjectOperationInfo extends OperationInfo {
  /**
   * The location of the DITA map of the created project.
   */
  private final String ditamapLocation;
  
  /**
   * Constructor.
   * 
   * @param ditamapLocation The location of the DITA map of the created project.
   */
  public CreateProjectOperationInfo(@Nonnull String ditamapLocation) {
    // Fixes the operation type so listeners can tell this info apart from other operation infos by
    // calling getOperation().
    super(OperationType.CREATE_PROJECT);
    
    // Stored as given, with no check; the Nonnull annotation only documents that callers must not
    // pass null.
    this.ditamapLocation = ditamapLocation;
  }
  
  /**
   * @return The location of the DITA map of the created project.
   */
  public String getDitamapOfCreatedProject() {
    return ditamapLocation;
  }
}
