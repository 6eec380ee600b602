/*
 * A modal form for one language entry: a code of up to five characters, a name, and a Yes/No bidi
 * choice. Modify listeners copy each widget's value into the code, name and isBidi fields, and the
 * getters return those fields once show() has returned. OK checks the code with parse and asks for
 * confirmation when the code is not recognised. Callers may prefill the form through the setters
 * before calling show.
 */
package com.velnelin.dialogs;

import com.velnelin.util.TextUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Languages extends Dialog {

	Shell shell;
	/**
	 * True from construction until OK is accepted, so closing the form any other way reports a
	 * cancel.
	 */
	boolean cancelled;
	private Display display;
	String code = "";
	Text codeText;
	String name = "";
	Text nameText;
	boolean isBidi;
	Combo combo;

	public Languages(Shell parent) {
		super(parent, SWT.NONE);
		cancelled = true;
		
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.CLOSE | SWT.APPLICATION_MODAL);
		shell.setText(Messages.getString("Languages.0")); 
		shell.setLayout(new GridLayout());
		display = shell.getDisplay();
		
		Composite top = new Composite(shell, SWT.NONE);
		top.setLayout(new GridLayout(2, false));
		top.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label codeLabel = new Label(top, SWT.NONE);
		codeLabel.setText(Messages.getString("Languages.1")); 
		codeText = new Text(top, SWT.BORDER);
		codeText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Five characters fits the longest form that parse accepts, such as "pt-BR".
		codeText.setTextLimit(5);
		codeText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent arg0) {
				code = codeText.getText();
				// The name is filled from the ISO 639-1 list only while it is empty and exactly
				// two characters have been typed; once a name is present, later code changes leave
				// it alone.
				if (nameText.getText().equals("") && code.length() == 2) { //$NON-NLS-1$
					nameText.setText(TextUtil.getISO639(code,"lib/ISO639-1.xml")); //$NON-NLS-1$
				}
				
			}
			
		});
		
		Label nameLabel = new Label(top, SWT.NONE);
		nameLabel.setText(Messages.getString("Languages.2")); 
		nameText = new Text(top, SWT.BORDER);
		GridData textData = new GridData(GridData.FILL_HORIZONTAL);
		textData.widthHint = 250;
		nameText.setLayoutData(textData);
		nameText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent arg0) {
				name = nameText.getText();
			}
			
		});
		
		Label bidiLabel = new Label(top, SWT.NONE);
		bidiLabel.setText(Messages.getString("Languages.3")); 
		combo = new Combo(top, SWT.DROP_DOWN | SWT.READ_ONLY);
		String[] values = {"Yes", "No"};  // do not translate
		combo.setItems(values);
		// Index 1 is "No", which matches isBidi's default of false; the listener below maps index
		// 0 to true.
		combo.select(1);
		combo.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent arg0) {
				if (combo.getSelectionIndex() == 0) {
					isBidi = true;
				} else {
					isBidi = false;
				}
			}			
		});
		
		Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button okButton = new Button(bottom, SWT.PUSH);
		okButton.setText(Messages.getString("Languages.6")); 
		okButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		okButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				String status = parse(code);
				// An unrecognized code is still accepted if the user answers Yes; any other answer
				// keeps the dialog open for correction.
				if (!status.equals("")) { //$NON-NLS-1$
					MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
					box.setMessage(status + Messages.getString("Languages.11")); 
					if (box.open() != SWT.YES) {
						return;
					}
				}
				cancelled = false;
				shell.close();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}			
		});
		
		Button closeButton = new Button(bottom, SWT.PUSH);
		closeButton.setText(Messages.getString("Languages.7")); 
		closeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		closeButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Only OK clears the cancelled mark; this button and the title bar keep it.
				shell.close();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {				
			}			
		});
		
		shell.pack();
	}

	public void show(){
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	public boolean wasCancelled() {
		return cancelled;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public boolean isBidi() {
		return isBidi;
	}

	/**
	 * Setting the text fires the code listener, so with an empty name a two-letter code also fills
	 * the name from the ISO list; a setName call made afterwards overwrites it.
	 */
	public void setCode(String string) {
		code = string;
		codeText.setText(code);		
	}

	public void setName(String string) {
		name = string;
		nameText.setText(name);
	}

	/**
	 * Assigns the field directly as well as selecting the matching combo entry, 0 for true and 1
	 * for false.
	 */
	public void setBidi(boolean value) {
		isBidi = value;
		if (isBidi) {
			combo.select(0);
		} else {
			combo.select(1);
		}
	}
	
	/**
	 * Returns an empty string when the code is accepted and a message describing the problem
	 * otherwise, treating an empty lookup result as unknown. Two characters are looked up in the
	 * ISO 639-1 list and three in the ISO 639-2 list. Five must be a language, a hyphen at index 2
	 * and a country, so "pt-BR" checks "pt" and then "BR". Any other length, including empty,
	 * fails.
	 */
	String parse(String string) {
		if (string.length() == 2) {
			if (TextUtil.getISO639(string,"lib/ISO639-1.xml").equals("")) { //$NON-NLS-1$
				return Messages.getString("Languages.14"); 
			} else {
				return "";
			}
		}
		if (string.length() == 3) {
			if (TextUtil.getISO639(string,"lib/ISO639-2.xml").equals("")) { //$NON-NLS-1$
				return Messages.getString("Languages.18"); 
			} else {
				return "";
			}
		}
		if (string.length() == 5) {
			if (string.charAt(2) != '-') {				
				return Messages.getString("Languages.20"); 
			}
			String lang = string.substring(0, 2);
			if (TextUtil.getISO639(lang,"lib/ISO639-1.xml").equals("")) { //$NON-NLS-1$
				return Messages.getString("Languages.23"); 
			}
			String country = string.substring(3);
			if (TextUtil.getCountryName(country).equals("")) { //$NON-NLS-1$
				return Messages.getString("Languages.25"); 
			}
			return "";
		}
		return Messages.getString("Languages.27"); 
	}
}
