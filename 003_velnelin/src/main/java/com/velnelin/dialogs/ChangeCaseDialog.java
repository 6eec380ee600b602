/*
 * Offers five case conversions of a string through radio buttons, with upper case chosen by
 * default. OK applies the chosen one to the original string, stores resultString and clears
 * cancelled. show() blocks until the shell closes, after which callers check wasCancelled before
 * getString. For Turkish and Azerbaijani targets, lowerCase and upperCase map dotted and dotless i
 * by hand; the other modes are built on those two.
 */
package com.velnelin.dialogs;

import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ChangeCaseDialog extends Dialog{

	Shell shell;
	Display display;
	String resultString;
	String originalString;
	/**
	 * Stays true unless OK is pressed, so both Cancel and the window's close button count as
	 * cancelled.
	 */
	boolean cancelled = true;
	private String lang;

	public ChangeCaseDialog(Shell parent,String string, String tgtLang) {
		super( parent, 0 );

		// Lowercased so the "tr"/"az" prefix tests also match codes such as "TR".
		lang = tgtLang.toLowerCase();
		originalString = string;

		shell = new Shell( parent, SWT.TITLE | SWT.CLOSE | SWT.BORDER );
		shell.setLayout(new GridLayout());
		display = shell.getDisplay();

		final Button sentence = new Button( shell,SWT.RADIO );
		sentence.setText(Messages.getString("ChangeCaseDialog.1")); 

		final Button lower = new Button( shell,SWT.RADIO );
		lower.setText(Messages.getString("ChangeCaseDialog.2")); 

		final Button upper = new Button( shell,SWT.RADIO );
		upper.setText(Messages.getString("ChangeCaseDialog.3")); 

		final Button title = new Button( shell,SWT.RADIO );
		title.setText(Messages.getString("ChangeCaseDialog.4")); 
		
		final Button toggle = new Button( shell,SWT.RADIO );
		toggle.setText(Messages.getString("ChangeCaseDialog.5")); 
		
		upper.setSelection( true );

		Composite bottom = new Composite( shell ,SWT.BORDER );
		bottom.setLayout( new GridLayout( 2,true ) );
		bottom.setLayoutData( new GridData( GridData.FILL_HORIZONTAL  ) );

		Button okButton = new Button( bottom,SWT.PUSH );
		okButton.setText(Messages.getString("ChangeCaseDialog.6")); 
		okButton.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
		okButton.addSelectionListener( new SelectionAdapter(){
			public void widgetSelected(SelectionEvent arg0) {
				// The radio buttons share one parent, so at most one branch assigns resultString.
				if(sentence.getSelection()){
					resultString = sentenceCase( originalString );
				}
				if(lower.getSelection()){
					resultString = lowerCase( originalString );
				}
				if(upper.getSelection()){
					resultString = upperCase( originalString );
				}
				if(title.getSelection()){
					resultString = titleCase( originalString );
				}
				if(toggle.getSelection()){
					resultString = toggleCase( originalString );
				}
				cancelled = false;
				shell.close();
			}
		});
		Button cancelButton = new Button( bottom,SWT.PUSH | SWT.CANCEL );
		cancelButton.setText(Messages.getString("ChangeCaseDialog.7")); 
		cancelButton.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );
		cancelButton.addSelectionListener( new SelectionAdapter(){
			public void widgetSelected(SelectionEvent arg0) {
				shell.close();
			}
		});
		shell.pack();
		shell.setDefaultButton( okButton);
		upper.setFocus();
	}

	/**
	 * Spaces before the first letter are kept, that character is uppercased and the rest
	 * lowercased, e.g. "  hELLO" gives "  Hello". An all-space string comes back unchanged and an
	 * empty one as "".
	 */
	String sentenceCase(String string) {
		if(string.length()==1){
			return upperCase(string);
		}
		if(string.length()>1){
			int i = 0;
			while(i<string.length() && Character.isSpaceChar(string.charAt(i))){
				i++;
			}
			if(i==string.length()){
				return string;
			}
			return string.substring(0, i) + upperCase(""+string.charAt(i)) + lowerCase(string.substring(i+1));
		}
		return "";
	}

	String lowerCase(String string) {
		if(lang.startsWith("tr") || lang.startsWith("az")) { //$NON-NLS-1$ //$NON-NLS-2$
			String result = "";
			for(int i=0;i<string.length();i++) {
				char c = string.charAt(i);
				if(c=='\u0130') {
					result += 'i';
				} else if(c=='I') {
					result += '\u0131';
				} else {
					result += string.substring(i,i+1).toLowerCase();
				}
			}
			return result;
		}
		return string.toLowerCase();
	}

	String upperCase(String string) {
		if(lang.startsWith("tr") || lang.startsWith("az")) { //$NON-NLS-1$ //$NON-NLS-2$
			String result = "";
			for(int i=0;i<string.length();i++) {
				char c = string.charAt(i);
				if(c=='i') {
					result += '\u0130';
				} else if(c=='\u0131') {
					result += 'I';
				} else {
					result += string.substring(i,i+1).toUpperCase();
				}
			}
			return result;
		}
		return string.toUpperCase();
	}

	String titleCase(String string) {
		String title = "";
		// The true flag returns each delimiter as its own token, so spacing and punctuation are
		// copied through. Each word is then sentence-cased, e.g. "hello-WORLD" gives
		// "Hello-World".
		StringTokenizer tokenizer = new StringTokenizer(string,
				" \r\n\f\t\u2028\u2029,.;\":<>?!()[]{}=+-/*\u00AB\u00BB\u201C\u201D\u201E\uFF00",true);
		while(tokenizer.hasMoreElements()){
			title += sentenceCase(tokenizer.nextToken());
		}
		return title;
	}

	/**
	 * Lowercase characters go through upperCase; every other character goes through lowerCase. For
	 * example, "aB1" gives "Ab1".
	 */
	String toggleCase(String string) {
		String toggle = "";
		for(int i=0;i<string.length();i++){
			if(Character.isLowerCase(string.charAt(i))){
				toggle += upperCase(""+string.charAt(i));
			}
			else{
				toggle += lowerCase(""+string.charAt(i));
			}
		}
		return toggle;
	}

	public String getString(){
		return resultString;
	}

	public void show(){
		shell.open();
		while(!shell.isDisposed()){
			if(!display.readAndDispatch()){
				display.sleep();
			}
		}
	}

	public boolean wasCancelled(){
		return cancelled;
	}

}
