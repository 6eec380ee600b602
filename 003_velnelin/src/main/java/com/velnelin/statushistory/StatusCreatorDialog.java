/*
 * Asks the user for a description and a date for a new status entry, with the date prefilled with
 * the current time, and records whether the user confirmed. Callers construct it and call show,
 * which blocks until the window closes and returns SWT.OK or SWT.CANCEL. On OK they read the built
 * Status through getStatistic.
 */
package com.velnelin.statushistory;

import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class StatusCreatorDialog extends Dialog{

  Shell shell;
  Display display;
  Status resultData = null;
  /**
   * Starts as CANCEL so that closing the window from its title bar also counts as cancel and
   * leaves resultData null.
   */
  int result = SWT.CANCEL;

  public StatusCreatorDialog(Shell parent) {
    super(parent,SWT.NONE);
		shell = new Shell(parent,SWT.DIALOG_TRIM);
		shell.setText(Messages.getString("StatusCreatorDialog.0")); //$NON-NLS-1$
    shell.setLayout(new GridLayout());
    display = shell.getDisplay();

    Composite dataComposite = new Composite(shell,SWT.NONE);
    dataComposite.setLayout(new GridLayout(2,false));
    dataComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    Label descriptionLabel = new Label(dataComposite, SWT.NONE);
    descriptionLabel.setText(Messages.getString("StatusCreatorDialog.6")); //$NON-NLS-1$
    final Text description = new Text(dataComposite, SWT.BORDER);
    description.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    Label dateLabel = new Label(dataComposite, SWT.NONE);
    dateLabel.setText(Messages.getString("StatusCreatorDialog.7")); //$NON-NLS-1$
    final Text date = new Text(dataComposite, SWT.BORDER);
    date.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    Date cdate = new Date();
    // The date field holds Date.toString text, and whatever the user types is kept as free text
    // without parsing.
    date.setText(cdate.toString());

    Composite bottom = new Composite(shell,SWT.BORDER);
    bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    bottom.setLayout(new GridLayout(2,true));

    Button OKButton = new Button(bottom, SWT.PUSH);
    OKButton.setText(Messages.getString("StatusCreatorDialog.1")); //$NON-NLS-1$
    OKButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    OKButton.addSelectionListener( new SelectionAdapter(){
      @Override
      public void widgetSelected(SelectionEvent event){
        // Both fields must be non-empty, though whitespace alone passes this check. On failure the
        // dialog stays open for correction.
        if(description.getText().equals("") || date.getText().equals("")){ //$NON-NLS-1$ //$NON-NLS-2$
          MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);
          box.setMessage(Messages.getString("StatusCreatorDialog.4")); //$NON-NLS-1$
          box.open();
          return;
        }
        resultData = new Status(description.getText(), date.getText());
        // result is set before closing so that show, which returns once the shell is disposed,
        // sees OK.
        result= SWT.OK;
        shell.close();
      }
    });
    Button cancelButton = new Button(bottom, SWT.PUSH| SWT.CANCEL);
    cancelButton.setText(Messages.getString("StatusCreatorDialog.5")); //$NON-NLS-1$
    cancelButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    cancelButton.addSelectionListener( new SelectionAdapter(){
      @Override
      public void widgetSelected(SelectionEvent event){
        result=SWT.CANCEL;
        shell.close();
      }
    });

		shell.pack();
  }


  /**
   * Null unless OK was pressed with both fields filled.
   */
  public Status getStatistic(){
    return resultData;
  }

  public int show(){
    shell.open();
		// Blocks in the event loop until a button or the title bar closes the shell, then returns
		// the choice the buttons recorded.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
        display.sleep();
      }
		}
    return result;
  }
}
