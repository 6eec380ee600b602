package com.valtevik.fluenta.translation.actions;

import com.valtevik.fluenta.translation.translator.Translator;
import com.valtevik.fluenta.translation.view.icons.Icons;
import com.valtevik.fluenta.translation.view.internal.MessagePresenterProvider;
import com.valtevik.fluenta.translation.view.internal.components.common.DialogType;
import com.valtevik.fluenta.translation.view.internal.components.common.MessageDialogBuilder;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Translates the XLIFF using the Oxygen AI Translator, if it is installed.
 * 
 *
 */
public class TranslateWithOxygenAITranslatorAction extends AbstractAction {

	/**
	 * The translator.
	 */
	private static final Translator TRANSLATOR = Translator.getTranslator();

	/**
	 * Constructor.
	 */
	public TranslateWithOxygenAITranslatorAction() {
		// The label is looked up through the translator, so the action text follows the user's
		// interface language.
		super(TRANSLATOR.getTranslation("Translate_XLIFF_Using_Oxygen_AI_Translator"));
	
		putValue(SMALL_ICON, Icons.getIcon("/images/DockableFrameAITranslator16.png"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// A null action means the AI Translator plugin is not available, so the dialog path is
		// taken instead.
		Action aiTranslatorAction = ActionsUtil.getAITranslatorAction();
		if (aiTranslatorAction != null) {
			// The plugin is installed, call it.
			aiTranslatorAction.actionPerformed(e);
		} else {
			// The pluign is not installed. 
			showNotInstalledDialog(e);
		}
	}

	/**
	 * Show an informative dialog. If the add-ons are available offer to installed
	 * the plugin.
	 * 
	 * @param actionEvent
	 */
	private void showNotInstalledDialog(ActionEvent actionEvent) {
		// Title and message are the same in both branches; only the buttons and dialog type
		// differ.
		String title = TRANSLATOR.getTranslation("Oxygen_AI_Translator_Title");
		String message = TRANSLATOR.getTranslation("AI_Translator_Not_Installed_Message");
		
		Action installAddonsAction = ActionsUtil.getInstallAddonsAction();
		// With the add-ons action present, the dialog offers Install; without it, only a Close
		// button is shown.
		if (installAddonsAction != null) {
			List<AbstractAction> okActions  = new ArrayList<>();
			okActions.add(new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The original event is passed on, not the button's event, so the install
					// action sees the same source that triggered the translation.
					installAddonsAction.actionPerformed(actionEvent);
				}
			});
			MessageDialogBuilder builder = MessagePresenterProvider
					.getBuilder(title, DialogType.QUESTION);
			builder
			    .setMessage(message)
			    .setOkButtonName(TRANSLATOR.getTranslation("Install"))
			    .setCancelButtonName(TRANSLATOR.getTranslation("Close"))
			    .setAdditionalOkActions(okActions);
			builder.buildAndShow();
		}
		// The add-ons are no installed. Offer only to close.
		else {
			MessageDialogBuilder builder = MessagePresenterProvider.getBuilder(title, DialogType.WARNING);
			
			builder
			    .setMessage(message)
			    .setCancelButtonVisible(false)
			    .setOkButtonName(TRANSLATOR.getTranslation("Close"));
			builder.buildAndShow();
		}
	}
}
