/*
 * Shows an editable, scrollable list of files in a five-column grid: row number, check box, file
 * name, format and character set. Callers add files with addFile, optionally between
 * setBulkLoad(true) and setBulkLoad(false) followed by a final layout() call, so the grid is
 * resized only once. Each row holds a FileData that its two combos update in place, and getFiles
 * hands back those same objects. The header check box sets every row's box, and deleteChecked
 * rebuilds the table from the unchecked rows.
 */
package com.velnelin.projects;

import com.velnelin.conversion.EncodingResolver;
import com.velnelin.conversion.FileFormats;
import com.velnelin.util.TextUtil;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class FilesTable extends ScrolledComposite {

	/**
	 * Inner composite that carries the grid; it is the scrolled content and is the parent of every
	 * header and row widget.
	 */
	private Composite holder;
	private Color white;
	private Color yellow;

	/**
	 * Directory shared by all rows so far: empty before the first row, then the first file's
	 * parent, and "-" once any file has a different parent.
	 */
	private String currDir;

	private Vector<TableRow> rows;
	/**
	 * While true, layout() returns at once, so adding many rows does not resize the grid after
	 * each one.
	 */
	private boolean bulkLoad;

	/**
	 * Header check box; new rows copy its state, and toggling it sets every existing row.
	 */
	private Button checkButton;

	/**
	 * Name, format and character set of one listed file; the row's combos overwrite type and
	 * charSet as the user picks values.
	 */
	protected class FileData {
		private String name;
		private String type;
		private String charSet;

		public FileData(String name, String type, String charSet) {
			this.name = name;
			this.type = type;
			this.charSet = charSet;
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		public String getCharSet() {
			return charSet;
		}

		public void setCharSet(String value) {
			this.charSet = value;
		}

		public void setType(String value) {
			this.type = value;
		}
	}

	/**
	 * One grid row; its five widgets are created in column order, so construction order fixes
	 * where each appears in the five-column layout.
	 */
	protected class TableRow {

		private Label number;
		private Button check;
		private Label nameLabel;
		private Combo typeCombo;
		private Combo charSetCombo;
		private FileData data;

		public TableRow(FileData fdata) {
			this.data = fdata;
			number = new Label(holder, SWT.CENTER);
			// Runs before the row is added to rows, so size() counts earlier rows; the third row
			// sees 2 and shows "03", while the hundredth shows "100" unpadded.
			number.setText(rows.size() + 1 + "");
			while (number.getText().length() < 2) {
				number.setText("0" + number.getText());
			}
			number.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			check = new Button(holder, SWT.CHECK);
			check.setSelection(checkButton.getSelection());

			nameLabel = new Label(holder, SWT.NONE);
			File f = new File(data.getName());
			// A short name with the full path as tooltip is shown only while all files so far
			// share one parent; once they differ, currDir is "-" and full paths are shown.
			if (currDir.equals("")) {
				currDir = f.getParent();
			}
			if (!currDir.equals(f.getParent())) {
				currDir = "-";
			}
			if (currDir.equals(f.getParent())) {
				nameLabel.setText(f.getName());
				nameLabel.setToolTipText(data.getName());
			} else {
				nameLabel.setText(data.getName());
			}
			nameLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			typeCombo = new Combo(holder, SWT.DROP_DOWN | SWT.READ_ONLY);
			typeCombo.setItems(FileFormats.formats);
			if (System.getProperty("user.home").startsWith("/Users")) {
				// This is for Mac OS X
				// add an empty first element
				typeCombo.add("", 0);
			}
			// The initial value is set before the listener is added, so it triggers no charset
			// guess.
			if (data.getType() != null && !data.getType().equals("")) {
				typeCombo.setText(data.getType());
			} else {
				typeCombo.setText("");
			}
			typeCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			typeCombo.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent arg0) {
					data.setType(typeCombo.getText());
					// A charset is guessed only when none is set, so a user's choice is never
					// overwritten by a later format change.
					if (data.getCharSet() == null || data.getCharSet().equals("")) {
						// guess charset
						String set = EncodingResolver.getEncoding(data.getName(), typeCombo.getText());
						if (set != null) {
							charSetCombo.setText(set);
							data.setCharSet(set);
						}
					}
					// Yellow marks a row whose format or charset is still blank; white means both
					// are filled.
					if (data.getType() == null || data.getType().equals("") || data.getCharSet() == null || data
							.getCharSet().equals("")) {
						number.setBackground(yellow);
						check.setBackground(yellow);
						nameLabel.setBackground(yellow);
					} else {
						number.setBackground(white);
						check.setBackground(white);
						nameLabel.setBackground(white);
					}
					layout();
				}
			});

			charSetCombo = new Combo(holder, SWT.DROP_DOWN | SWT.READ_ONLY);
			charSetCombo.setItems(TextUtil.getPageCodes());
			if (System.getProperty("user.home").startsWith("/Users")) {
				// This is for Mac OS X
				// add an empty first element
				charSetCombo.add("", 0);
			}
			if (data.getCharSet() != null && !data.getCharSet().equals("")) {
				charSetCombo.setText(data.getCharSet());
			} else {
				charSetCombo.setText("");
			}
			charSetCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			charSetCombo.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent arg0) {
					data.setCharSet(charSetCombo.getText());
					if (data.getType() == null || data.getType().equals("") || data.getCharSet() == null || data
							.getCharSet().equals("")) {
						number.setBackground(yellow);
						check.setBackground(yellow);
						nameLabel.setBackground(yellow);
					} else {
						number.setBackground(white);
						check.setBackground(white);
						nameLabel.setBackground(white);
					}
					layout();
				}
			});

			// Paints the starting state, since neither listener has fired yet.
			if (data.getType() == null || data.getType().equals("") || data.getCharSet() == null || data.getCharSet()
					.equals("")) {
				number.setBackground(yellow);
				check.setBackground(yellow);
				nameLabel.setBackground(yellow);
			} else {
				number.setBackground(white);
				check.setBackground(white);
				nameLabel.setBackground(white);
			}
		}

		/**
		 * Disposes the widgets but leaves the row in rows; callers must remove it themselves.
		 */
		public void dispose() {
			number.dispose();
			check.dispose();
			nameLabel.dispose();
			typeCombo.dispose();
			charSetCombo.dispose();
		}

		public void setChecked(boolean value) {
			check.setSelection(value);
		}

		public boolean isChecked() {
			return check.getSelection();
		}

		public FileData getFileData() {
			return data;
		}
	}

	/**
	 * Builds the grid with its header row, then the two colours used to mark complete and
	 * incomplete rows.
	 */
	public FilesTable(Composite parent, int style) {
		super(parent, style);
		holder = new Composite(this, SWT.NONE);
		holder.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.setContent(holder);
		currDir = "";
		// Five columns match the five widgets each row and the header create.
		GridLayout layout = new GridLayout(5, false);
		layout.verticalSpacing = 1;
		layout.horizontalSpacing = 2;
		layout.marginBottom = 0;
		layout.marginTop = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		holder.setLayout(layout);
		rows = new Vector<>();

		Label numberLabel = new Label(holder, SWT.CENTER | SWT.BORDER);
		numberLabel.setText(" # ");
		numberLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		checkButton = new Button(holder, SWT.CHECK);
		checkButton.setSelection(true);
		// Copies the header state into every row each time it is clicked.
		checkButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				for (int i = 0; i < rows.size(); i++) {
					rows.get(i).check.setSelection(checkButton.getSelection());
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}
		});

		Label nameLabel = new Label(holder, SWT.CENTER | SWT.BORDER);
		nameLabel.setText(Messages.getString("FilesTable.24"));
		GridData textData = new GridData(GridData.FILL_HORIZONTAL);
		// Gives the name column a preferred width of 200 pixels.
		textData.widthHint = 200;
		nameLabel.setLayoutData(textData);

		Label typeLabel = new Label(holder, SWT.CENTER | SWT.BORDER);
		typeLabel.setText(Messages.getString("FilesTable.25"));
		typeLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label charSetLabel = new Label(holder, SWT.CENTER | SWT.BORDER);
		charSetLabel.setText(Messages.getString("FilesTable.26"));
		charSetLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		white = new Color(getDisplay(), 255, 255, 255);
		yellow = new Color(getDisplay(), 237, 239, 92);

		setBackground(white);
		holder.setBackground(white);
		layout();
	}


	/**
	 * Appends a row to the end of the grid and resizes it unless a bulk load is under way.
	 */
	public void addFile(String fileName, String type, String charSet) {
		FileData data = new FileData(fileName, type, charSet);
		rows.add(new TableRow(data));
		layout();
	}

	/**
	 * Returns a new list, but its elements are the rows' own FileData objects, so later combo
	 * edits show through them.
	 */
	public Vector<FileData> getFiles() {
		Vector<FileData> files = new Vector<>();
		Iterator<TableRow> tr = rows.iterator();
		while (tr.hasNext()) {
			files.add(tr.next().getFileData());
		}
		return files;
	}

	/**
	 * Sizes the content to its preferred size but never narrower than the visible area; content
	 * 300 wide in a 500-wide area is stretched to 500.
	 */
	@Override
	public void layout() {
		if (bulkLoad) {
			return;
		}
		holder.layout();
		Point size = holder.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		if (size.x < holder.getParent().getClientArea().width) {
			size.x = holder.getParent().getClientArea().width;
		}
		holder.setSize(size);
		super.layout();
	}

	public void setBulkLoad(boolean value) {
		bulkLoad = value;
	}

	/**
	 * Keeps the unchecked rows' data, disposes every row, then re-adds the kept files, so
	 * numbering restarts at 01 with no gaps.
	 */
	public void deleteChecked() {
		Vector<FileData> files = new Vector<>();
		Iterator<TableRow> tr = rows.iterator();
		while (tr.hasNext()) {
			TableRow row = tr.next();
			if (!row.isChecked()) {
				files.add(row.getFileData());
			}
			row.dispose();
		}
		rows.removeAllElements();
		Iterator<FileData> it = files.iterator();
		while (it.hasNext()) {
			FileData file = it.next();
			// Rebuilt rows take their check state from the header box, not from their earlier
			// state.
			addFile(file.getName(), file.getType(), file.getCharSet());
		}
		layout();
	}

	/**
	 * Disposes every row widget and empties the list; the header row stays.
	 */
	public void deleteAll() {
		Iterator<TableRow> tr = rows.iterator();
		while (tr.hasNext()) {
			TableRow row = tr.next();
			row.dispose();
		}
		rows.removeAllElements();
		layout();
	}
}
