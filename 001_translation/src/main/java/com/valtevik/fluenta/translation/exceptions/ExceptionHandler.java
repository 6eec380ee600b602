package com.valtevik.fluenta.translation.exceptions;

import com.valtevik.fluenta.translation.translator.Translator;
import com.valtevik.fluenta.translation.util.LoggerUtil;
import com.valtevik.fluenta.translation.view.internal.MessagePresenterProvider;
import com.valtevik.fluenta.translation.view.internal.components.common.DialogType;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/** 
 * The {@code ExceptionHandler} class from the Translation Part of Oxygen XML Developer
 */
public class ExceptionHandler {
  
  /** The logger */
  private static final Logger LOGGER = LoggerUtil.createLogger(ExceptionHandler.class);
  
  /** The {@link Translator} instance */
  private static final Translator I18N = Translator.getTranslator();
  
  /** The {@link IOException} message when the selected {@code DITAMAP} is empty */
  private static final String IO_EMPTY_DITAMAP_ERROR_MESSAGE = "Index 0 out of bounds for length 0";

  /** The {@link IOException} message when the map DTD cannot be found */
  private static final String MAP_DTD_THE_SYSTEM_CANNOT_FIND_THE_FILE_SPECIFIED = "map.dtd (The system cannot find the file specified)";

  /** The set of exception messages which are ignored by the handler */
  private final static Set<String> IGNORED_EXCEPTIONS_MESSAGES = new HashSet<>();

  static {
    // IOExceptions whose message contains "Cancelled" are assumed to come from a cancelled
    // operation and are dropped with no dialog and no log.
    IGNORED_EXCEPTIONS_MESSAGES.add("Cancelled");
  }

  /**
   * Constructor
   * <p/>
   * Private Constructor will prevent the instantiation of this class directly
   */
  private ExceptionHandler() {}
  
  /**
   * Singleton Helper Class - implementing the Singleton Pattern 
   * with Lazy Initialization
   */
  private static class SingletonHelper {
    /** The instance of {@code ExceptionHandler} */
    private static final ExceptionHandler INSTANCE = new ExceptionHandler();
  }

  /**
   * Returns the singleton instance of {@code ExceptionHandler}
   * 
   * @return The instance of {@code ExceptionHandler}
   */
  public static ExceptionHandler getInstance() {
    return SingletonHelper.INSTANCE;
  }

  /**
   * Handle the exception according to its type
   * 
   * @param ex The exception to handle
   */
  public void handle(@Nonnull final Exception ex) {
    // MemoryInUseException extends IOException, not AbstractFluentaException, so it takes the
    // IOException branch.
    if(ex instanceof AbstractFluentaException) {
      handleFluentaException((AbstractFluentaException)ex);
    } else if(ex instanceof IOException) {
      handleIOException((IOException)ex);
    } else {
      handleDefaultException(ex);
    }
  }

  /**
   * Handles the {@link AbstractFluentaException} of the Fluenta plugin.
   * 
   * @param ex The exception to handle
   */
  private void handleFluentaException(final AbstractFluentaException ex) {
    // The message is shown as is, since subclasses supply a translated text.
    MessagePresenterProvider
        .getBuilder(I18N.getTranslation("Fluenta"), DialogType.ERROR)
        .setMessage(ex.getMessage())
        .setOkButtonName(I18N.getTranslation("Close"))
        .setCancelButtonVisible(false)
        .buildAndShow();
    
    // Logged only at debug level, after the user has closed or been shown the dialog.
    LoggerUtil.debugIfEnabled(LOGGER, ex);
  }

  /**
   * Handles the {@link IOException} of the Fluenta plugin.
   * 
   * @param ex The exception to handle
   */
  private void handleIOException(final IOException ex) {
    // Returning here skips both the dialog and the debug log.
    if (IGNORED_EXCEPTIONS_MESSAGES.stream().anyMatch(
        ignoredMessage -> ex.getMessage() != null && ex.getMessage().contains(ignoredMessage))) {
      return;
    }

    String initialMessage = ex.getMessage();
    String messageToSet;

    if (initialMessage != null && !initialMessage.isEmpty()) {
      // The raw message is matched by substring, so these checks depend on the exact JDK wording
      // of the underlying exception.
      if (initialMessage.contains(IO_EMPTY_DITAMAP_ERROR_MESSAGE)) {
        messageToSet = I18N.getTranslation("Custom_Empty_Ditamap_Exception_Message");
      } else if (initialMessage.contains(MAP_DTD_THE_SYSTEM_CANNOT_FIND_THE_FILE_SPECIFIED)) {
        // A missing map.dtd gets its own translated message instead of the raw file error.
        messageToSet = I18N.getTranslation("Cannot_execute_operation_possibly_dita_2_x");
      } else {
        messageToSet = initialMessage;
      }
    } else {
      // This fallback is not passed through the translator, unlike the other messages.
      messageToSet = "Unknown I/O error.";
    }
    
    MessagePresenterProvider
        .getBuilder(I18N.getTranslation("Fluenta"), DialogType.ERROR)
        .setMessage(messageToSet)
        .setOkButtonName(I18N.getTranslation("Close"))
        .setCancelButtonVisible(false)
        .buildAndShow();
    
    LoggerUtil.debugIfEnabled(LOGGER, ex);
  }
  
  /**
   * Default exception handler
   * 
   * @param ex The exception to handle
   */
  private void handleDefaultException(final Exception ex) {
    // The raw message may be null; it is shown directly in the workspace error dialog.
    PluginWorkspaceProvider.getPluginWorkspace().showErrorMessage(ex.getMessage());
    LoggerUtil.debugIfEnabled(LOGGER, ex);
  }
  
}
