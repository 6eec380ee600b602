/*
 * Provides an SWT uninstaller driven by installdata/.uninstall.xml, whose root holds one product
 * element per installed program, each listing its installed paths as file children. With one
 * product, the user confirms in a yes/no box and removal runs at once. With several, a radio
 * button per product lets the user pick one, and any path also listed by another product is kept.
 * uninstall deletes the listed files, then deletes directories repeatedly, then drops the product
 * from the record, deleting the record and its folder when no product remains, and on Windows
 * clears the registry values. main sets the static fields that uninstall reads.
 */
package com.velnelin.installer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

class Uninstall {

    static Shell shell;

    private static Display display;
    /**
     * The product chosen for removal; it must be set before uninstall runs.
     */
    static Element prod;
    private static Element root;
    private static Document doc;
    static List<Element> products;
    private static ProgressBar progress;
    /**
     * Used both to build the record's path and, when it is a backslash, to detect Windows.
     */
    private static String SEPARATOR;
    /**
     * Paths of files that belong to products other than the chosen one; only the keys matter. It
     * stays empty on the single-product path, so every listed file is removed there.
     */
    private static Hashtable<String, String> preserve;

    public static void main(String[] args) {
        try {
            SEPARATOR = System.getProperty("file.separator");
            display = new Display();
            shell = new Shell(display, SWT.CLOSE | SWT.MIN);
            shell.setLayout(new GridLayout());
            try {
                SAXBuilder builder = new SAXBuilder();
                File f = new File("installdata" + SEPARATOR + ".uninstall.xml");
                // The path is relative to the working directory. Only a missing file is reported
                // in a dialog; other parse errors reach the outer catch.
                doc = builder.build(f.toURI().toURL());
            } catch (FileNotFoundException fnf) {
                fnf.printStackTrace();
                MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
                box.setMessage(Messages.getString("Uninstall.0"));
                box.open();
                return;
            }
            root = doc.getRootElement();
            products = root.getChildren("product");
            preserve = new Hashtable<String, String>();

            Label label = new Label(shell, SWT.NONE);
            if (products.size() == 1) {
                prod = products.get(0);

                MessageFormat mf = new MessageFormat(Messages.getString("Uninstall.2")); //$NON-NLS-1$
                // Underscores are shown as spaces, so "My_App" appears as "My App"; the
                // multi-product list shows names unchanged.
                Object[] prog = { prod.getAttributeValue("programName").replaceAll("_", " "),
                        prod.getAttributeValue("version") };

                MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
                MessageFormat title = new MessageFormat(Messages.getString("Uninstall.1")); //$NON-NLS-1$
                Object[] name = { prod.getAttributeValue("programName").replaceAll("_", " ") };
                box.setText(title.format(name));
                box.setMessage(mf.format(prog));
                // Any answer but Yes, including closing the box, leaves everything untouched.
                if (box.open() != SWT.YES) {
                    return;
                }

                shell.setText(title.format(name));
                progress = new ProgressBar(shell, SWT.NONE);
                GridData data = new GridData(GridData.FILL_HORIZONTAL);
                data.widthHint = 250;
                progress.setLayoutData(data);

                shell.pack();
                shell.open();
                // Runs synchronously with no event loop, then closes the window once removal
                // finishes.
                uninstall();
                shell.close();
                return;
            }

            label.setText(Messages.getString("Uninstall.10"));
            // Button index i matches product index i, which the accept handler relies on.
            Button[] options = new Button[products.size()];
            MessageFormat mf = new MessageFormat(Messages.getString("Uninstall.11"));
            for (int i = 0; i < products.size(); i++) {
                Element e = products.get(i);
                options[i] = new Button(shell, SWT.RADIO);
                Object[] prog = { e.getAttributeValue("programName"), e.getAttributeValue("version") };
                options[i].setText(mf.format(prog));
            }

            progress = new ProgressBar(shell, SWT.NONE);
            progress.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            Composite buttons = new Composite(shell, SWT.BORDER);
            buttons.setLayout(new GridLayout(2, true));
            buttons.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            Button accept = new Button(buttons, SWT.PUSH);
            accept.setText(Messages.getString("Uninstall.3"));
            accept.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

            accept.addSelectionListener(new SelectionListener() {

                @Override
                public void widgetDefaultSelected(SelectionEvent arg0) {
                    // do nothing
                }

                @Override
                public void widgetSelected(SelectionEvent arg0) {
                    // Takes the first selected button. buildPreserve must run before uninstall so
                    // files shared with other products survive.
                    for (int i = 0; i < options.length; i++) {
                        if (options[i].getSelection()) {
                            prod = products.get(i);
                            buildPreserve(i);
                            uninstall();
                            shell.close();
                            return;
                        }
                    }
                    // With nothing selected the window stays open.
                    MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);
                    box.setMessage(Messages.getString("Uninstall.5"));
                    box.open();
                }
            });

            Button cancel = new Button(buttons, SWT.PUSH | SWT.CANCEL);
            cancel.setText(Messages.getString("Uninstall.4"));
            cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            cancel.addSelectionListener(new SelectionListener() {

                @Override
                public void widgetDefaultSelected(SelectionEvent arg0) {
                    // do nothing

                }

                @Override
                public void widgetSelected(SelectionEvent arg0) {
                    shell.close();
                }
            });

            shell.pack();
            shell.open();
            // Runs until accept, cancel or the close box disposes the shell.
            while (!shell.isDisposed()) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Gathers the file paths of every product except index x. If both the chosen product and
     * another list /opt/lib.jar, that path is kept.
     */
    static void buildPreserve(int x) {
        for (int i = 0; i < products.size(); i++) {
            if (i != x) {
                Element e = products.get(i);
                List<Element> children = e.getChildren("file");
                Iterator<Element> it = children.iterator();
                while (it.hasNext()) {
                    Element file = it.next();
                    preserve.put(file.getText(), "");
                }
            }
        }
    }

    static void uninstall() {
        try {
            Vector<String> dirs = new Vector<String>();
            List<Element> files = prod.getChildren("file");
            Iterator<Element> it = files.iterator();
            int count = 0;
            while (it.hasNext()) {
                String line = it.next().getText();
                // Preserved and already missing paths are skipped without advancing the progress
                // count.
                if (preserve.containsKey(line)) {
                    continue;
                }
                File f = new File(line);
                if (!f.exists()) {
                    continue;
                }
                // Directories are deferred, since they can only be deleted once their files are
                // gone.
                if (f.isDirectory()) {
                    dirs.add(line);
                } else {
                    try {
                        f.delete();
                    } catch (Exception e) {
                        System.err.println(e.getMessage());
                    }
                }
                f = null;
                // count is read before it increments, so with four files the third one processed
                // shows 100*2/4 = 50; the value stays below 100.
                int k = (100 * count++) / files.size();
                progress.setToolTipText(k + "%");
                progress.setSelection(k);
            }
            // keep deleting directories until no more of them can be removed
            int changes;
            // Deleting a child can empty a parent listed earlier, so passes repeat while any
            // directory was removed. For [/a, /a/b], pass one deletes only /a/b, pass two deletes
            // /a, and pass three changes nothing and ends the loop.
            do {
                changes = 0;
                for (int i = 0; i < dirs.size(); i++) {
                    File f = new File(dirs.get(i));
                    if (f.exists()) {
                        try {
                            f.delete();
                            if (!f.exists()) {
                                changes++;
                            }
                        } catch (Exception e) {
                            System.err.println(e.getMessage());
                        }
                    }
                }
            } while (changes > 0);
            String name = prod.getAttributeValue("programName");
            products.remove(prod);
            // When this was the last product, the record goes, and then its installdata folder,
            // which is deleted only if empty.
            if (products.size() == 0) {
                File f = new File("installdata" + SEPARATOR + ".uninstall.xml");
                f.delete();
                f = f.getParentFile();
                f.delete();
            } else {
                // Otherwise the record is rewritten without this product, so a later run lists
                // only the ones left.
                root.removeContent(prod);
                FileOutputStream output = new FileOutputStream("installdata" + SEPARATOR + ".uninstall.xml");
                XMLOutputter outputter = new XMLOutputter();
                outputter.output(doc, output);
                output.close();
            }

            if (SEPARATOR.equals("\\")) {
                RegQuery.deleteKeys(name);
            }

        } catch (Exception ex) {
            // Any failure is written to uninstall.log in the working directory, replacing an
            // earlier log.
            try {
                PrintWriter writer = new PrintWriter("uninstall.log"); //$NON-NLS-1$
                ex.printStackTrace(writer);
                writer.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

}
