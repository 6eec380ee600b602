/*
 * Builds a find-and-replace dialog and reports what the user asked for through fields that a
 * caller reads once the dialog is gone. A caller constructs it, may preset text, scope, case and
 * regex options through the setters, then calls show(), which blocks until the shell is disposed.
 * Find, Find Next, Replace and Replace All each copy the two texts and the chosen scope ("source"
 * or "target") into fields, set a result code and close the shell. The match-case and search-in
 * options, and the window size and position, are stored under two separate preference keys and
 * read back in the constructor.
 */
package com.velnelin.swordfish;

import com.velnelin.util.Preferences;

import java.util.Hashtable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FindWindow extends Dialog {

	private Display display;

	Shell shell;
	Text findText;
	Text replaceText;

	private Button findButton;
	private Button findNextButton;
	Button replaceButton;
	Button replaceAllButton;
	Button source;
	Button target;

	/**
	 * Holds one of the action codes below. It starts as CLOSE, so closing the window from the
	 * title bar without pressing a button reports CLOSE.
	 */
	int result;
	String find;
	String replace;
	/**
	 * Set to "source" or "target" only on the four action paths. After Cancel, Close or a
	 * title-bar close it keeps its previous value, which is null on a fresh dialog.
	 */
	String where;

	/**
	 * Result codes returned by getResult(); the caller branches on them after show() returns.
	 */
	public static final int CANCEL = 0;
	public static final int FIND = 1;
	public static final int FINDNEXT = 2;
	public static final int REPLACE = 3;
	public static final int REPLACEALL = 4;
	public static final int CLOSE = 5;

	Button caseSensitiveButton;
	/**
	 * Mirrors the checkbox so that getCaseSensitive() still answers after the widget has been
	 * disposed.
	 */
	boolean caseSensitive;
	/**
	 * Starts false by Java default, so the regular-expression checkbox below starts unchecked.
	 */
	boolean isRegExp;
	Button regularExpression;

	private Swordfish owner;

	public FindWindow(Shell parent, Swordfish swordfish) {
		super(parent, SWT.NONE);
		display = parent.getDisplay();
		owner = swordfish;

		result = CLOSE;
		find = "";
		replace = "";

		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE);
		shell.setText(Messages.getString("FindWindow.0"));
		shell.setLayout(new GridLayout(1, false));

		// SWT sends Close both for the title-bar close box and for every shell.close() call in the
		// buttons, so the size and position are saved under "findWindows" whichever way the dialog
		// ends. The end of the constructor reads them back.
		shell.addListener(SWT.Close, new Listener() {
			@Override
			public void handleEvent(Event arg0) {
				Hashtable<String, String> savedValues = new Hashtable<String, String>();
				savedValues.put("width", "" + shell.getSize().x);
				savedValues.put("height", "" + shell.getSize().y);
				savedValues.put("locx", "" + shell.getLocation().x);
				savedValues.put("locy", "" + shell.getLocation().y);
				try {
					Preferences prefs = Preferences.getInstance("SwordfishIII.xml");
					prefs.save("findWindows", savedValues);
				} catch (Exception e) {
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					box.setMessage(e.getMessage());
					box.open();
				}
			}
		});

		Composite composite = new Composite(shell, SWT.NONE);

		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label label = new Label(composite, SWT.NONE);
		label.setText(Messages.getString("FindWindow.2"));
		findText = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL);
		findText.setLayoutData(new GridData(GridData.FILL_BOTH));
		findText.setFont(owner.getFont());

		// The find field is multi-line, so Tab and Enter would otherwise insert characters.
		// Setting doit to false suppresses that; Tab moves focus to the replace field and Enter
		// runs the same find() as the Find button.
		findText.addKeyListener(new KeyListener() {
			@Override
			public void keyPressed(KeyEvent arg0) {
				if (arg0.keyCode == SWT.TAB) {
					arg0.doit = false;
					replaceText.setFocus();
				}
				if (arg0.character == SWT.LF || arg0.character == SWT.CR) {
					arg0.doit = false;
					find();
				}
			}

			@Override
			public void keyReleased(KeyEvent arg0) {

			}
		});

		Label replaceLabel = new Label(composite, SWT.NONE);
		replaceLabel.setText(Messages.getString("FindWindow.3"));
		replaceText = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL);
		replaceText.setLayoutData(new GridData(GridData.FILL_BOTH));
		replaceText.setFont(owner.getFont());

		// Works the same way as the find field, except that Tab moves on to the case checkbox.
		replaceText.addKeyListener(new KeyListener() {
			@Override
			public void keyPressed(KeyEvent arg0) {
				if (arg0.keyCode == SWT.TAB) {
					arg0.doit = false;
					caseSensitiveButton.setFocus();
				}
				if (arg0.character == SWT.LF || arg0.character == SWT.CR) {
					arg0.doit = false;
					find();
				}
			}

			@Override
			public void keyReleased(KeyEvent arg0) {

			}

		});

		caseSensitiveButton = new Button(shell, SWT.CHECK);
		caseSensitiveButton.setText(Messages.getString("FindWindow.4"));
		// Case-sensitive matching is on by default until the stored "matchcase" preference, read
		// near the end of the constructor, overrides it.
		caseSensitiveButton.setSelection(true);
		caseSensitive = true;
		caseSensitiveButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				caseSensitive = caseSensitiveButton.getSelection();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}
		});

		regularExpression = new Button(shell, SWT.CHECK);
		regularExpression.setText(Messages.getString("FindWindow.5"));
		regularExpression.setSelection(isRegExp);

		// Replace and Replace All end up enabled only when regex is off and the target radio is
		// selected. For example, unchecking regex while source is selected leaves both buttons
		// disabled.
		regularExpression.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				isRegExp = regularExpression.getSelection();
				if (isRegExp) {
					replaceAllButton.setEnabled(false);
					replaceButton.setEnabled(false);
				} else {
					if (source.getSelection()) {
						replaceAllButton.setEnabled(false);
						replaceButton.setEnabled(false);
					} else {
						replaceAllButton.setEnabled(true);
						replaceButton.setEnabled(true);
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}
		});

		Composite centre = new Composite(shell, SWT.NONE);
		centre.setLayout(new GridLayout(2, false));
		centre.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Group group = new Group(centre, SWT.NONE);
		group.setText(Messages.getString("FindWindow.6"));
		group.setLayout(new GridLayout(1, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		source = new Button(group, SWT.RADIO);
		source.setText(Messages.getString("FindWindow.7"));
		// Searching the source side turns replacement off.
		source.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				replaceAllButton.setEnabled(false);
				replaceButton.setEnabled(false);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}
		});

		target = new Button(group, SWT.RADIO);
		target.setText(Messages.getString("FindWindow.8"));
		target.setSelection(true);
		// Selecting target enables both replace buttons; this handler does not consult the regex
		// checkbox.
		target.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				replaceAllButton.setEnabled(true);
				replaceButton.setEnabled(true);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}
		});

		Composite bottom = new Composite(centre, SWT.BORDER);
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		findButton = new Button(bottom, SWT.PUSH);
		findButton.setText(Messages.getString("FindWindow.9"));
		findButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		findButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				find();
			}
		});

		findNextButton = new Button(bottom, SWT.PUSH);
		findNextButton.setText(Messages.getString("FindWindow.10"));
		findNextButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The values are copied into fields before shell.close() because the Text widgets are
		// disposed with the shell, and the caller reads the fields after show() returns.
		findNextButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				result = FINDNEXT;
				find = findText.getText();
				replace = replaceText.getText();
				if (source.getSelection()) {
					where = "source";
				} else {
					where = "target";
				}
				shell.close();
			}
		});

		replaceButton = new Button(bottom, SWT.PUSH);
		replaceButton.setText(Messages.getString("FindWindow.11"));
		replaceButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		replaceButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				result = REPLACE;
				find = findText.getText();
				replace = replaceText.getText();
				if (source.getSelection()) {
					where = "source";
				} else {
					where = "target";
				}
				shell.close();
			}
		});

		replaceAllButton = new Button(bottom, SWT.PUSH);
		replaceAllButton.setText(Messages.getString("FindWindow.12"));
		replaceAllButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		replaceAllButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				result = REPLACEALL;
				find = findText.getText();
				replace = replaceText.getText();
				if (source.getSelection()) {
					where = "source";
				} else {
					where = "target";
				}
				shell.close();
			}
		});

		Composite bottom2 = new Composite(shell, SWT.BORDER);
		bottom2.setLayout(new GridLayout(2, true));
		bottom2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_END));

		// Cancel closes without saving the match-case and search-in options, unlike Close below.
		Button cancelButton = new Button(bottom2, SWT.PUSH | SWT.CANCEL);
		cancelButton.setText(Messages.getString("FindWindow.13"));
		cancelButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				result = CANCEL;
				shell.close();
			}
		});

		Button closeButton = new Button(bottom2, SWT.PUSH | SWT.CANCEL);
		closeButton.setText(Messages.getString("FindWindow.14"));
		closeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Saves the current options under "findWindow", the same key and values ("yes"/"no",
		// "target"/"source") that the constructor reads back next time.
		closeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Hashtable<String, String> savedValues = new Hashtable<String, String>();
				savedValues.put("matchcase", caseSensitiveButton.getSelection() ? "yes" : "no");
				savedValues.put("searchin", target.getSelection() ? "target" : "source");

				try {
					Preferences prefs = Preferences.getInstance("SwordfishIII.xml");
					prefs.save("findWindow", savedValues);
				} catch (Exception ex) {
					ex.printStackTrace();
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					box.setMessage(ex.getMessage());
					box.open();
				}
				result = CLOSE;
				shell.close();
			}
		});

		// pack() gives the natural size first; the saved geometry applied further down replaces it
		// when it can be read.
		shell.pack();
		findText.setFocus();
		// With findButton as the default button, pressing Enter in widgets other than the two text
		// fields also triggers find().
		shell.setDefaultButton(findButton);

		Hashtable<String, String> defaultValues = null;
		String matchCase = null;
		// If the preferences cannot be read, an error box is shown and the constructor returns
		// here. That keeps the defaults set above and the packed size, and skips the geometry
		// restore.
		try {
			Preferences prefs = Preferences.getInstance("SwordfishIII.xml");
			defaultValues = prefs.get("findWindow");
			matchCase = defaultValues.get("matchcase");

		} catch (Exception e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(e.getMessage());
			box.open();
			return;
		}
		if (matchCase != null) {
			boolean selection = matchCase.equals("yes");
			caseSensitiveButton.setSelection(selection);
			caseSensitive = selection;
		}

		// A stored value of "target" selects target; any other stored value selects source and
		// disables both replace buttons. With no stored value, the radio defaults are kept.
		String searchIn = defaultValues.get("searchin");
		if (searchIn != null) {
			boolean targetSelection = searchIn.equals("target");
			target.setSelection(targetSelection);
			source.setSelection(!targetSelection);
			replaceAllButton.setEnabled(targetSelection);
			replaceButton.setEnabled(targetSelection);
		}

		// Missing or non-numeric values make parseInt throw. The empty catch then leaves the
		// packed size and the default location in place.
		try {
			Preferences prefs = Preferences.getInstance("SwordfishIII.xml");
			Hashtable<String, String> values = prefs.get("findWindows");
			shell.setSize(Integer.parseInt(values.get("width")), Integer.parseInt(values.get("height")));
			shell.setLocation(Integer.parseInt(values.get("locx")), Integer.parseInt(values.get("locy")));
		} catch (Exception e) {
		}
	}

	/**
	 * Blocks by running the display's event loop until the shell is disposed, which happens after
	 * any close. The getters are meant to be read after this returns.
	 */
	public void show() {
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	public int getResult() {
		return result;
	}

	public String getFindText() {
		return find;
	}

	public String getReplaceText() {
		return replace;
	}

	public void setFindText(String text) {
		findText.setText(text);
	}

	public void setReplaceText(String text) {
		replaceText.setText(text);
	}

	public String getWhereToSearch() {
		return where;
	}

	/**
	 * The argument must be non-null. Any value other than "source" selects target and enables
	 * replacing.
	 */
	public void setWhereToSearch(String where) {
		if (where.equals("source")) {
			source.setSelection(true);
			target.setSelection(false);
			replaceAllButton.setEnabled(false);
			replaceButton.setEnabled(false);
		} else {
			source.setSelection(false);
			target.setSelection(true);
			replaceAllButton.setEnabled(true);
			replaceButton.setEnabled(true);
		}
	}

	public boolean getCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(boolean sensitive) {
		caseSensitive = sensitive;
		caseSensitiveButton.setSelection(sensitive);
	}

	/**
	 * Passing false only unchecks the box; it does not re-enable the replace buttons that an
	 * earlier true disabled.
	 */
	public void setIsRegExp(boolean reg) {
		isRegExp = reg;
		regularExpression.setSelection(reg);
		if (reg) {
			replaceAllButton.setEnabled(false);
			replaceButton.setEnabled(false);
		}
	}

	/**
	 * Selecting all the preset text lets the user's first keystroke replace it.
	 */
	public void setLastSearch(String text) {
		findText.setText(text);
		findText.selectAll();
	}

	public boolean getIsRegExp() {
		return isRegExp;
	}

	/**
	 * Shared by the Find button and the Enter key in both text fields, and it ends the dialog in
	 * the same way as the other action buttons.
	 */
	void find() {
		result = FIND;
		find = findText.getText();
		replace = replaceText.getText();
		if (source.getSelection()) {
			where = "source";
		} else {
			where = "target";
		}
		shell.close();
	}

	/**
	 * Lets a caller holding this instance check whether the dialog has already closed before using
	 * bringToFront().
	 */
	public boolean isDisposed() {
		return shell.isDisposed();
	}

	public void bringToFront() {
		shell.forceActive();
	}

}
