package com.valtevik.fluenta.translation.exceptions;

import com.valtevik.fluenta.translation.util.TextFormatUtil;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * The {@code MemoryInUseException} class from the Translation Part of Oxygen XML Developer
 */
public class MemoryInUseException extends IOException {

  /**
   * Standard Constructor.
   * 
   * @param memoryName The name of the memory in use.
   * @param projectName The name of the project using the memory.
   */
  public MemoryInUseException(@Nonnull final String memoryName, @Nonnull final String projectName) {
    // As an IOException, this is shown through ExceptionHandler's IOException path with its
    // message formatted from the memory and project names.
    super(TextFormatUtil.formatText("Memory_In_Use_Exception_Param", memoryName, projectName));
  }
  
}
