/*
 * Shows a dialog that registers a licence key, disables a registered licence or requests a trial
 * by sending HTTP GET requests to a licence server, then records the result in a local licence
 * file through LFile. The constructor builds the widgets and fills in the stored key and user.
 * show() opens the shell and runs the event loop until the shell is disposed, after which
 * isDisabled() reports what happened. Each of the three server actions runs the same way: read
 * proxy settings from preferences, collect network card identifiers (and disk identifiers for
 * register and trial), join and encode them, send the request, decode the reply and branch on its
 * prefix. Proxy host and port are written into JVM-wide system properties, so they stay in force
 * for later connections in the same process.
 */
package com.velnelin.swordfish;

import com.velnelin.capi.DiskId;
import com.velnelin.capi.LFile;
import com.velnelin.capi.Nics;
import com.velnelin.conversion.Base64;
import com.velnelin.util.Preferences;
import com.velnelin.util.StringConverter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Builds and owns its own Shell rather than drawing into the parent. Callers construct it, call
 * show(), which blocks, and then read isDisabled().
 */
public class LicenseManager extends Dialog {

	/**
	 * Created in the constructor. Closing or disposing it ends the loop in show().
	 */
	private Shell shell;

	private Display display;

	/**
	 * Holds the licence key. register() sends whatever is typed here, while disableLicense() first
	 * overwrites it with the key stored in the licence file.
	 */
	private Text keyText;
	/**
	 * Read-only user name field. It exists only when the dialog is built for an existing user;
	 * otherwise it stays null.
	 */
	private Text nameText;

	/**
	 * The licence file path and product key are passed to every LFile created here. The key and
	 * version are also sent unencoded as the product and version query parameters.
	 */
	private String licFile;
	private String key;
	private String version;

	/**
	 * Result reported by isDisabled(). It becomes true only after a successful disable and false
	 * after a successful registration or trial. It keeps its default false if the dialog closes
	 * without a completed action.
	 */
	private boolean disabled;

