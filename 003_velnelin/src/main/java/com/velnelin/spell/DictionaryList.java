/*
 * Lets the user pick a spelling dictionary from one of two download sites and saves it into a
 * "dictionaries" folder under the preferences directory. The two radio buttons choose the site.
 * Every site change, refresh or download clears the table and calls loadList, which rebuilds the
 * rows from the cached index file for that site ("list" or "available.lst"). refreshList fetches a
 * fresh index over HTTP, and download fetches the file named in the selected row; both use the
 * proxy values stored in preferences. Each of these three methods first creates the folder if it
 * is absent and seeds it with bundled copies of both index files, so a cached index exists before
 * it is read.
 */
package com.velnelin.spell;

import com.velnelin.conversion.Base64;
import com.velnelin.swordfish.ProxySettings;
import com.velnelin.util.Preferences;
import com.velnelin.util.TextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class DictionaryList extends Dialog {

	Shell shell;                               
	private Display display;                         
	/**
	 * Two columns: the language name at index 0 and the file name at index 1. download reads index
	 * 1 of the selected row.
	 */
	Table table;	
	
	/**
	 * These radio buttons share the shell, so one of them is selected at a time.
	 * mxp.getSelection() decides which base URL and which index file each method uses.
	 */
	private Button mxp;
	private Button OOo;

	/**
	 * The two download sites; the system properties dictionaries.vendor and
	 * dictionaries.openoffice point them elsewhere, such as at the stand-in in stubs/.
	 */
	static final String VENDOR = System.getProperty("dictionaries.vendor", "http://downloads.vendor.example/downloads/dictionaries/"); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * File names are appended to these bases with no separator, so each base must end with a
	 * slash.
	 */
	static final String OPENOFFICE = System.getProperty("dictionaries.openoffice", "http://ftp.services.openoffice.org/pub/OpenOffice.org/contrib/dictionaries/"); //$NON-NLS-1$ //$NON-NLS-2$
	
	public DictionaryList(Shell parent) {
		super(parent,SWT.NONE);
	    shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL );
	    shell.setLayout(new GridLayout());
	    display = shell.getDisplay();
	    table = new Table(shell,SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
	    GridData data = new GridData(GridData.FILL_BOTH);  
	    // Sized for about 15 rows at the current item height.
	    data.heightHint = 15 * table.getItemHeight();
	    data.widthHint = 500;
	    table.setLinesVisible (true);
	    table.setHeaderVisible (true);
	    table.setLayoutData(data);
	    TableColumn langname = new TableColumn(table,SWT.NONE);
	    langname.setText(Messages.getString("DictionaryList.1"));//$NON-NLS-1$
	    TableColumn filename = new TableColumn(table,SWT.NONE);
	    filename.setText(Messages.getString("DictionaryList.2"));//$NON-NLS-1$
	    mxp = new Button(shell,SWT.RADIO);
	    mxp.setText(Messages.getString("DictionaryList.0"));//$NON-NLS-1$
	    mxp.setSelection(true);
	    mxp.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent arg0) {
				
			}
			public void widgetSelected(SelectionEvent arg0) {
				// Switching site only clears the rows and reloads them from that site's cached
				// index. Nothing is fetched over the network.
				table.removeAll();
				loadList();				
			}	    	
	    });
	    OOo = new Button(shell,SWT.RADIO);
	    OOo.setText(Messages.getString("DictionaryList.20"));//$NON-NLS-1$
	    OOo.setSelection(false);
	    OOo.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent arg0) {
				
			}
			public void widgetSelected(SelectionEvent arg0) {
				table.removeAll();
				loadList();				
			}	    	
	    });
	    Composite bottom = new Composite(shell,SWT.BORDER);
	    bottom.setLayout(new GridLayout(4,true));
	    bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    Button refresh = new Button(bottom,SWT.PUSH);
	    refresh.setText(Messages.getString("DictionaryList.3"));//$NON-NLS-1$
	    refresh.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    refresh.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent arg0) {
				
			}
			public void widgetSelected(SelectionEvent arg0) {
				// The index is refreshed before the reload so the rows come from the newly written
				// file. If the refresh fails, its warning is shown and loadList reads the previous
				// cached file.
				refreshList();
				table.removeAll();
				loadList();				
			}			
	    	
	    });
	    Button pSettings = new Button(bottom,SWT.PUSH);
	    pSettings.setText(Messages.getString("DictionaryList.21"));//$NON-NLS-1$
	    pSettings.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    pSettings.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
			public void widgetSelected(SelectionEvent e) {
				ProxySettings settings = new ProxySettings(shell);
				settings.show();
			}
	    	
	    });
	    Button download = new Button(bottom,SWT.PUSH);
	    download.setText(Messages.getString("DictionaryList.4"));//$NON-NLS-1$
	    download.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    download.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent arg0) {
				// The reload after the download lets the newly saved file's row pick up the
				// highlight background.
				download();
				table.removeAll();
				loadList();				
			}
			public void widgetDefaultSelected(SelectionEvent arg0) {
				
			}
	    	
	    });
	    Button cancel = new Button(bottom,SWT.PUSH | SWT.CANCEL);
	    cancel.setText(Messages.getString("DictionaryList.5"));//$NON-NLS-1$
	    cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    cancel.addSelectionListener(new SelectionListener(){

			public void widgetSelected(SelectionEvent arg0) {
				shell.close(); 
			}

			public void widgetDefaultSelected(SelectionEvent arg0) {
				
			}});

	    shell.pack();
	    // Column widths are computed after pack so the client area is known, and integer division
	    // truncates. For example, width 500 with border 1 gives size 498, so the columns get 348
	    // and 149.
	    int size = table.getClientArea().width - 2 * table.getBorderWidth();
	    langname.setWidth(size * 7 / 10);
	    filename.setWidth(size * 3 / 10);
	    // The first load uses the default site, since mxp starts selected.
	    loadList();
	}

	/**
	 * Downloads the file named in the selected row into the dictionaries folder and reports the
	 * result in a message box. Any exception, including a failed HTTP request, is caught and shown
	 * through message DictionaryList.11.
	 */
	void download(){
		TableItem [] items = table.getSelection();
		if(items.length == 0){
			MessageBox box = new MessageBox(shell,SWT.ICON_WARNING | SWT.OK);
			box.setMessage(Messages.getString("DictionaryList.6"));//$NON-NLS-1$
			box.open();
			return;
		}
		// This is the file name exactly as it appears in the cached index, and it is used both as
		// the local name and as the URL suffix.
		String dict = items[0].getText(1);

		shell.setCursor(new Cursor(display,SWT.CURSOR_WAIT));
		display.update();
		try{

			shell.setCursor(new Cursor(display,SWT.CURSOR_WAIT));
			Preferences prefs = Preferences.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
			String proxy = prefs.get("proxySettings", "server", ""); //$NON-NLS-1$ //$NON-NLS-2$
			String port = prefs.get("proxySettings", "port", ""); //$NON-NLS-1$ //$NON-NLS-2$
			String user = prefs.get("proxySettings", "user", ""); //$NON-NLS-1$ //$NON-NLS-2$
			String password = prefs.get("proxySettings", "password", ""); //$NON-NLS-1$ //$NON-NLS-2$
			
			// Host and port are set as JVM-wide system properties, so they also apply to later
			// connections in the process. An empty value leaves any earlier setting in place.
			if(!proxy.equals(""))	 //$NON-NLS-1$
				System.getProperties().put("http.proxyHost", proxy); //$NON-NLS-1$
			if(!port.equals(""))	 //$NON-NLS-1$
				System.getProperties().put("http.proxyPort", port); //$NON-NLS-1$

			// Seeds the folder from bundled copies when it is missing, as refreshList and loadList
			// also do.
			File folder = new File(Preferences.getPreferencesDir(),"dictionaries"); //$NON-NLS-1$
			if(!folder.exists()){
				folder.mkdirs();
				copyFile("dictionaries/list",folder.getAbsolutePath()); //$NON-NLS-1$
				copyFile("dictionaries/available.lst",folder.getAbsolutePath()); //$NON-NLS-1$
			}
			File f = new File(folder,dict);
			// The resolved path must lie inside the folder, with a trailing separator added so
			// that a sibling such as "dictionariesX" does not match by prefix. For example, with
			// folder /p/dictionaries, the name "../a.zip" resolves to /p/a.zip and is rejected
			// before any request.
			String folderPath = folder.getCanonicalPath();
			if (!f.getCanonicalPath().startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator)) {
				throw new IOException("Invalid file name: " + dict); //$NON-NLS-1$
			}
			
			URL url;
			if (mxp.getSelection())
				url = new URL(VENDOR+dict);  //$NON-NLS-1$ 
			else
				url = new URL(OPENOFFICE+dict);  //$NON-NLS-1$ 				
			
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			// Sends a Basic Proxy-Authorization header, the Base64 of "user:password", only when
			// both values are non-empty.
			if (!user.equals("") && !password.equals("")){  //$NON-NLS-1$ //$NON-NLS-2$
				String encodedUserPwd = Base64.encodeBytes((user+":"+password).getBytes());  //$NON-NLS-1$
				con.setRequestProperty("Proxy-Authorization", "Basic "+encodedUserPwd);  //$NON-NLS-1$ //$NON-NLS-2$
			}
			// The stream is opened before any existing file is deleted, so a failed request leaves
			// the earlier download intact.
			InputStream inStream =  con.getInputStream();

			if(f.exists()){
				f.delete();
			}
			FileOutputStream output = new FileOutputStream(f);
			int c;			 
			// Copies one byte per read until read returns -1.
			while ((c =inStream.read()) != -1){
				output.write(c);
			}
			inStream.close();
			output.close();
			shell.setCursor(new Cursor(display,SWT.CURSOR_ARROW));
			MessageBox box = new MessageBox(shell,SWT.ICON_INFORMATION | SWT.OK);
			box.setMessage(Messages.getString("DictionaryList.10")); //$NON-NLS-1$
			box.open();
			return;

		}catch(Exception e){
			e.printStackTrace();
			shell.setCursor(new Cursor(display,SWT.CURSOR_ARROW));
			MessageBox box = new MessageBox(shell,SWT.ICON_ERROR | SWT.OK);
			MessageFormat mf = new MessageFormat(Messages.getString("DictionaryList.11")); //$NON-NLS-1$
			Object []args = { e.getMessage() };
			box.setMessage(mf.format(args));
			box.open();

		}

	}

	/**
	 * Fetches the index for the selected site and overwrites the local cached copy. Failures show
	 * a warning and are not rethrown, so the caller still reloads from whatever file is on disk.
	 */
	void refreshList(){
		try{
			shell.setCursor(new Cursor(display,SWT.CURSOR_WAIT));
			File folder = new File(Preferences.getPreferencesDir(),"dictionaries"); //$NON-NLS-1$
			if(!folder.exists()){
				folder.mkdirs();
				copyFile("dictionaries/list",folder.getAbsolutePath()); //$NON-NLS-1$
				copyFile("dictionaries/available.lst",folder.getAbsolutePath()); //$NON-NLS-1$
			}
			FileOutputStream output = null;
			Preferences prefs = Preferences.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
			String proxy = prefs.get("proxySettings", "server", ""); //$NON-NLS-1$ //$NON-NLS-2$
			String port = prefs.get("proxySettings", "port", ""); //$NON-NLS-1$ //$NON-NLS-2$
			String user = prefs.get("proxySettings", "user", ""); //$NON-NLS-1$ //$NON-NLS-2$
			String password = prefs.get("proxySettings", "password", ""); //$NON-NLS-1$ //$NON-NLS-2$

			if(!proxy.equals(""))	 //$NON-NLS-1$
				System.getProperties().put("http.proxyHost", proxy); //$NON-NLS-1$
			if(!port.equals(""))	 //$NON-NLS-1$
				System.getProperties().put("http.proxyPort", port); //$NON-NLS-1$
			URL url = null;
			File listFile = null;
			// The site choice selects both the URL and the local file name, and loadList reads the
			// same two names.
			if (mxp.getSelection()){
				url = new URL(VENDOR+"list"); //$NON-NLS-1$
				listFile = new File(folder,"list"); //$NON-NLS-1$
			} else{
				url = new URL(OPENOFFICE+"available.lst"); //$NON-NLS-1$
				listFile = new File(folder,"available.lst"); //$NON-NLS-1$
			} 
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			if (!user.equals("") && !password.equals("")){  //$NON-NLS-1$ //$NON-NLS-2$
				String encodedUserPwd = Base64.encodeBytes((user+":"+password).getBytes());  //$NON-NLS-1$
				con.setRequestProperty("Proxy-Authorization", "Basic "+encodedUserPwd);  //$NON-NLS-1$ //$NON-NLS-2$
			}
			InputStreamReader inStream =  new InputStreamReader(con.getInputStream());
			BufferedReader buff = new BufferedReader(inStream);
			String nextLine = ""; //$NON-NLS-1$
			StringBuilder content = new StringBuilder();
			// Lines are rejoined with "\n", so the saved copy always uses "\n" endings and ends
			// with a newline when it is non-empty.
			while ((nextLine = buff.readLine()) != null){
				content.append(nextLine+"\n"); //$NON-NLS-1$
			}
			buff.close();
			output = new FileOutputStream(listFile);
			// Both the reader and getBytes use the platform default charset.
			output.write(content.toString().getBytes());
			output.close();
			shell.setCursor(new Cursor(display,SWT.CURSOR_ARROW));
		}catch(Exception e){
			shell.setCursor(new Cursor(display,SWT.CURSOR_ARROW));
			MessageBox box = new MessageBox(shell,SWT.ICON_WARNING | SWT.OK);
			MessageFormat mf = new MessageFormat(Messages.getString("DictionaryList.19")); //$NON-NLS-1$
			Object [] args = { e.getMessage() };
			box.setMessage(mf.format(args));
			box.open();
		}
	}

	/**
	 * Appends rows for the selected site's cached index; callers clear the table first. Only the
	 * first line for each language code becomes a row. An exception is only printed, and any rows
	 * added before it stay in the table.
	 */
	void loadList(){
		shell.setCursor(new Cursor(display,SWT.CURSOR_WAIT));
		display.update();
		try {
			File folder = new File(Preferences.getPreferencesDir(),"dictionaries"); //$NON-NLS-1$
			if(!folder.exists()){
				folder.mkdirs();
				copyFile("dictionaries/list",folder.getAbsolutePath()); //$NON-NLS-1$
				copyFile("dictionaries/available.lst",folder.getAbsolutePath()); //$NON-NLS-1$
			}

			if (mxp.getSelection()){
				FileInputStream stream = new FileInputStream(new File(folder,"list")); //$NON-NLS-1$
				InputStreamReader input = new InputStreamReader(stream);
				BufferedReader buffer = new BufferedReader(input);
				String line;

				// highlight colour for dictionaries already downloaded
				RGB rgb = string2rgb("C6,F0,FB"); 
				Color lightBlue = new Color(display,rgb);

				Hashtable<String, String> list = new Hashtable<String, String>();

				while((line = buffer.readLine()) != null){
					// First-site lines are file names with exactly one dot, such as "en_US.zip",
					// which gives the key "en-US". Lines with no dot or with several dots are
					// skipped.
					String [] parts = line.split("\\."); //$NON-NLS-1$
					if(parts.length == 2){
						parts[0] = parts[0].replace('_', '-');
						// The Hashtable acts only as a seen set. For example, "en_US.oxt" after
						// "en_US.zip" is skipped.
						if(!list.containsKey(parts[0])){
							list.put(parts[0],line);
							TableItem item = new TableItem(table,SWT.NONE);
							item.setText(0,TextUtil.getLanguageName(parts[0]));
							item.setText(1,line);
							File f = new File(folder,line);
							// A row is highlighted when a file with that name already exists in
							// the folder, meaning it was downloaded earlier.
							if(f.exists()){
								item.setBackground(lightBlue);
							}
						}
					}
				}
				buffer.close();
			} else {
				FileInputStream stream = new FileInputStream(new File(folder,"available.lst")); //$NON-NLS-1$
				InputStreamReader input = new InputStreamReader(stream);
				BufferedReader buffer = new BufferedReader(input);
				String line;

				RGB rgb = string2rgb("C6,F0,FB"); //$NON-NLS-1$
				Color lightBlue = new Color(display,rgb);

				Hashtable<String, String> list = new Hashtable<String, String>();

				while((line = buffer.readLine()) != null){
					// Second-site lines need exactly five comma-separated columns, and the fifth
					// is the file name. For example, "a,b,c,d,de_DE.zip" gives the key "de-DE". A
					// line ending in a comma splits into only four columns, because split drops
					// trailing empty strings, so it is skipped.
					String [] columns = line.split(","); //$NON-NLS-1$
					if(columns.length == 5){
						// Unlike the first branch, the dot count is not checked. A name with no
						// dot is used whole as the key.
						String [] parts = columns[4].split("\\."); //$NON-NLS-1$
						parts[0] = parts[0].replace('_', '-');
						if(!list.containsKey(parts[0])){
							list.put(parts[0],columns[4]);
							TableItem item = new TableItem(table,SWT.NONE);
							item.setText(0,TextUtil.getLanguageName(parts[0]));
							item.setText(1,columns[4]);
							File f = new File(folder,columns[4]);
							if(f.exists()){
								item.setBackground(lightBlue);
							}
						}
					}
				}
				buffer.close();
			}
		}catch (Exception e) {
			e.printStackTrace();				
		}
		// The cursor is reset outside the try, so it returns to the arrow even when reading fails.
		shell.setCursor(new Cursor(display,SWT.CURSOR_ARROW));
	}

	/**
	 * Returns null unless there are exactly three comma-separated tokens, each parsed as base 16.
	 * For example, "10,20,FF" gives RGB(16,32,255). A value above FF makes the RGB constructor
	 * throw, and that is caught and also yields null.
	 */
	RGB string2rgb(String color){
		RGB result = null;
		StringTokenizer tokenizer = new StringTokenizer(color,","); //$NON-NLS-1$
		if(tokenizer.countTokens() == 3){
			try {
				int red = Integer.parseInt(tokenizer.nextToken(),16);
				int green = Integer.parseInt(tokenizer.nextToken(),16);
				int blue = Integer.parseInt(tokenizer.nextToken(),16);
				result = new RGB(red, green, blue);
			} catch (Exception e) {	
				result = null;
			}
		}
		return result;
	}
	/**
	 * Blocks, pumping events, until the shell is disposed, for example by the cancel button.
	 */
	public void show(){	        
		shell.open();	        
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}	        
	}
	
	/**
	 * Copies a file, resolved against the working directory, into targetDir under its own base
	 * name, replacing any existing file there.
	 */
	private static void copyFile(String sourceFile, String targetDir)
			throws IOException {

		File source = new File(sourceFile);

		FileInputStream input = new FileInputStream(source);
		File target = new File(targetDir);
		File targetFile = new File(target.getAbsolutePath(), source.getName());
		FileOutputStream output = new FileOutputStream(targetFile);
		byte[] array = new byte[4096];
		int len;
		while ((len = input.read(array)) > 0)
			output.write(array, 0, len);
		output.close();
		input.close();
	}

}
