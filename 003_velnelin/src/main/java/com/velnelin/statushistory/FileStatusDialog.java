/*
 * Shows the status history stored in an open document as a two-column table of description and
 * date. It lets the user add a new entry or open an HTML report of the entries. The history is
 * read through FileStatusModel into the status field when the dialog is built. Adding an entry
 * fills its word counts from the document, writes it into the document, re-reads the field,
 * appends one table row and marks the owner as unsaved. Callers construct the dialog and then call
 * show, which blocks until the window closes.
 */
package com.velnelin.statushistory;

import com.velnelin.conversion.RepetitionAnalysis;
import com.velnelin.dialogs.ProgressDialog;
import com.velnelin.swordfish.Swordfish;
import com.velnelin.xml.Document;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Generates a Dialog with information about the file permanent history
 */
public class FileStatusDialog extends Dialog{

  Shell shell;
  Display display;
  Table values;
  Document document;
  String configFile;
  /**
   * Snapshot of the document's history. It is null when the document holds none, and it is
   * replaced after each addition so the report button sees the new entry.
   */
  Status[] status;

  public FileStatusDialog(Shell parent, final Swordfish owner,
    final String fileName, Document doc, String configFile) {
    super(parent,SWT.NONE);

    document=doc;
    this.configFile=configFile;
    // getStatistics may return null; both the report button and the row filling below check for
    // that.
    status = FileStatusModel.getStatistics(document);

    shell = new Shell(parent,SWT.DIALOG_TRIM);
		shell.setText(Messages.getString("FileStatusDialog.0")); //$NON-NLS-1$
    shell.setLayout(new GridLayout());
    display = shell.getDisplay();

    values = new Table(shell,    SWT.BORDER 
                               | SWT.FULL_SELECTION
                               | SWT.V_SCROLL
                               | SWT.H_SCROLL);
    GridData mainData = new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
    // Sizes the table to about seven rows before the shell is packed.
    mainData.heightHint = values.getItemHeight()*7;
    values.setLayoutData(mainData);
    values.setLinesVisible(true);
    values.setHeaderVisible(true);

    TableColumn desc = new TableColumn(values, SWT.NONE);
    desc.setText(Messages.getString("FileStatusDialog.1")); //$NON-NLS-1$
    TableColumn date = new TableColumn(values, SWT.NONE);
    date.setText(Messages.getString("FileStatusDialog.2")); //$NON-NLS-1$

    Composite bottom = new Composite(shell,SWT.BORDER);
    bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    bottom.setLayout(new GridLayout(3,true));

    Button viewButton = new Button(bottom, SWT.PUSH);
    viewButton.setText(Messages.getString("FileStatusDialog.3")); //$NON-NLS-1$
    viewButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    viewButton.addSelectionListener( new SelectionAdapter(){
      @Override
      public void widgetSelected(SelectionEvent event){
        try{
          // With no history yet, a warning is shown instead of a report.
          if(status != null){
            RepetitionAnalysis.generateStatusHistoryView(status, fileName);
            // The launched path is the source file name plus .status.html, turned into a file URL
            // for Program.launch, so it must match where generateStatusHistoryView writes its
            // output.
            Program.launch((new File(fileName+".status.html")).toURI().toURL().toString()); //$NON-NLS-1$
          }else{
            MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);
            box.setMessage(Messages.getString("FileStatusDialog.6")); //$NON-NLS-1$
            box.open();
          }
        } catch(Exception e){
          e.printStackTrace();
          MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
          box.setMessage(e.getMessage());
          box.open();
        }
      }
    });
    Button addButton = new Button(bottom, SWT.PUSH);
    addButton.setText(Messages.getString("FileStatusDialog.7")); //$NON-NLS-1$
    addButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    addButton.addSelectionListener( new SelectionAdapter(){
      @Override
      public void widgetSelected(SelectionEvent event){
        StatusCreatorDialog creator = new StatusCreatorDialog(shell);
        // Nothing changes unless the user confirmed. On OK getStatistic is non-null, because the
        // creator sets OK only after building the Status.
        if(creator.show() == SWT.OK){
          Status newStat = creator.getStatistic();
          // Order matters: the counts are filled before addStatistic writes the entry into the
          // document, and status is re-read afterwards so the field includes it. If the document
          // had no history yet, addStatistic creates it.
          populateStatistic(newStat, document);
          FileStatusModel.addStatistic(document, newStat);
          status = FileStatusModel.getStatistics(document);
          TableItem item = new TableItem(values, SWT.NONE);
          String[] data = new String[2];
          data[0] = newStat.getDescription();
          data[1] = newStat.getDate();
          item.setText(data);
          // The history lives inside the document, so adding an entry marks the owner's document
          // as changed.
          owner.setSaved(false);
        }
      }
    });
    Button closeButton = new Button(bottom, SWT.PUSH| SWT.CANCEL);
    closeButton.setText(Messages.getString("FileStatusDialog.8")); //$NON-NLS-1$
    closeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    closeButton.addSelectionListener( new SelectionAdapter(){
      @Override
      public void widgetSelected(SelectionEvent event){
        shell.close();
      }
    });

    shell.pack();

    // Column widths are set after pack so the table's client area has its final size; each column
    // takes half.
    desc.setWidth(values.getClientArea().width / 2);
    date.setWidth(values.getClientArea().width / 2);

    // Rows are added in the order the history stores them.
    if(status!= null){
      for(int i=0; i<status.length; i++){
        String[] data = new String[2];
        data[0]=status[i].getDescription();
        data[1]=status[i].getDate();
        TableItem item = new TableItem(values,SWT.NONE);
        item.setText(data);
      }
    }
  }


  /**
   * Runs the word analysis on doc while a progress dialog without bars is shown, then copies ten
   * counts into statistic. The array must have at least ten entries. Index 0 is new words, 2 is
   * repeated, 7 is total, 8 is approved and 9 is translated; indices 1 and 3 to 6 fill range
   * counts 0 to 4.
   */
  public void populateStatistic(Status statistic, Document doc) {
    ProgressDialog dialog = new ProgressDialog(
      shell,
      Messages.getString("FileStatusDialog.9"), 
      Messages.getString("FileStatusDialog.10"), 
      ProgressDialog.NO_BARS);
    dialog.open();

    int[] data = RepetitionAnalysis.analyseWords(doc);

    statistic.setNewWords(data[0]);
    statistic.setRange0Count(data[1]);
    statistic.setRepeated(data[2]);
    statistic.setRange1Count(data[3]);
    statistic.setRange2Count(data[4]);
    statistic.setRange3Count(data[5]);
    statistic.setRange4Count(data[6]);
    statistic.setTotalWords(data[7]);
    statistic.setApproved(data[8]);
    statistic.setTranslated(data[9]);

    dialog.close();
  }

  public void show(){
    // Runs the SWT event loop until the shell is disposed, so the call returns only after the
    // window closes.
    shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
        display.sleep();
      }
		}
  }
}
