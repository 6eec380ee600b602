package com.valtevik.fluenta.translation.view.internal.components.common;

import java.util.List;

import javax.annotation.Nonnull;
import javax.swing.AbstractAction;
import javax.swing.JComponent;

/**
 * Fluent builder for MessageDialog; every setter writes into one shared DialogInfo and returns
 * this for chaining.
 */
public class MessageDialogBuilder {

  /**
   * Contains all the information needed to create a {@link MessageDialog}
   */
  protected DialogInfo dialogInfo = new DialogInfo();

  /**
   * Create a new {@link MessageDialog} builder.
   * 
   * @param title  Title of the dialog to be created. Cannot be <code>null</code>.
   * @param type   Type of the dialog to be created. Cannot be <code>null</code>.
   */
  public MessageDialogBuilder(@Nonnull String title, @Nonnull DialogType type) {
    // Type is kept only as its icon path, so the builder cannot report the type back.
    this.dialogInfo.title = title;
    this.dialogInfo.iconPath = type.getIconPath();
  }
  
  /**
   * Set the message dialog title.
   * 
   * @param title  The title to be set.
   * @return The modified builder.
   */
  public MessageDialogBuilder setTitle(String title) {
    dialogInfo.title = title;
    return this;
  }
  
  /**
   * Set the message dialog type.
   * 
   * @param type   The type to be set.
   * @return The modified builder.
   */
  public MessageDialogBuilder setType(DialogType type) {
    // Replaces only the icon; title and other settings stay.
    this.dialogInfo.iconPath = type.getIconPath();
    return this;
  }

  /**
   * Set the message dialog message.
   * 
   * @param message  The message to be set.
   * @return The modified builder.
   */
  public MessageDialogBuilder setMessage(String message) {
    dialogInfo.message = message;
    return this;
  }

  /**
   * Set the message dialog items list.
   * 
   * @param items   List with the items to be set.
   * @return The modified builder.
   */
  public MessageDialogBuilder setTargetItems(List<Item> items) {
    // The list is stored by reference, so later changes by the caller affect dialogs built
    // afterwards.
    dialogInfo.items = items;
    return this;
  }
  
  /**
   * Set the message dialog custom component.
   * 
   * @param component  The custom component to be set.
   * @return The modified builder.
   */
  public MessageDialogBuilder setCustomComponent(JComponent component) {
    dialogInfo.customComponent = component;
    return this;
  }

  /**
   * Set the message dialog question message.
   * 
   * @param questionMessage  The question message to be set.
   * @return The modified builder.
   */
  public MessageDialogBuilder setQuestionMessage(String questionMessage) {
    dialogInfo.questionMessage = questionMessage;
    return this;
  }

  /**
   * Set the message dialog OK button name.
   * 
   * @param okButtonName The OK button name.
   * @return The modified builder.
   */
  public MessageDialogBuilder setOkButtonName(String okButtonName) {
    dialogInfo.okButtonName = okButtonName;
    return this;
  }

  /**
   * Set the message dialog Cancel button name.
   * 
   * @param cancelButtonName The cancel button name.
   * @return The modified builder.
   */
  public MessageDialogBuilder setCancelButtonName(String cancelButtonName) {
    dialogInfo.cancelButtonName = cancelButtonName;
    return this;
  }

  /**
   * Set the message dialog show OK button flag.
   * 
   * @param isOkButtonVisible The show OK button flag.
   * @return The modified builder.
   */
  public MessageDialogBuilder setOkButtonVisible(boolean isOkButtonVisible) {
    dialogInfo.showOkButton = isOkButtonVisible;
    return this;
  }

  /**
   * Set the message dialog show Cancel button flag.
   * 
   * @param isCancelButtonVisible The show Cancel flag.
   * @return The modified builder.
   */
  public MessageDialogBuilder setCancelButtonVisible(boolean isCancelButtonVisible) {
    dialogInfo.showCancelButton = isCancelButtonVisible;
    return this;
  }

  /**
   * Set the message dialog additional OK buttons actions.
   * 
   * @param actions  Additional OK buttons actions to be set.
   * @return The modified builder.
   */
  public MessageDialogBuilder setAdditionalOkActions(List<AbstractAction> actions) {
    dialogInfo.additionalOkButtonActions = actions;
    return this;
  }

  /**
   * Set the message dialog additional Cancel buttons actions.
   * 
   * @param actions Additional Cancel buttons actions to be set.
   * @return The modified builder.
   */
  public MessageDialogBuilder setAdditionalCancelActions(List<AbstractAction> actions) {
    dialogInfo.additionalCancelButtonActions = actions;
    return this;
  }

  /**
   * Build the message dialog.
   * 
   * @return The built dialog.
   */
  @Nonnull
  public MessageDialog build() {
    // Each build shares the builder's current DialogInfo object, so changing the builder
    // afterwards can affect dialogs already built until reset replaces it.
    return new MessageDialog(dialogInfo);
  }

  /**
   * Build and show the message dialog.
   * 
   * @return The built dialog.
   */
  @Nonnull
  public MessageDialog buildAndShow() {
    // setVisible may block here if MessageDialog is modal; the dialog is returned after it closes
    // so its result can be read.
    MessageDialog dialog = new MessageDialog(dialogInfo);
    dialog.setVisible(true);
    return  dialog;
  }
  
  /**
   * Reset the {@link MessageDialog} builder, keeping only the title and the type.
   * 
   * @return The builder.
   */
  @Nonnull
  public MessageDialogBuilder reset() {
    // A fresh DialogInfo, rather than clearing fields, leaves dialogs built earlier with their own
    // settings.
    DialogInfo newDialogInfo = new DialogInfo();
    
    newDialogInfo.title = dialogInfo.title;
    newDialogInfo.iconPath = dialogInfo.iconPath;
    
    dialogInfo = newDialogInfo;
    
    return this;
  }
}
