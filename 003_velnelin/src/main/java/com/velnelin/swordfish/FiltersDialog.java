/*
 * Builds and runs a modal SWT dialog where the user picks which segments to show through a set of
 * checkboxes and optional source and target regular expressions. The constructor builds every
 * widget and seeds each checkbox from the caller's flag table. show() then blocks in its own event
 * loop until the shell is disposed. The OK handler validates both expressions, fills result and
 * the two expression fields, and clears cancelled before closing; Cancel only closes. Callers read
 * wasCancelled, getFilter and the expression getters after show returns. The window position is
 * saved to and restored from the "filtersDialog" preferences entry.
 */
package com.velnelin.swordfish;

import com.velnelin.configuration.StatusItems;
import com.velnelin.util.Preferences;

import java.util.Hashtable;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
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

public class FiltersDialog extends Dialog {

	private Shell shell;
	private Display display;
	/**
	 * Starts true so that both Cancel and the window's close box report cancellation; only a fully
	 * validated OK sets it to false.
	 */
	private boolean cancelled = true;
	/**
	 * Stays null until OK succeeds, so getFilter returns null after a cancelled dialog.
	 */
	protected Hashtable<String,Boolean> result;
	private Text sourceRegexp;
	private Text targetRegexp;
	
	private Button sourceCheck;
	private Button targetCheck;
	/**
	 * Set only by the OK handler, from the text field after any reset to ".*", so null means the
	 * dialog was cancelled.
	 */
	protected String sourceExpression;
	protected String targetExpression;