	/**
	 * The licence server; the system property license.server points it elsewhere, such as at the
	 * stand-in in stubs/, which refuses every request.
	 */
	private final String licenseServer = System.getProperty("license.server", "http://licenses.example:9080/LicenseServer/"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * errorMessage must not be null, because it is compared with equals. An empty string adds no
	 * error label. When newUser is true, an information group is added, the second button requests
	 * a trial instead of disabling, and no user field is created.
	 */
	public LicenseManager(Shell parent, String aLicFile, String aKey, String errorMessage,
						  boolean newUser,String aVersion) {
		super(parent, SWT.NONE);
		licFile = aLicFile;
		key = aKey;
		version = aVersion;
		shell = new Shell(parent, SWT.CLOSE | SWT.TITLE | SWT.BORDER );
		shell.setLayout(new GridLayout());
		shell.setText(Messages.getString("LicenseManager.0")); //$NON-NLS-1$
		display = shell.getDisplay();
		// A non-empty error message appears first in the shell, in red, above every other widget.
		if(!errorMessage.equals("")) { //$NON-NLS-1$
			Label message = new Label(shell, SWT.NONE);
			message.setText(errorMessage);
			message.setForeground(new Color(display, 255, 0, 0));
		}

		if (newUser) {
			Group group = new Group(shell, SWT.NONE);
			group.setText(Messages.getString("LicenseManager.4")); //$NON-NLS-1$
			group.setLayout(new GridLayout());
			group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			StyledText text = new StyledText(group, SWT.WRAP | SWT.READ_ONLY);
			text.setBackground(group.getBackground());
			text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			text.setSize(text.getSize().x,text.getLineHeight()*7);
			text.setText('\n'+Messages.getString("LicenseManager.10") //$NON-NLS-1$
					+Messages.getString("LicenseManager.13") //$NON-NLS-1$
					+Messages.getString("LicenseManager.14")); //$NON-NLS-1$
		}
		Composite top = new Composite(shell, SWT.NONE);
		top.setLayout(new GridLayout(2, false));
		top.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label keyLabel = new Label(top, SWT.NONE);
		keyLabel.setText(Messages.getString("LicenseManager.1")); //$NON-NLS-1$

		// The key field gets a 300-pixel width hint and keyboard focus, so the user can type or
		// paste a key at once.
		keyText = new Text(top, SWT.BORDER);
		GridData tData = new GridData(GridData.FILL_HORIZONTAL);
		tData.widthHint=300;
		keyText.setLayoutData(tData);
		keyText.setFocus();

		// Only existing users get the user field. Later code either checks nameText for null or
		// reaches it only on paths where newUser is false.
		if (!newUser) {
			Label userLabel = new Label(top, SWT.NONE);
			userLabel.setText(Messages.getString("LicenseManager.2")); //$NON-NLS-1$
			nameText = new Text(top, SWT.BORDER | SWT.READ_ONLY);
			nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		}
		Composite bottom = new Composite(shell, SWT.BORDER);
		// Two equal-width columns, so the four buttons below form a two-by-two grid.
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button auto = new Button(bottom, SWT.PUSH);
		auto.setText(Messages.getString("LicenseManager.3")); //$NON-NLS-1$
		auto.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		auto.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				// do nothing
			}

			public void widgetSelected(SelectionEvent e) {
				register();
			}
		});
		// The same button serves two actions. newUser, captured by the listener, picks
		// requestTrial() or disableLicense() both for its label and its handler.
		Button disable = new Button(bottom, SWT.PUSH);
		if (newUser) {
			disable.setText(Messages.getString("LicenseManager.15")); //$NON-NLS-1$
		} else {
			disable.setText(Messages.getString("LicenseManager.5")); //$NON-NLS-1$
		}
		disable.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		disable.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				// do nothing
			}

			public void widgetSelected(SelectionEvent e) {
				if (newUser) {
					requestTrial();
				} else {
					disableLicense();
				}
			}
		});
		Button proxy = new Button(bottom, SWT.PUSH);
		proxy.setText(Messages.getString("LicenseManager.40")); //$NON-NLS-1$
		proxy.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		proxy.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
				// do nothing
			}

			public void widgetSelected(SelectionEvent e) {
				// Opens the proxy dialog modally. The settings it saves are the ones the three
				// server actions read from preferences on their next call.
				ProxySettings settings = new ProxySettings(shell);
				settings.show();
			}
		});
		Button close = new Button(bottom, SWT.PUSH);
		close.setText(Messages.getString("LicenseManager.6")); //$NON-NLS-1$
		close.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		close.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				// do nothing
			}

			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});

		// Pre-fills the fields from the licence file. A status of 3, 2 or 6 shows the stored key
		// and user. Any other status leaves the key empty and, for an existing user, puts a
		// placeholder message in the user field. An exception only shows a warning, and the dialog
		// is still packed and usable.
		try {
			LFile lfile = new LFile(licFile,key);
			int status = lfile.checkLicense();
			if (status == 3 || status == 2 || status == 6) {
				keyText.setText(lfile.getKey());
				if (nameText != null) {
					nameText.setText(lfile.getUser());
				}
			} else {
				if (!newUser) {
					nameText.setText(Messages.getString("LicenseManager.9")); //$NON-NLS-1$
				}
			}
		} catch (Exception e1) {
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);
			box.setMessage(Messages.getString("LicenseManager.8")); //$NON-NLS-1$
			box.open();
		}

		// Sizes the shell to its contents. The shell is not opened here; show() does that.
		shell.pack();
	}

	/**
	 * Requests a trial: it sends the card list, product, version, user, host name and disk list to
	 * the RegisterTrial endpoint. An OK reply starts the trial in the licence file and closes the
	 * dialog. Every failure shows a message and returns, leaving the dialog open.
	 */
	private void requestTrial() {
		String proxy = ""; //$NON-NLS-1$
		String port = ""; //$NON-NLS-1$
		String user = ""; //$NON-NLS-1$
		String password = ""; //$NON-NLS-1$
		// Missing or unreadable preferences leave all four values empty, which means no proxy and
		// no proxy authentication.
		try {
			Preferences prefs = Preferences.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
			proxy = prefs.get("proxySettings", "server", ""); //$NON-NLS-1$ //$NON-NLS-2$
			port = prefs.get("proxySettings", "port", ""); //$NON-NLS-1$ //$NON-NLS-2$
			user = prefs.get("proxySettings", "user", ""); //$NON-NLS-1$ //$NON-NLS-2$
			password = prefs.get("proxySettings", "password", ""); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception ef) {
			// do nothing, no proxy data available
		}

		Vector<String> cards = null;

		try {
			cards = Nics.getCards();
		} catch (Exception e) {
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(Messages.getString("LicenseManager.7")); //$NON-NLS-1$
			box.open();
			return;
		}
		// An empty list aborts. It also guarantees that cardList below is non-empty, so removing
		// the last character is always valid.
		if (cards.size() == 0) {
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(Messages.getString("LicenseManager.16")); //$NON-NLS-1$
			box.open();
			return;
		}
		String cardList = ""; //$NON-NLS-1$
		Iterator<String> it = cards.iterator();
		while (it.hasNext()) {
			cardList += it.next() + "|"; //$NON-NLS-1$
		}
		// Drops the trailing separator left by the loop. Cards "A" and "B" build "A|B|", which
		// becomes "A|B".
		cardList = cardList.substring(0, cardList.length() - 1);

		Vector<String> disks = null;
		try {
			// The joined list is encoded before it goes into the URL. Failure stops the request.
			cardList = StringConverter.encodeString(cardList);
		} catch (UnsupportedEncodingException e2) {
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(Messages.getString("LicenseManager.17")); //$NON-NLS-1$
			box.open();
			return;
		}

		try {
			disks = DiskId.getDiskIds();
		}
		catch (IOException ioe) {
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			// Picks the error text by platform: a path separator of "/" with a home under /Users,
			// another "/" system, or anything else.
			if (System.getProperty("file.separator").startsWith("/")) { //$NON-NLS-1$ //$NON-NLS-2$
				if (System.getProperty("user.home").startsWith("/Users")) { //$NON-NLS-1$ //$NON-NLS-2$
					// MAC
					box.setMessage(Messages.getString("LicenseManager.45")); //$NON-NLS-1$
				}
				else {
					// Linux
					box.setMessage(Messages.getString("LicenseManager.46")); //$NON-NLS-1$
				}
			}
			else {
				box.setMessage(Messages.getString("LicenseManager.47")); //$NON-NLS-1$
			}
			box.open();
			return;
		}

		// The server request needs at least one disk identifier, and the separator trim at 278
		// needs a non-empty list, so an empty result aborts here.
		if (disks.size() == 0) {
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(Messages.getString("LicenseManager.48")); //$NON-NLS-1$
			box.open();
			return;
		}
		String diskList = ""; //$NON-NLS-1$
		Iterator<String> id = disks.iterator();
		while (id.hasNext()) {
			diskList += id.next() + "|"; //$NON-NLS-1$
		}
		diskList = diskList.substring(0, diskList.length() - 1);

		String result = ""; //$NON-NLS-1$
		try {
			diskList = StringConverter.encodeString(diskList);
		} catch (UnsupportedEncodingException e2) {
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(Messages.getString("LicenseManager.24")); //$NON-NLS-1$
			box.open();
			return;
		}
		try {
			// Shows a wait cursor and repaints before the network call, which blocks the UI thread
			// until the reply arrives.
			shell.setCursor(new Cursor(display, SWT.CURSOR_WAIT));
			display.update();
			// Empty values leave any existing proxy properties unchanged. Non-empty ones replace
			// them for the whole JVM.
			if (!proxy.equals("")) { //$NON-NLS-1$
				System.getProperties().put("http.proxyHost", proxy); //$NON-NLS-1$
			}
			if (!port.equals("")) { //$NON-NLS-1$
				System.getProperties().put("http.proxyPort", port); //$NON-NLS-1$
			}
			// Stays "unknown" if neither lookup yields a name.
			String hostName = "unknown"; //$NON-NLS-1$
			try {
				hostName = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException unk) {
				// on Unix-like systems, ask the hostname command instead
				if (System.getProperty("file.separator").equals("/")) { //$NON-NLS-1$ //$NON-NLS-2$
					// Runs the hostname command and joins its trimmed output lines. An IOException
					// from exec or reading is caught by the outer catch and reported as a
					// connection failure.
					Process p = Runtime.getRuntime().exec("hostname"); //$NON-NLS-1$
					BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
					String host = ""; //$NON-NLS-1$
					String line;
					while ((line = input.readLine()) != null) {
						host+=line.trim();
					}
					input.close();
					if (!host.equals("")) { //$NON-NLS-1$
						hostName = host;
					}
				}
			}
			String server = licenseServer + "RegisterTrial"; //$NON-NLS-1$
			// The card and disk lists were already encoded above. User and host name go through
			// encodeURIcomponent. Product key and version are appended as they are.
			URL url = new URL(server + "?key=" + cardList //$NON-NLS-1$
					+ "&product=" + key //$NON-NLS-1$
					+ "&version=" + version //$NON-NLS-1$
					+ "&user=" + encodeURIcomponent(System.getProperty("user.name")) //$NON-NLS-1$
					+ "&hostname=" +  encodeURIcomponent(hostName) //$NON-NLS-1$
					+ "&hd=" + diskList); //$NON-NLS-1$
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			// Adds Basic proxy authentication only when both user and password are set. The
			// credentials are "user:password" in Base64, encoded from the platform default
			// charset.
			if (!user.equals("") && !password.equals("")) { //$NON-NLS-1$ //$NON-NLS-2$
				String encodedUserPwd = Base64.encodeBytes((user + ":" + password).getBytes()); //$NON-NLS-1$
				con.setRequestProperty("Proxy-Authorization", "Basic " + encodedUserPwd); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// HttpURLConnection throws an IOException here for an error HTTP status, which lands
			// in the catch below. Otherwise the body is read in 1024-byte chunks until end of
			// stream.
			InputStream input = con.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] array = new byte[1024];
			int read;
			while ((read = input.read(array)) != -1) {
				bytes.write(array, 0, read);
			}
			input.close();
			// The body is decoded with the platform default charset and trimmed before it is
			// tested for emptiness and decoded again.
			result = new String(bytes.toByteArray()).trim();
			shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
		} catch (Exception e) {
			e.printStackTrace();
			// Restores the normal cursor on failure too, since the success path's reset is
			// skipped.
			shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(Messages.getString("LicenseManager.18")); //$NON-NLS-1$
			box.open();
			return;
		}
		// An empty reply is treated as a server failure and nothing is changed locally.
		if (result.equals("")) { //$NON-NLS-1$
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(Messages.getString("LicenseManager.34")); //$NON-NLS-1$
			box.open();
			return;
		}
		try {
			result = StringConverter.decodeString(result);
		} catch (UnsupportedEncodingException e) {
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(Messages.getString("LicenseManager.25")); //$NON-NLS-1$
			box.open();
			return;
		}

		// An "OK" prefix starts the local trial. Only after that succeeds does the dialog show the
		// confirmation, close and clear the disabled flag.
		if (result.startsWith("OK")) { //$NON-NLS-1$
			result = result.substring(2);
			try {
				LFile lfile = new LFile(licFile,key);
				lfile.startTrial();
			} catch (Exception e1) {
				MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
				box.setMessage(Messages.getString("LicenseManager.23")); //$NON-NLS-1$
				box.open();
				return;
			}
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
			box.setMessage(Messages.getString("LicenseManager.19")); //$NON-NLS-1$
			box.open();
			shell.close();
			disabled = false;
		} else if (result.startsWith("REPEATED")) { //$NON-NLS-1$
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);
			box.setMessage(Messages.getString("LicenseManager.21")); //$NON-NLS-1$
			box.open();
		} else {
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(Messages.getString("LicenseManager.28")); //$NON-NLS-1$
			box.open();
			return;
		}
	}

	/**
	 * Releases this machine's registration on the server's Disable endpoint and, on an OK reply,
	 * disables the licence file. It runs only from the second button when the dialog was built for
	 * an existing user.
	 */
	private void disableLicense() {
		Vector<String> cards;

		try {
			LFile lfile = new LFile(licFile,key);
			int status = lfile.checkLicense();
			// Only status 2 proceeds. Any other status shows a warning and sends nothing.
			if (status != 2) {
				MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);
				box.setMessage(Messages.getString("LicenseManager.27")); //$NON-NLS-1$
				box.open();
				return;
			}
			// Replaces the typed key with the one stored in the licence file, so the Disable
			// request always names the registered licence.
			keyText.setText(lfile.getKey());
		} catch (Exception e1) {
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);
			box.setMessage(Messages.getString("LicenseManager.8")); //$NON-NLS-1$
			box.open();
			return;
		}
		try {
			cards = Nics.getCards();
		} catch (Exception e) {
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(Messages.getString("LicenseManager.12")); //$NON-NLS-1$
			box.open();
			return;
		}
		// Without a card there is nothing to identify the machine, and the trim at 429 would fail
		// on an empty string.
		if (cards.size() == 0) {
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(Messages.getString("LicenseManager.35")); //$NON-NLS-1$
			box.open();
			return;
		}

		String cardList = ""; //$NON-NLS-1$
		Iterator<String> it = cards.iterator();
		while (it.hasNext()) {
			cardList += it.next() + "|"; //$NON-NLS-1$
		}
		cardList = cardList.substring(0, cardList.length() - 1);

		String result = ""; //$NON-NLS-1$
		String proxy = ""; //$NON-NLS-1$
		String port = ""; //$NON-NLS-1$
		String user = ""; //$NON-NLS-1$
		String password = ""; //$NON-NLS-1$
		try {
			cardList = StringConverter.encodeString(cardList);
		} catch (UnsupportedEncodingException e2) {
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(Messages.getString("LicenseManager.24")); //$NON-NLS-1$
			box.open();
			return;
		}
		try {
			Preferences prefs = Preferences.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
			proxy = prefs.get("proxySettings", "server", ""); //$NON-NLS-1$ //$NON-NLS-2$
			port = prefs.get("proxySettings", "port", ""); //$NON-NLS-1$ //$NON-NLS-2$
			user = prefs.get("proxySettings", "user", ""); //$NON-NLS-1$ //$NON-NLS-2$
			password = prefs.get("proxySettings", "password", ""); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception ef) {
			// do nothing, no proxy data available
		}
		try {
			shell.setCursor(new Cursor(display, SWT.CURSOR_WAIT));
			display.update();
			if (!proxy.equals("")) { //$NON-NLS-1$
				System.getProperties().put("http.proxyHost", proxy); //$NON-NLS-1$
			}
			if (!port.equals("")) { //$NON-NLS-1$
				System.getProperties().put("http.proxyPort", port); //$NON-NLS-1$
			}
			String hostName = "unknown"; //$NON-NLS-1$
			try {
				hostName = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException unk) {
				// on Unix-like systems, ask the hostname command instead
				if (System.getProperty("file.separator").equals("/")) { //$NON-NLS-1$ //$NON-NLS-2$
					Process p = Runtime.getRuntime().exec("hostname"); //$NON-NLS-1$
					BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
					String host = ""; //$NON-NLS-1$
					String line;
					while ((line = input.readLine()) != null) {
						host+=line.trim();
					}
					input.close();
					if (!host.equals("")) { //$NON-NLS-1$
						hostName = host;
					}
				}
			}
			// Unlike register and trial, this request carries no disk list.
			String server = licenseServer + "Disable"; //$NON-NLS-1$
			URL url = new URL(server + "?license=" + StringConverter.encodeString(keyText.getText()) + "&key=" + cardList //$NON-NLS-1$ //$NON-NLS-2$
					+ "&product=" + key //$NON-NLS-1$
					+ "&version=" + version //$NON-NLS-1$
					+ "&hostname=" + encodeURIcomponent(hostName) //$NON-NLS-1$
					+ "&user=" + encodeURIcomponent(System.getProperty("user.name"))); //$NON-NLS-1$ //$NON-NLS-2$
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			if (!user.equals("") && !password.equals("")) { //$NON-NLS-1$ //$NON-NLS-2$
				String encodedUserPwd = Base64.encodeBytes((user + ":" + password).getBytes()); //$NON-NLS-1$
				con.setRequestProperty("Proxy-Authorization", "Basic " + encodedUserPwd); //$NON-NLS-1$ //$NON-NLS-2$
			}
			InputStream input = con.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] array = new byte[1024];
			int read;
			while ((read = input.read(array)) != -1) {
				bytes.write(array, 0, read);
			}
			input.close();
			result = new String(bytes.toByteArray()).trim();
			shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
		} catch (Exception e) {
			e.printStackTrace();
			shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(Messages.getString("LicenseManager.18")); //$NON-NLS-1$
			box.open();
			return;
		}

		if (result.equals("")) { //$NON-NLS-1$
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(Messages.getString("LicenseManager.30")); //$NON-NLS-1$
			box.open();
			return;
		}
		try {
			result = StringConverter.decodeString(result);
		} catch (UnsupportedEncodingException e) {
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(Messages.getString("LicenseManager.25")); //$NON-NLS-1$
			box.open();
			return;
		}

		// Known error prefixes are checked first. Any reply that matches none of them and does not
		// start with "OK" gets a generic error, so only an OK reply reaches the local disable.
		if (result.startsWith("IN")) { //$NON-NLS-1$
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(Messages.getString("LicenseManager.20")); //$NON-NLS-1$
			box.open();
			return;
		} else if (result.startsWith("NE")) { //$NON-NLS-1$
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(Messages.getString("LicenseManager.31")); //$NON-NLS-1$
			box.open();
			return;
		} else if (result.startsWith("WP")) { //$NON-NLS-1$
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(Messages.getString("LicenseManager.39")); //$NON-NLS-1$
			box.open();
			return;
		} else if (!result.startsWith("OK")) { //$NON-NLS-1$
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(Messages.getString("LicenseManager.49")); //$NON-NLS-1$
			box.open();
			return;
		}
		// The text after the two-letter "OK" is shown in the user field. For example, "OKsomeone"
		// displays "someone".
		result = result.substring(2);
		try {
			LFile lfile = new LFile(licFile,key);
			// The server has already accepted the disable when this runs. If the local update
			// fails, only an error message is shown.
			lfile.disable();
		} catch (Exception e1) {
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(Messages.getString("LicenseManager.23")); //$NON-NLS-1$
			box.open();
			return;
		}
		// nameText is never null here, because this method is only reachable when the dialog was
		// built for an existing user.
		nameText.setText(result);
		MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
		box.setMessage(Messages.getString("LicenseManager.32")); //$NON-NLS-1$
		box.open();
		shell.close();
		disabled = true;
	}

	/**
	 * Registers the typed key: it sends it with the card list, product, version, user, host name
	 * and disk list to the Register endpoint. An OK reply stores the machine identifiers, key and
	 * returned user name in the licence file.
	 */
	private void register() {
		// An empty key is rejected before any preferences, hardware or network access.
		if (keyText.getText().equals("")) { //$NON-NLS-1$
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);
			box.setMessage(Messages.getString("LicenseManager.11")); //$NON-NLS-1$
			box.open();
			return;
		}
		String proxy = ""; //$NON-NLS-1$
		String port = ""; //$NON-NLS-1$
		String user = ""; //$NON-NLS-1$
		String password = ""; //$NON-NLS-1$
		try {
			Preferences prefs = Preferences.getInstance("SwordfishIII.xml"); //$NON-NLS-1$
			proxy = prefs.get("proxySettings", "server", ""); //$NON-NLS-1$ //$NON-NLS-2$
			port = prefs.get("proxySettings", "port", ""); //$NON-NLS-1$ //$NON-NLS-2$
			user = prefs.get("proxySettings", "user", ""); //$NON-NLS-1$ //$NON-NLS-2$
			password = prefs.get("proxySettings", "password", ""); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception ef) {
			// do nothing, no proxy data available
		}
		Vector<String> cards = null;
		try {
			cards = Nics.getCards();
		} catch (Exception e) {
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(Messages.getString("LicenseManager.12")); //$NON-NLS-1$
			box.open();
			return;
		}
		if (cards.size() == 0) {
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(Messages.getString("LicenseManager.35")); //$NON-NLS-1$
			box.open();
			return;
		}
		String cardList = ""; //$NON-NLS-1$
		Iterator<String> it = cards.iterator();
		while (it.hasNext()) {
			cardList += it.next() + "|"; //$NON-NLS-1$
		}
		cardList = cardList.substring(0, cardList.length() - 1);

		Vector<String> disks = null;
		try {
			cardList = StringConverter.encodeString(cardList);
		} catch (UnsupportedEncodingException e2) {
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(Messages.getString("LicenseManager.24")); //$NON-NLS-1$
			box.open();
			return;
		}

		try {
			disks = DiskId.getDiskIds();
		}
		catch (IOException ioe) {
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			if (System.getProperty("file.separator").startsWith("/")) { //$NON-NLS-1$ //$NON-NLS-2$
				if (System.getProperty("user.home").startsWith("/Users")) { //$NON-NLS-1$ //$NON-NLS-2$
					// MAC
					box.setMessage(Messages.getString("LicenseManager.45")); //$NON-NLS-1$
				}
				else {
					// Linux
					box.setMessage(Messages.getString("LicenseManager.46")); //$NON-NLS-1$
				}
			}
			else {
				box.setMessage(Messages.getString("LicenseManager.47")); //$NON-NLS-1$
			}
			box.open();
			return;
		}

		if (disks.size() == 0) {
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(Messages.getString("LicenseManager.48")); //$NON-NLS-1$
			box.open();
			return;
		}
		String diskList = ""; //$NON-NLS-1$
		Iterator<String> id = disks.iterator();
		while (id.hasNext()) {
			diskList += id.next() + "|"; //$NON-NLS-1$
		}
		diskList = diskList.substring(0, diskList.length() - 1);

		String result = ""; //$NON-NLS-1$
		try {
			diskList = StringConverter.encodeString(diskList);
		} catch (UnsupportedEncodingException e2) {
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(Messages.getString("LicenseManager.24")); //$NON-NLS-1$
			box.open();
			return;
		}

		try {
			shell.setCursor(new Cursor(display, SWT.CURSOR_WAIT));
			display.update();
			if (!proxy.equals("")) { //$NON-NLS-1$
				System.getProperties().put("http.proxyHost", proxy); //$NON-NLS-1$
			}
			if (!port.equals("")) { //$NON-NLS-1$
				System.getProperties().put("http.proxyPort", port); //$NON-NLS-1$
			}
			String hostName = "unknown"; //$NON-NLS-1$
			try {
				hostName = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException unk) {
				// on Unix-like systems, ask the hostname command instead
				if (System.getProperty("file.separator").equals("/")) { //$NON-NLS-1$ //$NON-NLS-2$
					Process p = Runtime.getRuntime().exec("hostname"); //$NON-NLS-1$
					BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
					String host = ""; //$NON-NLS-1$
					String line;
					while ((line = input.readLine()) != null) {
						host+=line.trim();
					}
					input.close();
					if (!host.equals("")) { //$NON-NLS-1$
						hostName = host;
					}
				}
			}
			String server = licenseServer + "Register"; //$NON-NLS-1$
			URL url = new URL(server + "?license=" + StringConverter.encodeString(keyText.getText()) + "&key=" + cardList //$NON-NLS-1$ //$NON-NLS-2$
					+ "&product=" + key //$NON-NLS-1$
					+ "&version=" + version //$NON-NLS-1$
					+ "&user=" + encodeURIcomponent(System.getProperty("user.name")) //$NON-NLS-1$
					+ "&hostname=" + encodeURIcomponent(hostName) //$NON-NLS-1$
					+ "&hd=" + diskList); //$NON-NLS-1$
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			if (!user.equals("") && !password.equals("")) { //$NON-NLS-1$ //$NON-NLS-2$
				String encodedUserPwd = Base64.encodeBytes((user + ":" + password).getBytes()); //$NON-NLS-1$
				con.setRequestProperty("Proxy-Authorization", "Basic " + encodedUserPwd); //$NON-NLS-1$ //$NON-NLS-2$
			}
			InputStream input = con.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] array = new byte[1024];
			int read;
			while ((read = input.read(array)) != -1) {
				bytes.write(array, 0, read);
			}
			input.close();
			result = new String(bytes.toByteArray()).trim();
			shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
		} catch (Exception e) {
			e.printStackTrace();
			shell.setCursor(new Cursor(display, SWT.CURSOR_ARROW));
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(Messages.getString("LicenseManager.18")); //$NON-NLS-1$
			box.open();
			return;
		}

		if (result.equals("")) { //$NON-NLS-1$
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(Messages.getString("LicenseManager.34")); //$NON-NLS-1$
			box.open();
			return;
		}
		try {
			result = StringConverter.decodeString(result);
		} catch (UnsupportedEncodingException e) {
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(Messages.getString("LicenseManager.25")); //$NON-NLS-1$
			box.open();
			return;
		}

		// "IN" and "RE" replies are rejected before "OK" is tested. Any unmatched reply falls to
		// the final error branch.
		if (result.startsWith("IN")) { //$NON-NLS-1$
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(Messages.getString("LicenseManager.20")); //$NON-NLS-1$
			box.open();
			return;
		} else if (result.startsWith("RE")) { //$NON-NLS-1$
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(Messages.getString("LicenseManager.22")); //$NON-NLS-1$
			box.open();
			return;
		} else if (result.startsWith("OK")) { //$NON-NLS-1$
			// The text after "OK" is taken as the registered user name and stored in the licence
			// file.
			result = result.substring(2);
			try {
				LFile lfile = new LFile(licFile,key);
				// The raw card and disk vectors, not the encoded lists, are handed to the licence
				// file, followed by the key and the user. Any exception stops before the dialog
				// closes.
				lfile.enable(cards, disks);
				lfile.setKey(keyText.getText());
				lfile.setUser(result);
			} catch (Exception e1) {
				MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
				box.setMessage(Messages.getString("LicenseManager.23")); //$NON-NLS-1$
				box.open();
				return;
			}
			// A null check is needed because register is also available in the new-user layout,
			// where no user field exists.
			if (nameText != null) {
				nameText.setText(result);
			}
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
			box.setMessage(Messages.getString("LicenseManager.26")); //$NON-NLS-1$
			box.open();
			shell.close();
			disabled = false;
		} else {
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(Messages.getString("LicenseManager.37")); //$NON-NLS-1$
			box.open();
			return;
		}

	}

	/**
	 * Blocks the caller and dispatches events until the shell is disposed by the close button, a
	 * successful action or the window's close box.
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
	 * <P>Returns a copy of the string that has the escape sequences per the
	 * URI specifications of all unsafe ASCII characters and of all
	 * characters from 128, as their UTF-8 bytes.
	 *
	 * <P>Note that this method does not parse the input URI for safe
	 * ASCII, i.e. there is no assumption that there is no escape sequences.
	 *
	 * @param s the URI component to be encoded
	 *
	 */
	public static String encodeURIcomponent(String s) {
		// Works on UTF-8 bytes, so each non-ASCII character becomes one escape per byte. A space
		// (byte 32) becomes "%20", and "é" (bytes 0xC3 0xA9) becomes "%C3%A9".
		StringBuilder o = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			// Masks the signed byte to 0..255, so bytes of multi-byte UTF-8 sequences compare as
			// 128 or more and are escaped.
			int ch = b & 0xFF;
			if (isUnsafe((char) ch)) {
				o.append('%');
				// High nibble, then low nibble. Byte 195 gives 195/16 = 12, which is 'C', and
				// 195%16 = 3, which is '3', so the escape is "%C3".
				o.append(toHex(ch / 16));
				o.append(toHex(ch % 16));
	 		} else
				o.append((char) ch);
		}
		return o.toString();
	}

	/**
	 * Converts a value from 0 to 15 to its uppercase hex digit
	 */
	private static char toHex(int ch) {
  		// Digits for 0 to 9, uppercase letters otherwise. An input of 12 gives 'A' + 2, which is
  		// 'C'.
  		return (char) (ch < 10 ? '0' + ch : 'A' + ch - 10);
	}

	/**
	 * Tells whether the character must be escaped in a URI component
	 */
	private static boolean isUnsafe(char ch) {
		// Every character at or above 128 is escaped, which covers every byte of a multi-byte
		// UTF-8 sequence.
		if (ch >= 128 || ch < 0){
			return true;
		}
		// Space and the listed punctuation are escaped. All other ASCII, including letters,
		// digits, '-', '.', '_' and '~', is copied unchanged.
		return " %$&+,/:;=?@<>#%".indexOf(ch) >= 0; //$NON-NLS-1$
	}

	/**
	 * @return true if the license was disabled
	 */
	public boolean isDisabled() {
		return disabled;
	}
}
