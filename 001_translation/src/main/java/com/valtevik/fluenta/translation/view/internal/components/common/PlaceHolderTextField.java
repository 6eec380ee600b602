/*
 * Shows a grey placeholder string in an empty, unfocused text field and hides it from callers. A
 * document listener recolors the text, focus listeners swap the placeholder in and out, and the
 * getText override reports the placeholder as empty input.
 */
package com.valtevik.fluenta.translation.view.internal.components.common;

import com.valtevik.fluenta.translation.view.UIComponentsUtil;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ro.sync.exml.workspace.api.standalone.ui.TextField;

public class PlaceHolderTextField extends TextField {
  private String placeHolder;
  
  /**
   * Create the placeholder text field.
   */
  public PlaceHolderTextField() {
    installListeners();
  }

  /**
   * Install the document and focus listener.
   */
  private void installListeners() {
    UIComponentsUtil.installCoalescingDocumentListener(this, () -> {
        // Text equal to the placeholder is drawn in the disabled text color, and any other text in
        // the caret color.
        setForeground(placeHolder != null && placeHolder.equals(super.getText()) ? getDisabledTextColor() : getCaretColor());
    });
    
    if(super.getText().isEmpty() && placeHolder != null) {
      this.setText(placeHolder);
    }
    
    this.addFocusListener(new FocusListener() {
        
        @Override
        public void focusLost(final FocusEvent e) {
            // Uses the inherited getText because the override returns an empty string while the
            // placeholder is shown.
            if(PlaceHolderTextField.super.getText().isEmpty()) {
              PlaceHolderTextField.this.setText(placeHolder);
            }
        }

        @Override
        public void focusGained(final FocusEvent e) {
          if(PlaceHolderTextField.super.getText().equals(placeHolder)) {
            PlaceHolderTextField.this.setText("");
          }
        }
    });
  }
  
  /**
   * Set the component's placeholder.
   * 
   * @param placeholder The placeholder to be set.
   */
  public void setPlaceHolder(@Nullable String placeholder) {
    // A null placeholder is stored as an empty string.
    placeHolder = (placeholder == null ? "" : placeholder);
    if(super.getText().isEmpty()) {
      setText(placeHolder);
    }
  }

  @Nonnull
  @Override
  public String getText() {
    String text = super.getText();
    // If the user types exactly the placeholder text, callers also see it as empty.
    return (text == null || text.equals(placeHolder) ? "" : text);

  }
  
  /**
   * @return The placeholder.
   */
  @Nullable
  public String getPlaceHolder() {
    return placeHolder;
  }
}
