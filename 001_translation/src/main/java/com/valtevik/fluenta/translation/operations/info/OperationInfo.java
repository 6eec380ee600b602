package com.valtevik.fluenta.translation.operations.info;

import com.valtevik.fluenta.translation.operations.OperationType;

import javax.annotation.Nonnull;

/**
 * Base wrapper for information about an operation that the translation plugin can perform.
 */
public class OperationInfo {
  /**
   * The operation related to this information wrapper.
   */
  protected OperationType operation;
  
  /**
   * Constructor.
   * 
   * @param op The operation to use.
   */
  public OperationInfo(@Nonnull OperationType op) { operation = op; }
  
  /**
   * @return The operation related to this information wrapper.
   */
  public OperationType getOperation() { return operation; }
  
  @Override
  public String toString() {
    // Prints only the operation type, so subclasses that add fields such as the DITA map location
    // do not show them unless they override this.
    return "OperationInfo [Operation: " + this.operation + "].";
  }
}
