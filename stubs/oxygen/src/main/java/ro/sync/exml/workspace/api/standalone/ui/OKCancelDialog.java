// Plain stand-in for the oXygen XML Editor plug-in API (stubs/oxygen); see the class comment.
package ro.sync.exml.workspace.api.standalone.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Stands in for oXygen's OK/Cancel dialog (plain stand-in of the oXygen plug-in API, stubs/): a
 * dialog whose content pane sits above an OK and a Cancel button. OK is the default button and
 * Escape cancels; the result tells which button closed it.
 */
public class OKCancelDialog extends JDialog {

	public static final int RESULT_OK = 1;
	public static final int RESULT_CANCEL = 0;

	private final JPanel content = new JPanel(new BorderLayout());
	private final JButton okButton = new JButton("OK");
	private final JButton cancelButton = new JButton("Cancel");
	private int result = RESULT_CANCEL;

	public OKCancelDialog(Frame parentFrame, String title, boolean modal) {
		super(parentFrame, title, modal);
		content.setBorder(BorderFactory.createEmptyBorder(7, 7, 0, 7));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);
		Container pane = super.getContentPane();
		pane.setLayout(new BorderLayout());
		pane.add(content, BorderLayout.CENTER);
		pane.add(buttons, BorderLayout.SOUTH);
		okButton.addActionListener(e -> doOK());
		cancelButton.addActionListener(e -> doCancel());
		getRootPane().setDefaultButton(okButton);
		getRootPane().registerKeyboardAction(e -> doCancel(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * @return the panel above the buttons, where subclasses put their content
	 */
	@Override
	public Container getContentPane() {
		return content;
	}

	public JButton getOkButton() {
		return okButton;
	}

	public JButton getCancelButton() {
		return cancelButton;
	}

	public void setOkButtonText(String text) {
		okButton.setText(text);
	}

	public void setCancelButtonText(String text) {
		cancelButton.setText(text);
	}

	/**
	 * @return {@link #RESULT_OK} when OK closed the dialog, else {@link #RESULT_CANCEL}
	 */
	public int getResult() {
		return result;
	}

	protected void doOK() {
		result = RESULT_OK;
		dispose();
	}

	protected void doCancel() {
		result = RESULT_CANCEL;
		dispose();
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			setLocationRelativeTo(getOwner());
		}
		super.setVisible(visible);
	}

}
