/*
 * Shows the notes of the owner's current document as tabs, each holding a read-only StyledText,
 * with the note's Element kept as the tab's data. The add, edit and remove actions change the
 * owner's model through that Element and mark the document unsaved. Window size and position come
 * from the "notesPanel" preference group and are written back on every resize, move and close.
 * Closing also records the panel as hidden and calls owner.hideNotes. displayNotes rebuilds every
 * tab from a list, and showNext and showPrevious cycle the selection with wraparound.
 */
package com.velnelin.swordfish;

import com.velnelin.dialogs.NoteEditor;
import com.velnelin.util.Preferences;
import com.velnelin.xml.Element;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class NotesPanel extends Dialog {

	private Shell shell;
	private Swordfish owner;
	private CTabFolder folder;
	/**
	 * Null until setFont is called; once set, it is applied to the tabs that displayNotes builds.
	 */
	private Font font;

	public NotesPanel(Shell parent, Swordfish swordfish) {
		super(parent);
		this.owner = swordfish;
		this.shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE);
		try {
			Preferences prefs = Preferences.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
			Hashtable<String, String> values = prefs.get("notesPanel"); //$NON-NLS-1$
			// With saved values, any missing key falls back to 100. With no saved values the
			// first-run size below is used. A parse failure or a null map skips sizing entirely.
			if (values.size() != 0) {
				Point size = new Point(Integer.parseInt(prefs.get("notesPanel",//$NON-NLS-1$
						"size-x", "100")),//$NON-NLS-1$ //$NON-NLS-2$
						Integer.parseInt(prefs.get("notesPanel", "size-y", //$NON-NLS-1$ //$NON-NLS-2$
								"100"))); //$NON-NLS-1$
				Point location = new Point(Integer.parseInt(prefs.get(
						"notesPanel", "location-x", "100")), //$NON-NLS-1$ //$NON-NLS-2$
						Integer.parseInt(prefs.get("notesPanel", "location-y", //$NON-NLS-1$ //$NON-NLS-2$
								"100"))); //$NON-NLS-1$
				// Size and location are applied only after all four numbers have parsed, so a bad
				// entry never leaves the window half-configured.
				shell.setSize(size);
				shell.setLocation(location);
			} else {
				shell.setSize(350, 250);
			}
		} catch (Exception e) {
			// do not set size
		}

		shell.setText(Messages.getString("NotesPanel.13")); //$NON-NLS-1$
		GridLayout panelLayout = new GridLayout(1, true);
		panelLayout.horizontalSpacing = 0;
		panelLayout.verticalSpacing = 0;
		panelLayout.marginWidth = 0;
		panelLayout.marginHeight = 0;
		shell.setLayout(panelLayout);

		// The image path is relative, so it resolves against the working directory.
		Image logo = new Image(shell.getDisplay(), "images/Icons/swordfish.png"); //$NON-NLS-1$
		shell.setImage(logo);

		folder = new CTabFolder(shell, SWT.TOP | SWT.BORDER);
		folder.setLayoutData(new GridData(GridData.FILL_BOTH));

		ToolBar bar = new ToolBar(shell, SWT.FLAT);
		bar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		ToolItem add = new ToolItem(bar, SWT.PUSH);
		add.setImage(new Image(shell.getDisplay(),
				"images/Normal/addnote.png")); //$NON-NLS-1$
		add.setToolTipText(Messages.getString("NotesPanel.22")); //$NON-NLS-1$
		add.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				// do nothing
			}

			public void widgetSelected(SelectionEvent e) {
				addNote();
			}
		});

		ToolItem edit = new ToolItem(bar, SWT.PUSH);
		edit.setImage(new Image(shell.getDisplay(),
				"images/Normal/editnote.png")); //$NON-NLS-1$
		edit.setToolTipText(Messages.getString("NotesPanel.25")); //$NON-NLS-1$
		edit.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				// do nothing
			}

			public void widgetSelected(SelectionEvent e) {
				editNote();
			}
		});

		ToolItem remove = new ToolItem(bar, SWT.PUSH);
		remove.setImage(new Image(shell.getDisplay(),
				"images/Normal/removenote.png")); //$NON-NLS-1$
		remove.setToolTipText(Messages.getString("NotesPanel.28")); //$NON-NLS-1$
		remove.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				// do nothing
			}

			public void widgetSelected(SelectionEvent e) {
				removeNote();
			}
		});

		// The window opens here and the constructor returns without running an event loop of its
		// own.
		shell.open();

		// Resize and Move each save all four geometry values, so the preferences track the window
		// continuously rather than only at close.
		shell.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event event) {
				saveSize();
			}
		});

		shell.addListener(SWT.Move, new Listener() {
			public void handleEvent(Event event) {
				saveSize();
			}
		});

		shell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				saveSize();
				try {
					Preferences prefs = Preferences
							.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
					// Marks the panel as hidden in the "view" group before telling the owner; if
					// saving throws, hideNotes is skipped and the error is shown.
					prefs.save("view", "notesPanel", "no"); //$NON-NLS-1$ //$NON-NLS-2$
					owner.hideNotes();
				} catch (Exception e) {
					MessageBox box = new MessageBox(shell, SWT.ERROR | SWT.OK);
					box.setMessage(e.getMessage());
					box.open();
				}
			}
		});
	}

	void removeNote() {
		// A null segments reference on the owner means no document is loaded; addNote and editNote
		// use the same guard, so all three actions do nothing then.
		if (owner.segments == null) {
			return;
		}
		CTabItem item = folder.getSelection();
		if (item != null) {
			// The Element stored by addNote or displayNotes links the tab to the owner's model;
			// deleteNote only runs when one is present.
			Element n = (Element) item.getData();
			if (n != null) {
				owner.deleteNote(n);
				owner.setSaved(false);
			}
			// The tab is removed even when it carried no Element.
			item.dispose();
		}
	}

	void editNote() {
		if (owner.segments == null) {
			return;
		}
		CTabItem item = folder.getSelection();
		if (item != null) {
			Element n = (Element) item.getData();
			// The editor opens pre-filled with the note's current text; only a non-cancelled
			// result is written to the Element and to the tab's text control.
			NoteEditor editor = new NoteEditor(shell, n.getText());
			editor.open();
			if (!editor.wasCancelled()) {
				n.setText(editor.getNote());
				owner.setSaved(false);
				StyledText text = (StyledText) item.getControl();
				text.setText(editor.getNote());
			}
		}
	}

	void addNote() {
		if (owner.segments == null) {
			return;
		}
		NoteEditor editor = new NoteEditor(shell, ""); //$NON-NLS-1$
		editor.open();
		if (!editor.wasCancelled()) {
			// The owner creates the Element, and the tab shows that Element's text rather than the
			// raw editor string.
			Element n = owner.addNote(editor.getNote());
			owner.setSaved(false);
			CTabItem item = new CTabItem(folder, SWT.NONE);
			MessageFormat mf = new MessageFormat(Messages
					.getString("NotesPanel.30")); //$NON-NLS-1$
			Object[] args = new Object[1];
			// The label number is the item count after the new tab exists: with two tabs, the new
			// one gets 3. After a removal a number can repeat, for example 1 and 3 remaining and a
			// new tab also labelled 3.
			args[0] = "" + (folder.getItemCount()); //$NON-NLS-1$
			item.setText(mf.format(args));
			StyledText note = new StyledText(folder, SWT.WRAP | SWT.BORDER
					| SWT.V_SCROLL | SWT.READ_ONLY);
			note.setText(n.getText());
			item.setControl(note);
			item.setData(n);
			folder.setSelection(item);
		}
	}

	private void saveSize() {
		try {
			// Each of the four values is saved by its own call; an exception stops the remaining
			// saves and is shown in a message box.
			Point size = shell.getSize();
			Point location = shell.getLocation();
			Preferences prefs = Preferences.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
			prefs.save("notesPanel", "size-x", "" + size.x); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			prefs.save("notesPanel", "size-y", "" + size.y); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			prefs.save("notesPanel", "location-x", "" + location.x); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			prefs.save("notesPanel", "location-y", "" + location.y); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} catch (Exception e) {
			MessageBox box = new MessageBox(shell, SWT.ERROR | SWT.OK);
			box.setMessage(e.getMessage());
			box.open();
		}
	}

	public void displayNotes(List<Element> children) {
		CTabItem[] items = folder.getItems();
		// The controls are disposed explicitly as well as the items, so the old StyledText widgets
		// do not stay in the folder.
		for (int i = 0; i < items.length; i++) {
			if (items[i].getControl() != null) {
				items[i].getControl().dispose();
			}
			items[i].dispose();
		}
		for (int i = 0; i < children.size(); i++) {
			Element n = children.get(i);
			CTabItem item = new CTabItem(folder, SWT.NONE);
			MessageFormat mf = new MessageFormat(Messages
					.getString("NotesPanel.44")); //$NON-NLS-1$
			Object[] args = new Object[1];
			// Labels are 1-based, so the list's first Element shows as tab 1.
			args[0] = "" + (i + 1); //$NON-NLS-1$
			item.setText(mf.format(args));
			StyledText note = new StyledText(folder, SWT.WRAP | SWT.BORDER
					| SWT.V_SCROLL | SWT.READ_ONLY);
			note.setText(n.getText());
			if (font != null) {
				note.setFont(font);
			}
			item.setControl(note);
			item.setData(n);
		}
		// An empty list leaves the folder without tabs and nothing selected.
		if (children.size() > 0) {
			folder.setSelection(0);
		}
	}

	public void close() {
		// The guard avoids calling close on a shell that is already disposed, for example after
		// the user has closed the panel.
		if (!shell.isDisposed()) {
			shell.close();
		}
	}

	public void showNext() {
		int count = folder.getItemCount();
		// With zero or one tab there is nothing to cycle. With three tabs, selection index 2 wraps
		// to 0.
		if (count > 1) {
			int i = folder.getSelectionIndex();
			if (i < count - 1) {
				folder.setSelection(i + 1);
			} else {
				folder.setSelection(0);
			}
		}
	}

	public void showPrevious() {
		int count = folder.getItemCount();
		if (count > 1) {
			int i = folder.getSelectionIndex();
			// From index 0 the selection wraps to the last tab, e.g. index 2 of three.
			if (i > 0) {
				folder.setSelection(i - 1);
			} else {
				folder.setSelection(count - 1);
			}
		}
	}

	public void setFont(Font systemFont) {
		this.font = systemFont;
		// Only the selected tab is updated immediately; the other tabs get the font when
		// displayNotes rebuilds them.
		CTabItem item = folder.getSelection();
		if (item != null) {
			StyledText ctrl = (StyledText) item.getControl();
			ctrl.setFont(font);
		}
	}
}
