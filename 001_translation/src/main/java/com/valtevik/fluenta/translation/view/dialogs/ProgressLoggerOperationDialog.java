package com.valtevik.fluenta.translation.view.dialogs;

import com.velnelin.converters.ILogger;
import com.valtevik.fluenta.translation.translator.Translator;
import com.valtevik.fluenta.translation.view.internal.MessagePresenterProvider;
import com.valtevik.fluenta.translation.view.internal.components.common.DialogType;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.standalone.ui.OKCancelDialog;

/**
 * Shows the progress of a Fluenta operation: its stage, a busy bar and the log, with a Cancel
 * button. Fluenta reports to it from the thread that runs the operation, so every change of the
 * window is made on the event dispatch thread. Once the operation is completed the dialog closes
 * and cannot be shown again.
 */
public class ProgressLoggerOperationDialog extends OKCancelDialog implements ILogger {

  private final JLabel stageLabel = new JLabel(" ");
  private final JProgressBar progressBar = new JProgressBar();
  private final JTextArea logArea = new JTextArea(8, 50);
  /**
   * Both flags are volatile because the operation thread and the event dispatch thread each read
   * what the other writes.
   */
  private volatile boolean cancelled;
  private volatile boolean completed;

  public ProgressLoggerOperationDialog(String title) {
    super((JFrame) PluginWorkspaceProvider.getPluginWorkspace().getParentFrame(), title, false);
    // Only Cancel is offered.
    getOkButton().setVisible(false);
    progressBar.setIndeterminate(true);
    logArea.setEditable(false);
    JPanel panel = new JPanel(new BorderLayout(0, 5));
    panel.add(stageLabel, BorderLayout.NORTH);
    panel.add(progressBar, BorderLayout.CENTER);
    JScrollPane logPane = new JScrollPane(logArea);
    logPane.setBorder(BorderFactory.createEtchedBorder());
    panel.add(logPane, BorderLayout.SOUTH);
    getContentPane().add(panel);
    setMinimumSize(new Dimension(450, 200));
    pack();
    // Closing the window does nothing; the dialog goes away only through Cancel or completion.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
  }

  @Override
  public void setStage(String stage) {
    // Posted to the event dispatch thread because the operation reports from its own thread.
    SwingUtilities.invokeLater(() -> stageLabel.setText(stage));
  }

  @Override
  public void log(String message) {
    SwingUtilities.invokeLater(() -> logArea.append(message + "\n"));
  }

  @Override
  public void logError(String error) {
    // The error is prefixed with the translated "Fluenta" and shown in the log.
    log(Translator.getTranslator().getTranslation("Fluenta") + ": " + error);
  }

  @Override
  public boolean isCancelled() {
    return cancelled;
  }

  /**
   * Ends the operation: the dialog closes, and Cancel no longer cancels.
   */
  public void markCompleted() {
    // Set before the posted dispose, so a Cancel from now on no longer marks the operation
    // cancelled and a late setVisible(true) is ignored.
    completed = true;
    SwingUtilities.invokeLater(() -> {
      progressBar.setIndeterminate(false);
      dispose();
    });
  }

  @Override
  public void displaySuccess(String message) {
    markCompleted();
  }

  /**
   * Closes the dialog and shows the error, unless the user cancelled the operation.
   */
  @Override
  public void displayError(String error) {
    markCompleted();
    // An operation that fails after Cancel shows no error.
    if (!cancelled) {
      MessagePresenterProvider.getBuilder(getTitle(), DialogType.ERROR).setMessage(error)
          .setOkButtonName(Translator.getTranslator().getTranslation("Close")).setCancelButtonVisible(false)
          .buildAndShow();
    }
  }

  @Override
  public void doCancel() {
    // Cancel after completion still closes the dialog but leaves cancelled false.
    if (!completed) {
      cancelled = true;
    }
    // super.doCancel is posted so it runs on the event dispatch thread whichever thread calls
    // this.
    SwingUtilities.invokeLater(super::doCancel);
  }

  /**
   * A completed operation's dialog is not shown again, even when a request to show it comes late.
   */
  @Override
  public void setVisible(boolean visible) {
    // Hiding is always allowed.
    if (!visible || !completed) {
      super.setVisible(visible);
    }
  }
}
