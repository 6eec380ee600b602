/*
 * Lets the user pick a translation memory database and exports it to a temporary TBX file. It then
 * hands that file, the given segments and the lowercased language codes to a ConsistencyResults
 * report. exportDb does the export in two steps: it writes the database as TMX to another
 * temporary file, then transforms that file to TBX with the tmx2tbx.xsl stylesheet through Saxon,
 * reading the TMX with a catalog-aware SAX parser. The dialog's position is saved on every close
 * and restored when the next instance is built.
 */
package com.velnelin.swordfish;

import com.velnelin.dialogs.ProgressDialog;
import com.velnelin.tmserver.DatabaseList;
import com.velnelin.tmserver.SwordfishTM;
import com.velnelin.util.Preferences;
import com.velnelin.xml.Catalogue;
import com.velnelin.xml.CustomErrorHandler;
import com.velnelin.xml.Element;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.s9api.XsltTransformer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ConsistencyDialog extends Dialog {

    /**
     * Catalog path handed to the Catalogue entity resolver in exportDb and passed on to the
     * report.
     */
    String catalog;
    Shell shell;
    /**
     * Kept because the report is opened after this dialog's shell has been disposed and needs a
     * live parent.
     */
    Shell parentShell;
    Display display;
    String sourceLang;
    String targetLang;
    Vector<Element> segments;

    public ConsistencyDialog(final Shell parent, final Swordfish owner, String cat, String srcLang, String tgtLang,
            Vector<Element> segs) throws ParserConfigurationException, IOException, SAXException {
        super(parent, SWT.NONE);
        parentShell = parent;
        // The codes are lowercased once here and used both for the export language list and for
        // the report; a null srcLang or tgtLang throws at this point.
        sourceLang = srcLang.toLowerCase();
        targetLang = tgtLang.toLowerCase();
        segments = segs;
        catalog = cat;

        shell = new Shell(parent, SWT.DIALOG_TRIM);
        shell.setLayout(new GridLayout());
        shell.setText(Messages.getString("ConcordanceDialog.0")); //$NON-NLS-1$
        display = shell.getDisplay();

        // Fires on every close, whether from Check, Cancel or the title bar, and saves the current
        // x and y under "consistencyDialog" so the constructor can restore them.
        shell.addListener(SWT.Close, new Listener() {
            @Override
            public void handleEvent(Event event) {
                Hashtable<String, String> defaultValues = new Hashtable<>();
                defaultValues.put("locx", shell.getLocation().x + ""); //$NON-NLS-1$ //$NON-NLS-2$
                defaultValues.put("locy", shell.getLocation().y + ""); //$NON-NLS-1$ //$NON-NLS-2$
                try {
                    Preferences prefs = Preferences.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
                    prefs.save("consistencyDialog", defaultValues); //$NON-NLS-1$
                } catch (Exception e) {
                    MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                    box.setMessage(e.getMessage());
                    box.open();
                }
            }
        });

        Composite middle = new Composite(shell, SWT.NONE);
        middle.setLayout(new GridLayout(2, false));
        middle.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Label prompt = new Label(middle, SWT.NONE);
        prompt.setText(Messages.getString("ConcordanceDialog.7")); //$NON-NLS-1$
        // Read-only, so its text is either one of the listed names or empty when nothing was
        // picked.
        final Combo combo = new Combo(middle, SWT.DROP_DOWN | SWT.READ_ONLY);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 240;
        combo.setLayoutData(data);

        // Names appear in the order the list returns them; with no databases the combo stays empty
        // and Check can only report the error below.
        Vector<String> databases = DatabaseList.getDatabaseNames();
        int size = databases.size();
        for (int i = 0; i < size; i++) {
            String name = databases.get(i);
            combo.add(name);
        }

        Composite bottom = new Composite(shell, SWT.BORDER);
        bottom.setLayout(new GridLayout(2, true));
        bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Button check = new Button(bottom, SWT.PUSH);
        check.setText(Messages.getString("ConcordanceDialog.8")); //$NON-NLS-1$
        check.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        check.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent arg0) {
                String fileName = null;
                String dbName = combo.getText();
                // An empty text means Check was pressed before any database was chosen.
                if (dbName.equals("")) { //$NON-NLS-1$
                    MessageBox error = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                    error.setMessage(Messages.getString("ConcordanceDialog.9")); //$NON-NLS-1$
                    error.open();
                    return;
                }
                ProgressDialog progress = new ProgressDialog(shell,
                        Messages.getString("ConcordanceDialog.10"), dbName, //$NON-NLS-1$
                        ProgressDialog.SINGLE_BAR);
                progress.open();
                // Padding the name makes even a one-letter name such as "a" into the prefix
                // "a___", four characters; the temporary file is created empty and then filled by
                // exportDb.
                try {
                    // File.createTempFile requires a prefix of at least three characters
                    File exportFile = File.createTempFile(dbName + "___", ".tbx"); //$NON-NLS-1$ //$NON-NLS-2$
                    exportDb(dbName, exportFile.getAbsolutePath());
                    fileName = exportFile.getAbsolutePath();
                } catch (Exception e) {
                    e.printStackTrace();
                    MessageBox mbox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                    mbox.setMessage(e.getMessage());
                    mbox.open();
                    // The progress window is closed on failure too, and this dialog stays open so
                    // another database can be tried.
                    progress.close();
                    return;
                }
                progress.close();
                // The shell is closed before the report is built, so the report is parented to
                // parentShell; closing also fires the listener that saves the position.
                shell.close();
                ConsistencyResults report = new ConsistencyResults(parentShell, owner, segments, fileName, catalog,
                        sourceLang, targetLang);
                report.show();
            }
        });

        Button cancel = new Button(bottom, SWT.PUSH | SWT.CANCEL);
        cancel.setText(Messages.getString("ConcordanceDialog.12")); //$NON-NLS-1$
        cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        cancel.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent arg0) {
                shell.close();
            }
        });
        shell.pack();

        // Runs after pack() so a saved position overrides SWT's placement. If nothing was saved,
        // or a value is missing or not a number, the exception is swallowed and the default
        // position stays.
        try {
            Preferences prefs = Preferences.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
            Hashtable<String, String> defaultValues = prefs.get("consistencyDialog"); //$NON-NLS-1$
            shell.setLocation(Integer.parseInt(defaultValues.get("locx")), Integer.parseInt(defaultValues.get("locy"))); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Writes database name to tbxFile as TBX, going through a temporary TMX file that holds only
     * the source and target languages.
     */
    void exportDb(String name, String tbxFile) throws Exception {
        SwordfishTM db = new SwordfishTM(name, 0);

        // For source "en" and target "fr" the language list becomes "en;fr".
        String langs = sourceLang + ";" + targetLang; //$NON-NLS-1$

        File temp = File.createTempFile("tmp", ".tmx"); //$NON-NLS-1$ //$NON-NLS-2$
        db.exportDatabase(temp.getAbsolutePath(), langs, sourceLang, null);
        // The database is closed before the TMX file is parsed, so the export is complete when the
        // transform reads it.
        db.close();

        SAXParserFactory pfactory = SAXParserFactory.newInstance();
        pfactory.setNamespaceAware(true);
        XMLReader reader = pfactory.newSAXParser().getXMLReader();
        // Entity and DTD lookups made while parsing the TMX go through the catalog at the path in
        // catalog.
        reader.setEntityResolver(new Catalogue(catalog));
        reader.setErrorHandler(new CustomErrorHandler());

        // false asks Saxon for its non-licensed configuration.
        Processor processor = new Processor(false);
        XsltCompiler compiler = processor.newXsltCompiler();
        // The stylesheet path is relative to the working directory and is compiled again on every
        // export.
        XsltExecutable executable = compiler.compile(new StreamSource("stylesheets/tmx2tbx.xsl")); //$NON-NLS-1$
        XsltTransformer transformer = executable.load();
        transformer.setSource(new SAXSource(reader, new InputSource(temp.getAbsolutePath())));
        Serializer destination = new Serializer();
        destination.setOutputStream(new FileOutputStream(tbxFile));
        transformer.setDestination(destination);
        transformer.transform();
        // The temporary TMX file is removed only after transform() returns; the TBX file at
        // tbxFile is left for the report to read.
        temp.delete();
    }

    /**
     * Opens the shell and dispatches events until it is disposed by Check, Cancel or the title
     * bar.
     */
    public void show() {
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }
}