	/**
	 * The filter table and both filter strings must be non-null, because the constructor calls get
	 * and equals on them directly. A key missing from filter falls back to a default: unchecked
	 * for the two regexp boxes, checked for every other box.
	 */
	public FiltersDialog(Shell parent, Hashtable<String,Boolean> filter, String sourceFilter, String targetFilter) {
		super(parent, SWT.NONE);
		shell = new Shell(parent, SWT.DIALOG_TRIM);
		shell.setText(Messages.getString("FiltersDialog.0")); //$NON-NLS-1$
		shell.setLayout(new GridLayout());
		display = shell.getDisplay();
		
		Group regexpGroup = new Group(shell, SWT.NONE);
		regexpGroup.setText(Messages.getString("FiltersDialog.11")); //$NON-NLS-1$
		regexpGroup.setLayout(new GridLayout(2, false));
		regexpGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		sourceCheck = new Button(regexpGroup, SWT.CHECK);
		sourceCheck.setText(Messages.getString("FiltersDialog.12")); //$NON-NLS-1$
		// Keeps the source text field enabled only while its checkbox is ticked, so a disabled
		// field signals that the expression is ignored.
		sourceCheck.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				sourceRegexp.setEnabled(sourceCheck.getSelection());
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// nothing to do
			}
		});

		sourceRegexp = new Text(regexpGroup, SWT.BORDER);
		sourceRegexp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		sourceRegexp.setText(sourceFilter);
		// With no stored flag the regexp filter starts off, so the checkbox is cleared and the
		// field is disabled. With a stored flag only the checkbox takes its value, and the field
		// keeps its default enabled state.
		if (filter.get("checkSource") != null) { //$NON-NLS-1$
			sourceCheck.setSelection(filter.get("checkSource").booleanValue()); //$NON-NLS-1$
		} else {
			sourceCheck.setSelection(false);
			sourceRegexp.setEnabled(false);
		}
		// ".*" matches everything, so it is treated as no filter and overrides the stored flag.
		// For example, checkSource=true with sourceFilter ".*" still opens unchecked and disabled.
		if (sourceFilter.equals(".*")) { //$NON-NLS-1$
			sourceCheck.setSelection(false);
			sourceRegexp.setEnabled(false);
		}
		
		targetCheck = new Button(regexpGroup, SWT.CHECK);
		targetCheck.setText(Messages.getString("FiltersDialog.13")); //$NON-NLS-1$
		// Mirrors the source listener for the target field.
		targetCheck.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				targetRegexp.setEnabled(targetCheck.getSelection());
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// nothing to do				
			}
		});

		targetRegexp = new Text(regexpGroup, SWT.BORDER);
		targetRegexp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		targetRegexp.setText(targetFilter);
		if (filter.get("checkTarget") != null) { //$NON-NLS-1$
			targetCheck.setSelection(filter.get("checkTarget").booleanValue()); //$NON-NLS-1$
		} else {
			targetCheck.setSelection(false);
			targetRegexp.setEnabled(false);
		}
		// Same ".*" override as for the source, applied after the stored flag so it always wins.
		if (targetFilter.equals(".*")) { //$NON-NLS-1$
			targetCheck.setSelection(false);
			targetRegexp.setEnabled(false);
		}

		// Two-column holder that puts the segment-property group on the left and the status group
		// on the right.
		Composite container = new Composite(shell, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		
		Group left = new Group(container, SWT.NONE);
		left.setText(Messages.getString("FiltersDialog.1"));  //$NON-NLS-1$
		left.setLayout(new GridLayout());
		left.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Button approved = new Button(left, SWT.CHECK);
		approved.setText(Messages.getString("FiltersDialog.2")); //$NON-NLS-1$
		// Absent keys default to checked, so a first use with an empty table shows every category.
		if (filter.get("approved") != null) { //$NON-NLS-1$
			approved.setSelection(filter.get("approved").booleanValue()); //$NON-NLS-1$
		} else {
			approved.setSelection(true);
		}
		
		Button unApproved = new Button(left, SWT.CHECK);
		unApproved.setText(Messages.getString("FiltersDialog.3")); //$NON-NLS-1$
		if (filter.get("unApproved") != null) { //$NON-NLS-1$
			unApproved.setSelection(filter.get("unApproved").booleanValue()); //$NON-NLS-1$
		} else {
			unApproved.setSelection(true);
		}
		
		Label sep1 = new Label(left, SWT.HORIZONTAL | SWT.SEPARATOR);
		sep1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button translatable = new Button(left, SWT.CHECK);
		translatable.setText(Messages.getString("FiltersDialog.4")); //$NON-NLS-1$
		if (filter.get("translatable") != null) { //$NON-NLS-1$
			translatable.setSelection(filter.get("translatable").booleanValue()); //$NON-NLS-1$
		} else {
			translatable.setSelection(true);
		}
		
		Button untranslatable = new Button(left, SWT.CHECK);
		untranslatable.setText(Messages.getString("FiltersDialog.5")); //$NON-NLS-1$
		if (filter.get("untranslatable") != null) { //$NON-NLS-1$
			untranslatable.setSelection(filter.get("untranslatable").booleanValue()); //$NON-NLS-1$
		} else {
			untranslatable.setSelection(true);
		}
		
		Label sep2 = new Label(left, SWT.HORIZONTAL | SWT.SEPARATOR);
		sep2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button translation = new Button(left, SWT.CHECK);
		translation.setText(Messages.getString("FiltersDialog.6")); //$NON-NLS-1$
		if (filter.get("translation") != null) { //$NON-NLS-1$
			translation.setSelection(filter.get("translation").booleanValue()); //$NON-NLS-1$
		} else {
			translation.setSelection(true);
		}
		
		Button untranslated = new Button(left, SWT.CHECK);
		untranslated.setText(Messages.getString("FiltersDialog.7")); //$NON-NLS-1$
		if (filter.get("untranslated") != null) { //$NON-NLS-1$
			untranslated.setSelection(filter.get("untranslated").booleanValue()); //$NON-NLS-1$
		} else {
			untranslated.setSelection(true);
		}
		
		Label sep3 = new Label(left, SWT.HORIZONTAL | SWT.SEPARATOR);
		sep3.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button notes = new Button(left, SWT.CHECK);
		notes.setText(Messages.getString("FiltersDialog.8")); //$NON-NLS-1$
		if (filter.get("notes") != null) { //$NON-NLS-1$
			notes.setSelection(filter.get("notes").booleanValue()); //$NON-NLS-1$
		} else {
			notes.setSelection(true);
		}
		
		Button wnotes = new Button(left, SWT.CHECK);
		wnotes.setText(Messages.getString("FiltersDialog.9")); //$NON-NLS-1$
		if (filter.get("wnotes") != null) { //$NON-NLS-1$
			wnotes.setSelection(filter.get("wnotes").booleanValue()); //$NON-NLS-1$
		} else {
			wnotes.setSelection(true);
		}
		
		// The status checkbox labels come from StatusItems translations of status keywords. The
		// keys used in result differ from those keywords, for example label "final" with key
		// "finals".
		Group status = new Group(container, SWT.NONE);
		status.setText(Messages.getString("FiltersDialog.10"));  //$NON-NLS-1$
		status.setLayout(new GridLayout());
		status.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button finals = new Button(status, SWT.CHECK);
		finals.setText(StatusItems.getTranslation("final")); //$NON-NLS-1$
		// Each status box follows the same pattern: the stored value if present, otherwise
		// checked.
		if (filter.get("finals") != null) { //$NON-NLS-1$
			finals.setSelection(filter.get("finals").booleanValue()); //$NON-NLS-1$
		} else {
			finals.setSelection(true);
		}
		
		Button needsAdaptation = new Button(status, SWT.CHECK);
		needsAdaptation.setText(StatusItems.getTranslation("needs-adaptation")); //$NON-NLS-1$
		if (filter.get("needsAdaptation") != null) { //$NON-NLS-1$
			needsAdaptation.setSelection(filter.get("needsAdaptation").booleanValue()); //$NON-NLS-1$
		} else {
			needsAdaptation.setSelection(true);
		}

		Button needsL10N = new Button(status, SWT.CHECK);
		needsL10N.setText(StatusItems.getTranslation("needs-l10n")); //$NON-NLS-1$
		if (filter.get("needsL10N") != null) { //$NON-NLS-1$
			needsL10N.setSelection(filter.get("needsL10N").booleanValue()); //$NON-NLS-1$
		} else {
			needsL10N.setSelection(true);
		}
		
		Button needsReviewAdaptation = new Button(status, SWT.CHECK);
		needsReviewAdaptation.setText(StatusItems.getTranslation("needs-review-adaptation")); //$NON-NLS-1$
		if (filter.get("needsReviewAdaptation") != null) { //$NON-NLS-1$
			needsReviewAdaptation.setSelection(filter.get("needsReviewAdaptation").booleanValue()); //$NON-NLS-1$
		} else {
			needsReviewAdaptation.setSelection(true);
		}

		Button needsReviewL10n = new Button(status, SWT.CHECK);
		needsReviewL10n.setText(StatusItems.getTranslation("needs-review-l10n")); //$NON-NLS-1$
		if (filter.get("needsReviewL10n") != null) { //$NON-NLS-1$
			needsReviewL10n.setSelection(filter.get("needsReviewL10n").booleanValue()); //$NON-NLS-1$
		} else {
			needsReviewL10n.setSelection(true);
		}
		
		Button needsReviewTranslation = new Button(status, SWT.CHECK);
		needsReviewTranslation.setText(StatusItems.getTranslation("needs-review-translation")); //$NON-NLS-1$
		if (filter.get("needsReviewTranslation") != null) { //$NON-NLS-1$
			needsReviewTranslation.setSelection(filter.get("needsReviewTranslation").booleanValue()); //$NON-NLS-1$
		} else {
			needsReviewTranslation.setSelection(true);
		}

		Button needsTranslation = new Button(status, SWT.CHECK);
		needsTranslation.setText(StatusItems.getTranslation("needs-translation")); //$NON-NLS-1$
		if (filter.get("needsTranslation") != null) { //$NON-NLS-1$
			needsTranslation.setSelection(filter.get("needsTranslation").booleanValue()); //$NON-NLS-1$
		} else {
			needsTranslation.setSelection(true);
		}
		
		Button news = new Button(status, SWT.CHECK);
		news.setText(StatusItems.getTranslation("new")); //$NON-NLS-1$
		if (filter.get("news") != null) { //$NON-NLS-1$
			news.setSelection(filter.get("news").booleanValue()); //$NON-NLS-1$
		} else {
			news.setSelection(true);
		}
		
		Button signedOff = new Button(status, SWT.CHECK);
		signedOff.setText(StatusItems.getTranslation("signed-off")); //$NON-NLS-1$
		if (filter.get("signedOff") != null) { //$NON-NLS-1$
			signedOff.setSelection(filter.get("signedOff").booleanValue()); //$NON-NLS-1$
		} else {
			signedOff.setSelection(true);
		}
		
		Button translated = new Button(status, SWT.CHECK);
		translated.setText(StatusItems.getTranslation("translated")); //$NON-NLS-1$
		if (filter.get("translated") != null) { //$NON-NLS-1$
			translated.setSelection(filter.get("translated").booleanValue()); //$NON-NLS-1$
		} else {
			translated.setSelection(true);
		}
		
		Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button ok = new Button(bottom, SWT.PUSH);
		ok.setText(Messages.getString("FiltersDialog.20")); //$NON-NLS-1$
		ok.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ok.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// An empty expression with its box ticked is rejected before compiling. The early
				// return leaves the dialog open with cancelled still true.
				if (sourceCheck.getSelection() && sourceRegexp.getText().equals("")) { //$NON-NLS-1$
					MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					box.setMessage(Messages.getString("FiltersDialog.15")); //$NON-NLS-1$
					box.open();
					return;
				}
				if (targetCheck.getSelection() && targetRegexp.getText().equals("")) { //$NON-NLS-1$
					MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					box.setMessage(Messages.getString("FiltersDialog.17")); //$NON-NLS-1$
					box.open();
					return;
				}
				// Captured before the field may be reset below, so the ".*" check that follows
				// sees what the user typed.
				String sourceExpr = sourceRegexp.getText();
				// Pattern.compile is used only to validate. The compiled pattern is discarded, and
				// a syntax error is caught through the general Exception clause, which keeps the
				// dialog open.
				if (sourceCheck.getSelection()) {
					try {
						Pattern.compile(sourceExpr);
					} catch (Exception ex) {
						ex.printStackTrace();
						MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
						box.setMessage(Messages.getString("FiltersDialog.18")); //$NON-NLS-1$
						box.open();
						return;
					}
				} else {
					// An unticked filter is stored as ".*", so getSourceExpression yields a
					// match-all expression rather than whatever text was left in the field.
					sourceRegexp.setText(".*"); //$NON-NLS-1$
				}
				// A ticked expression of exactly ".*" is saved as unticked. For example, ticked
				// with ".*" gives checkSource=false and sourceExpression ".*", matching what the
				// constructor does on the next open.
				if (sourceExpr.equals(".*")) { //$NON-NLS-1$
					sourceCheck.setSelection(false);
				}
				String targetExpr = targetRegexp.getText();
				// Same validate-or-reset sequence as the source, with its own warning message.
				if (targetCheck.getSelection()) {
					try {
						Pattern.compile(targetExpr);
					} catch (Exception ex) {
						ex.printStackTrace();
						MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
						box.setMessage(Messages.getString("FiltersDialog.22")); //$NON-NLS-1$
						box.open();
						return;
					}
				} else {
					targetRegexp.setText(".*"); //$NON-NLS-1$
				}
				if (targetExpr.equals(".*")) { //$NON-NLS-1$
					targetCheck.setSelection(false);
				}
				// Reached only after both expressions pass every check, so any warning above
				// leaves the dialog reporting cancellation.
				cancelled = false;
				// A fresh table is built on every OK. Its keys must match those the constructor
				// reads, so passing this table back in restores the same checkbox states.
				result = new Hashtable<String, Boolean>();
				result.put("approved", Boolean.valueOf(approved.getSelection())); //$NON-NLS-1$
				result.put("unApproved", Boolean.valueOf(unApproved.getSelection())); //$NON-NLS-1$
				result.put("translatable", Boolean.valueOf(translatable.getSelection())); //$NON-NLS-1$
				result.put("untranslatable", Boolean.valueOf(untranslatable.getSelection())); //$NON-NLS-1$
				result.put("translation", Boolean.valueOf(translation.getSelection())); //$NON-NLS-1$
				result.put("untranslated", Boolean.valueOf(untranslated.getSelection())); //$NON-NLS-1$
				result.put("notes", Boolean.valueOf(notes.getSelection())); //$NON-NLS-1$
				result.put("wnotes", Boolean.valueOf(wnotes.getSelection())); //$NON-NLS-1$
				result.put("finals", Boolean.valueOf(finals.getSelection())); //$NON-NLS-1$
				result.put("needsAdaptation", Boolean.valueOf(needsAdaptation.getSelection())); //$NON-NLS-1$
				result.put("needsL10N", Boolean.valueOf(needsL10N.getSelection())); //$NON-NLS-1$
				result.put("needsReviewAdaptation", Boolean.valueOf(needsReviewAdaptation.getSelection())); //$NON-NLS-1$
				result.put("needsReviewL10n", Boolean.valueOf(needsReviewL10n.getSelection())); //$NON-NLS-1$
				result.put("needsReviewTranslation", Boolean.valueOf(needsReviewTranslation.getSelection())); //$NON-NLS-1$
				result.put("needsTranslation", Boolean.valueOf(needsTranslation.getSelection())); //$NON-NLS-1$
				result.put("news", Boolean.valueOf(news.getSelection())); //$NON-NLS-1$
				result.put("signedOff", Boolean.valueOf(signedOff.getSelection())); //$NON-NLS-1$
				result.put("translated", Boolean.valueOf(translated.getSelection())); //$NON-NLS-1$
				// Read after the ".*" adjustments above, so these flags agree with the stored
				// expressions.
				result.put("checkSource", Boolean.valueOf(sourceCheck.getSelection())); //$NON-NLS-1$
				result.put("checkTarget", Boolean.valueOf(targetCheck.getSelection())); //$NON-NLS-1$
				// Read after the possible reset, so the value is either a validated pattern or
				// ".*".
				sourceExpression = sourceRegexp.getText();
				targetExpression = targetRegexp.getText();
				// Closing fires the Close listener, which saves the window position, and then
				// disposes the shell, which ends the loop in show().
				shell.close();				
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// nothing to do				
			}
		});
		
		// The handler only closes, so result and the expressions stay null and cancelled stays
		// true.
		Button cancel = new Button(bottom, SWT.PUSH | SWT.CANCEL);
		cancel.setText(Messages.getString("FiltersDialog.21")); //$NON-NLS-1$
		cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancel.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.close();				
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// nothing to do
			}
		});
		
		// Packing before the saved location is applied sizes the shell to its contents and keeps
		// its default size.
		shell.pack();
		
		// Runs on every close path, whether OK, Cancel or the close box, and stores the current x
		// and y as strings under "filtersDialog" in the preferences file. A save failure shows an
		// error box but does not stop the close.
		shell.addListener(SWT.Close, new Listener() {
			@Override
			public void handleEvent(Event event) {
				Hashtable<String,String> defaultValues = new Hashtable<String,String>();
				defaultValues.put("locx",""+shell.getLocation().x); //$NON-NLS-1$ //$NON-NLS-2$
				defaultValues.put("locy",""+shell.getLocation().y); //$NON-NLS-1$ //$NON-NLS-2$
				try {
					Preferences prefs = Preferences.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
					prefs.save("filtersDialog", defaultValues); //$NON-NLS-1$
				} catch (Exception e) {
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					box.setMessage(e.getMessage());
					box.open();
				}
			}
		});



		// Restores the last saved position. Any exception is swallowed, such as one from parsing
		// an absent or non-numeric value, which leaves the platform's default placement.
		try {
			Preferences prefs = Preferences.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
			Hashtable<String, String> defaultValues = prefs.get("filtersDialog"); //$NON-NLS-1$
			shell.setLocation(Integer.parseInt(defaultValues.get("locx")), Integer.parseInt(defaultValues.get("locy"))); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
			// ignore
		}

	}

	/**
	 * Blocks the caller by running its own dispatch loop, sleeping when there are no events, until
	 * the shell is disposed by one of the close paths. The getters are meaningful only after this
	 * returns.
	 */
	public void show() {
		shell.open();
		while (!shell.isDisposed())
			if (!display.readAndDispatch())
				display.sleep();
	}
	
	/**
	 * True unless OK passed validation before the shell closed.
	 */
	public boolean wasCancelled() {
		return cancelled;
	}
	
	/**
	 * Holds a key for each checkbox as a Boolean, or null when cancelled.
	 */
	public Hashtable<String,Boolean> getFilter() {
		return result;
	}

	/**
	 * Gives the validated expression, or ".*" when the source box was unticked.
	 */
	public String getSourceExpression() {
		return sourceExpression;
	}

	/**
	 * Gives the validated expression, or ".*" when the target box was unticked, and null if the
	 * dialog was cancelled.
	 */
	public String getTargetExpression() {
		return targetExpression;
	}
}
