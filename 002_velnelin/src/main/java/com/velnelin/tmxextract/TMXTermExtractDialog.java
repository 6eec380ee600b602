/*
 * Collects a TMX source path, a glossary target path, source and target languages, word-count and
 * frequency bounds and a stop-word choice, then runs the extraction when Extract is pressed. The
 * Extract handler checks the inputs, runs TermTransExtractor while a ProgressDialog is open, lets
 * the user review the pairs in ExtractedTermsEditor and writes the reviewed pairs with
 * Exporter.fileWrite. Widgets are built in the constructor, and show() then blocks in the SWT
 * event loop until the shell is disposed. The listeners set the shared fields cancelled and
 * openFileName, which the caller reads through wasCancelled() and getFileName() after show()
 * returns.
 */
package com.velnelin.tmxextract;

import com.velnelin.dialogs.ProgressDialog;
import com.velnelin.stopwords.StopWordEditor;
import com.velnelin.util.DirectoryTracker;
import com.velnelin.util.TextUtil;

import java.io.IOException;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class TMXTermExtractDialog extends Dialog {

    /**
     * Own top-level dialog shell, created in the constructor; every listener closes this shell,
     * which ends the loop in show().
     */
    Shell shell;

    /**
     * Stays null unless an export succeeds with the open-file checkbox ticked; the Close button
     * resets it to null.
     */
    String openFileName = null;
    /**
     * Display of the shell, pumped by show() until the shell is disposed.
     */
    Display display;

    private Text sourceNameText;
    private Text targetNameText;
    private Combo sourceLangsCombo;

    // extraction parameters and their GUI components
    private Spinner numMinW;
    private Spinner numMaxW;
    private Spinner numMinF;
    private Spinner numMaxF;
    /**
     * Starts true, and only the Extract handler sets it false, so closing with Close or the
     * window's close box reports a cancel.
     */
    private boolean cancelled = true;

    public TMXTermExtractDialog(Shell parent) {
        super(parent, SWT.NONE);

        // Because the whole widget tree is built here, the dialog is complete before show() is
        // called.
        shell = new Shell(parent, SWT.DIALOG_TRIM);
        display = shell.getDisplay();
        shell.setLayout(new GridLayout());

        shell.setText(Messages.getString("TMXTermExtractDialog.0")); //$NON-NLS-1$

        Composite filesComposite = new Composite(shell, SWT.NONE);
        // Three columns per row: label, input field, browse button; the language combos span the
        // last two columns.
        filesComposite.setLayout(new GridLayout(3, false));
        filesComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Label sourceNameLabel = new Label(filesComposite, SWT.NONE);
        sourceNameLabel.setText(Messages.getString("TMXTermExtractDialog.1")); //$NON-NLS-1$
        sourceNameText = new Text(filesComposite, SWT.BORDER);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        // Sets the preferred width of the shared middle column, so the target field, which fills
        // that column, gets the same width after pack().
        data.widthHint = 200;
        sourceNameText.setLayoutData(data);

        Button browseSource = new Button(filesComposite, SWT.PUSH);
        browseSource.setText(Messages.getString("TMXTermExtractDialog.2")); //$NON-NLS-1$
        browseSource.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                FileDialog fd = new FileDialog(shell, SWT.OPEN);
                String[] extensions = new String[2];
                extensions[0] = "*.tmx"; //$NON-NLS-1$
                extensions[1] = "*.*"; //$NON-NLS-1$
                String[] names = new String[2];
                names[0] = Messages.getString("TMXTermExtractDialog.3"); //$NON-NLS-1$
                names[1] = Messages.getString("TMXTermExtractDialog.4"); //$NON-NLS-1$
                // Both browse buttons read and save the same DirectoryTracker key, so a folder
                // picked in one dialog is offered by the other.
                fd.setFilterPath(DirectoryTracker.lastDirectory("anchovy.xml")); //$NON-NLS-1$
                fd.setFilterExtensions(extensions);
                fd.setFilterNames(names);
                String name = fd.open();
                // A null name means the file dialog was cancelled, so the fields are left as they
                // were.
                if (name == null) {
                    fd = null;
                    return;
                }
                DirectoryTracker.saveDirectory(fd.getFilterPath(), "anchovy.xml"); //$NON-NLS-1$
                sourceNameText.setText(name);
                // The target is filled in only while it is empty, so a target the user already
                // chose is not overwritten; for example "/data/mem.tmx" proposes "/data/mem.gls".
                if (targetNameText.getText().equals("")) { //$NON-NLS-1$
                    // files without an extension keep their full name
                    int dot = name.lastIndexOf("."); //$NON-NLS-1$
                    String baseName = dot < 0 ? name : name.substring(0, dot);
                    targetNameText.setText(baseName + ".gls"); //$NON-NLS-1$
                }
                fd = null;
            }
        });

        Label targetNameLabel = new Label(filesComposite, SWT.NONE);
        targetNameLabel.setText(Messages.getString("TMXTermExtractDialog.7")); //$NON-NLS-1$
        targetNameText = new Text(filesComposite, SWT.BORDER);
        targetNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Button browseTarget = new Button(filesComposite, SWT.PUSH);
        browseTarget.setText(Messages.getString("TMXTermExtractDialog.8")); //$NON-NLS-1$
        browseTarget.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                FileDialog fd = new FileDialog(shell, SWT.SAVE);

                String[] names = new String[2];
                names[0] = Messages.getString("TMXTermExtractDialog.9"); //$NON-NLS-1$
                names[1] = Messages.getString("TMXTermExtractDialog.10"); //$NON-NLS-1$
                String[] extensions = new String[2];
                extensions[0] = "*.gls"; //$NON-NLS-1$
                extensions[1] = "*.*"; //$NON-NLS-1$

                fd.setFilterPath(DirectoryTracker.lastDirectory("anchovy.xml")); //$NON-NLS-1$
                fd.setFilterNames(names);
                fd.setFilterExtensions(extensions);
                String name = fd.open();
                if (name == null) {
                    return;
                }
                targetNameText.setText(name);
                // Only reached after a file was chosen, so a cancelled save dialog does not change
                // the remembered folder.
                DirectoryTracker.saveDirectory(fd.getFilterPath(), "anchovy.xml"); //$NON-NLS-1$
            }
        });

        Label sourceLang = new Label(filesComposite, SWT.NONE);
        sourceLang.setText(Messages.getString("TMXTermExtractDialog.11")); //$NON-NLS-1$
        // READ_ONLY means the text is either empty or one of the listed language names, which is
        // what the empty-text check in the Extract handler relies on.
        sourceLangsCombo = new Combo(filesComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        data.horizontalSpan = 2;
        sourceLangsCombo.setLayoutData(data);
        sourceLangsCombo.setItems(TextUtil.getLanguageNames());

        Label targetLang = new Label(filesComposite, SWT.NONE);
        targetLang.setText(Messages.getString("TMXTermExtractDialog.12")); //$NON-NLS-1$
        // Kept local instead of in a field; the Extract listener below captures it.
        Combo targetLangsCombo = new Combo(filesComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        data.horizontalSpan = 2;
        targetLangsCombo.setLayoutData(data);
        targetLangsCombo.setItems(TextUtil.getLanguageNames());

        Composite optionsComposite = new Composite(shell, SWT.NONE);
        optionsComposite.setLayout(new GridLayout(2, false));
        optionsComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Final so the Extract listener can read it; its state is read only when Extract is
        // pressed.
        final Button useStopw = new Button(optionsComposite, SWT.CHECK);
        useStopw.setText(Messages.getString("TMXTermExtractDialog.13")); //$NON-NLS-1$
        useStopw.setSelection(true);

        Button stopWords = new Button(optionsComposite, SWT.PUSH);
        stopWords.setText(Messages.getString("TMXTermExtractDialog.14")); //$NON-NLS-1$
        stopWords.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        stopWords.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Any exception while building or showing the stop-word editor is reported in a
                // warning box instead of escaping the listener; the editor opens whether or not
                // the checkbox above is ticked.
                try {
                    StopWordEditor editor = new StopWordEditor(shell);
                    editor.show();
                } catch (Exception ex) {
                    MessageBox abox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
                    abox.setMessage(ex.getMessage());
                    abox.open();
                }
                return;
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                // do nothing
            }
        });

        Label minwLabel = new Label(optionsComposite, SWT.NONE);
        minwLabel.setText(Messages.getString("TMXTermExtractDialog.15")); //$NON-NLS-1$
        // The word-count spinners keep SWT's default range of 0 to 100.
        numMinW = new Spinner(optionsComposite, SWT.BORDER);
        numMinW.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // These initial selections (1, 5, 3, 100) are passed unchanged to the extractor if the
        // user edits nothing. The frequency spinners have no upper limit, unlike SWT's default
        // range of 0 to 100.
        numMinW.setSelection(1);

        Label maxwLabel = new Label(optionsComposite, SWT.NONE);
        maxwLabel.setText(Messages.getString("TMXTermExtractDialog.16")); //$NON-NLS-1$
        numMaxW = new Spinner(optionsComposite, SWT.BORDER);
        numMaxW.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        numMaxW.setSelection(5);

        Label minfLabel = new Label(optionsComposite, SWT.NONE);
        minfLabel.setText(Messages.getString("TMXTermExtractDialog.17")); //$NON-NLS-1$
        numMinF = new Spinner(optionsComposite, SWT.BORDER);
        numMinF.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // The maximum is raised before the selection is set because a Spinner clamps its selection
        // to its current range, so a default above 100 set first would be cut to 100.
        numMinF.setMaximum(Integer.MAX_VALUE);
        numMinF.setSelection(3);

        Label maxfLabel = new Label(optionsComposite, SWT.NONE);
        maxfLabel.setText(Messages.getString("TMXTermExtractDialog.18")); //$NON-NLS-1$
        numMaxF = new Spinner(optionsComposite, SWT.BORDER);
        numMaxF.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        numMaxF.setMaximum(Integer.MAX_VALUE);
        numMaxF.setSelection(100);

        // Only decides whether a successful export stores the target path in openFileName.
        final Button openFile = new Button(shell, SWT.CHECK);
        openFile.setText(Messages.getString("TMXTermExtractDialog.19")); //$NON-NLS-1$
        openFile.setSelection(true);
        data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        data.horizontalSpan = 2;
        openFile.setLayoutData(data);

        Composite bottom = new Composite(shell, SWT.BORDER);
        // Two equal-width columns, so Extract and Close get the same width.
        bottom.setLayout(new GridLayout(2, true));
        bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Button extractButton = new Button(bottom, SWT.PUSH);
        extractButton.setText(Messages.getString("TMXTermExtractDialog.20")); //$NON-NLS-1$
        extractButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        extractButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {

                // The checks run in order: source path, target path, source language, target
                // language; the first empty one shows a warning and returns with the dialog still
                // open. Paths are not checked for existence here.
                if (sourceNameText.getText().equals("")) { //$NON-NLS-1$
                    MessageBox abox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
                    abox.setMessage(Messages.getString("TMXTermExtractDialog.22")); //$NON-NLS-1$
                    abox.open();
                    return;
                }
                if (targetNameText.getText().equals("")) { //$NON-NLS-1$
                    MessageBox abox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
                    abox.setMessage(Messages.getString("TMXTermExtractDialog.24")); //$NON-NLS-1$
                    abox.open();
                    return;
                }
                if (sourceLangsCombo.getText().equals("")) { //$NON-NLS-1$
                    MessageBox abox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
                    abox.setMessage(Messages.getString("TMXTermExtractDialog.26")); //$NON-NLS-1$
                    abox.open();
                    return;
                }
                if (targetLangsCombo.getText().equals("")) { //$NON-NLS-1$
                    MessageBox abox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
                    abox.setMessage(Messages.getString("TMXTermExtractDialog.28")); //$NON-NLS-1$
                    abox.open();
                    return;
                }

                // Both combos hold the same list of names, so each is mapped to a code in the same
                // way.
                String srcLang = TextUtil.getLanguageCode(sourceLangsCombo.getText());
                String tgtLang = TextUtil.getLanguageCode(targetLangsCombo.getText());

                ProgressDialog dialog = new ProgressDialog(shell, Messages.getString("TMXTermExtractDialog.29"), Messages.getString("TMXTermExtractDialog.30"), //$NON-NLS-1$ //$NON-NLS-2$
                        ProgressDialog.DOUBLE_BARS);
                // The extraction runs on the UI thread inside this handler, and the progress
                // dialog is handed to compTerms so the run can report to it.
                dialog.open();
                dialog.updateProgressMessage(Messages.getString("TMXTermExtractDialog.31")); //$NON-NLS-1$

                Vector<TermTrans> result;
                try {
                    // Reading the TMX can fail too, so it runs inside the try.
                    TermTransExtractor extractor = new TermTransExtractor(sourceNameText.getText(), "catalog/catalog.xml",
                            srcLang, tgtLang, numMinW.getSelection(), numMaxW.getSelection(), numMinF.getSelection(), numMaxF.getSelection(), 10);
                    // Assigned before compTerms runs so the computation sees the checkbox state.
                    extractor.useStopWords = useStopw.getSelection();
                    result = extractor.compTerms(dialog);
                } catch (Exception ex) {
                    // On any failure the progress dialog is closed, the localized message is shown
                    // and the handler returns, leaving this dialog open with cancelled still true.
                    ex.printStackTrace();
                    dialog.close();
                    MessageBox abox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                    abox.setMessage(ex.getLocalizedMessage());
                    abox.open();
                    return;
                }
                // Closed here only on the success path; the failure path closes it in the catch
                // above.
                dialog.close();

                // The pairs written later are the ones returned by the editor's getItems(), not
                // the raw result vector.
                ExtractedTermsEditor list = new ExtractedTermsEditor(shell, result, srcLang, tgtLang);
                list.show();

                // When the review is cancelled nothing is written, but the code below still sets
                // cancelled to false and closes the shell.
                if (!list.wasCancelled()) {
                    Vector<TermTrans> ti = list.getItems();
                    try {
                        // An empty list shows an error and returns without closing, so cancelled
                        // stays true and the dialog remains open.
                        if (ti.size() == 0) {
                            MessageBox abox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                            abox.setMessage(Messages.getString("TMXTermExtractDialog.32")); //$NON-NLS-1$
                            abox.open();
                            return;
                        }
                        // A nonzero status from fileWrite is turned into an IOException so the
                        // same catch reports it.
                        if (Exporter.fileWrite(targetNameText.getText(), srcLang, tgtLang, ti) != 0) {
                            throw new IOException(Messages.getString("TMXTermExtractDialog.35")); //$NON-NLS-1$
                        }
                        MessageBox abox = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
                        abox.setMessage(Messages.getString("TMXTermExtractDialog.33")); //$NON-NLS-1$
                        abox.open();
                        // Reached only after fileWrite returned 0, so a failed export never hands
                        // a path to the caller.
                        if (openFile.getSelection()) {
                            openFileName = targetNameText.getText();
                        } else {
                            openFileName = null;
                        }
                    } catch (Exception ex) {
                        // After the error box, control continues past this block, so the dialog
                        // still closes with cancelled set to false.
                        ex.printStackTrace();
                        MessageBox abox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                        abox.setMessage(ex.getLocalizedMessage());
                        abox.open();
                    }
                }

                // Reached after a successful export, a cancelled review or a failed export; only
                // the early returns above skip it.
                cancelled = false;
                shell.close();
            }
        });

        Button close = new Button(bottom, SWT.PUSH);
        close.setText(Messages.getString("TMXTermExtractDialog.34")); //$NON-NLS-1$
        close.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        close.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Clears any stored path; cancelled is not touched and stays true.
                openFileName = null;
                shell.close();
            }
        });
        // Sizes the shell to its widgets' preferred sizes, including the width hint of the source
        // field.
        shell.pack();
    }

    /**
     * Opens the shell and dispatches events until one of the listeners closes it; the caller
     * should read wasCancelled() and getFileName() only after this returns.
     */
    public void show() {
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    /**
     * True unless Extract got past its checks and reached the end of its handler.
     */
    public boolean wasCancelled() {
        return cancelled;
    }

    /**
     * Null after Close, a cancelled review, a failed export, or when the open-file box was
     * unticked.
     */
    public String getFileName() {
        return openFileName;
    }
}
