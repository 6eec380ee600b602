package com.velnelin.capi;

import com.velnelin.xml.Document;
import com.velnelin.xml.Element;
import com.velnelin.xml.SAXBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.crypto.NoSuchPaddingException;

import org.xml.sax.SAXException;

/**
 * Class LFile manages the local file where the licenses are kept and checks the
 * license status.
 *
 */
public class LFile {

    /**
     * These codes are written as numbers into the "st" element, so renumbering them changes how
     * existing files are read.
     */
    public static final int NEWTRIAL = 0;
    public static final int TRIAL = 1;
    public static final int ENABLED = 2;
    public static final int DISABLED = 3;
    public static final int EXPIRED = 4;
    public static final int INVALID = 5;
    public static final int REQUIRED = 6;

    /**
     * root mirrors the whole file; every mutator edits root and then saves the entire document.
     */
    private Element root;
    private int status;
    private long creationDate;
    private long lastUse;
    private String key;
    private String storage;
    private Hashtable<String, String> registeredCards;
    private Hashtable<String, String> registeredDisks;
    private Document doc;
    private String userName;

    /**
     * Constructor
     * 
     * @param secret internal name of the application
     * @param key    a 64-bit key for encrypting the info file.
     * @throws NoSuchAlgorithmException on unknown algorithm exception
     * @throws NoSuchPaddingException   on missing encryption padding exception
     * @throws InvalidKeyException      on invalid encryption key
     * @throws IOException              on I/O error
     * @throws SAXException             on a parser error
     */
    public LFile(String secret, String key)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException, SAXException {
        this.key = key;
        String folder = ""; //$NON-NLS-1$
        if (System.getProperty("file.separator").equals("\\")) { //$NON-NLS-1$ //$NON-NLS-2$
            folder = System.getenv("AppData") + "\\Microsoft\\Audio\\"; //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            if (System.getProperty("user.home").startsWith("/Users")) { //$NON-NLS-1$ //$NON-NLS-2$
                folder = System.getProperty("user.home") + "/Library/Audio/"; //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                folder = System.getProperty("user.home") + "/.audio/"; //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        File f = new File(folder);
        if (!f.exists()) {
            f.mkdirs();
        }
        // On first run an empty file is created and then filled by createStorage, so the load
        // below always reads an encrypted document.
        f = new File(f, secret);
        storage = f.getAbsolutePath();
        if (!f.exists()) {
            FileOutputStream out = new FileOutputStream(f);
            out.close();
            out = null;
            createStorage();
        }
        String xml = load();
        SAXBuilder builder = new SAXBuilder();
        doc = builder.build(new ByteArrayInputStream(xml.getBytes("UTF-8"))); //$NON-NLS-1$
        root = doc.getRootElement();
        // "st", "cd" and "lu" must exist and hold numbers; otherwise construction fails with a
        // NullPointerException or a NumberFormatException.
        status = Integer.parseInt(root.getChild("st").getText()); //$NON-NLS-1$

        creationDate = Long.parseLong(root.getChild("cd").getText()); //$NON-NLS-1$
        lastUse = Long.parseLong(root.getChild("lu").getText()); //$NON-NLS-1$

        // Only key presence matters in these tables; the values are unused, and duplicate "nc" or
        // "hd" entries collapse into one.
        registeredCards = new Hashtable<String, String>();
        List<Element> ecards = root.getChildren("nc"); //$NON-NLS-1$
        Iterator<Element> it = ecards.iterator();
        while (it.hasNext()) {
            registeredCards.put(it.next().getText(), ""); //$NON-NLS-1$
        }
        registeredDisks = new Hashtable<String, String>();
        List<Element> edisks = root.getChildren("hd"); //$NON-NLS-1$
        it = edisks.iterator();
        while (it.hasNext()) {
            registeredDisks.put(it.next().getText(), ""); //$NON-NLS-1$
        }

        // When "us" is missing, the current OS user is added to root but not saved here; it is
        // written by the next save. userName stays empty until the file is loaded again.
        Element us = root.getChild("us"); //$NON-NLS-1$
        if (us != null) {
            userName = us.getText();
        } else {
            userName = ""; //$NON-NLS-1$
            us = new Element("us"); //$NON-NLS-1$
            us.addContent(System.getProperty("user.name")); //$NON-NLS-1$
            root.addContent(us);
        }
    }

    /**
     * Loads the XML content of the local file into memory for processing.
     * 
     * @return the content of the local file
     * @throws NoSuchAlgorithmException on unknown algorithm exception
     * @throws NoSuchPaddingException   on missing encryption padding exception
     * @throws InvalidKeyException      on invalid encryption key
     * @throws MalformedURLException    on a broken link
     * @throws IOException              on I/O error
     */
    private String load()
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, MalformedURLException, IOException {
        ELibrary library = new ELibrary(key);
        return library.load(storage);
    }

    /**
     * Creates the local file storage with an initial trial license.
     * 
     * @throws NoSuchAlgorithmException on unknown algorithm exception
     * @throws NoSuchPaddingException   on missing encryption padding exception
     * @throws InvalidKeyException      on invalid encryption key
     * @throws IOException              on I/O error
     */
    private void createStorage()
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException {
        // The new file holds the creation and last-use times, status NEWTRIAL, an empty key and a
        // "un" text from the bundle. It has no "us" element, so the constructor adds one.
        String xml = "<root>" + //$NON-NLS-1$
                "<cd>" + System.currentTimeMillis() + "</cd>" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                "<lu>" + System.currentTimeMillis() + "</lu>" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                "<st>" + NEWTRIAL + "</st>" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                "<ky/>" + //$NON-NLS-1$
                "<un>" + Messages.getString("LFile.1") + "</un>" + //$NON-NLS-1$ //$NON-NLS-2$
                "</root>"; //$NON-NLS-1$
        save(xml);

    }

    /**
     * Encrypts and saves the license information to the local file.
     * 
     * @param xml the information to be saved
     * @throws NoSuchAlgorithmException on unknown algorithm exception
     * @throws NoSuchPaddingException   on missing encryption padding exception
     * @throws InvalidKeyException      on invalid encryption key
     * @throws IOException              on I/O error
     */
    private void save(String xml)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException {
        ELibrary library = new ELibrary(key);
        library.store(storage, xml);
    }

    /**
     * Checks the status of the license and returns the correspondent integer value.
     * 
     * @return the status of the license.
     * @throws InvalidKeyException      on invalid encryption key
     * @throws NoSuchAlgorithmException on unknown algorithm exception
     * @throws NoSuchPaddingException   on missing encryption padding exception
     * @throws IOException              on I/O error
     */
    public int checkLicense()
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException {

        // These three statuses are returned as they are, without reading the clock or writing the
        // file.
        if (status == NEWTRIAL) {
            return NEWTRIAL;
        }
        if (status == DISABLED) {
            return DISABLED;
        }
        if (status == EXPIRED) {
            return EXPIRED;
        }
        if (status == TRIAL) {
            long now = System.currentTimeMillis();
            Calendar lu = Calendar.getInstance();
            lu.setTimeInMillis(lastUse);
            // A clock earlier than the last recorded use ends the trial for good, because EXPIRED
            // is saved.
            if (now < lu.getTimeInMillis()) {
                // expired
                root.getChild("st").setText(EXPIRED + ""); //$NON-NLS-1$ //$NON-NLS-2$
                save(root.toString());
                return EXPIRED;
            }
            Calendar cd = Calendar.getInstance();
            cd.setTimeInMillis(creationDate);
            // The trial lasts 30 calendar days from creation. For example, a file created 1 March
            // at 10:00 expires after 31 March at 10:00 local time.
            cd.add(Calendar.DATE, 30);
            if (now > cd.getTimeInMillis()) {
                // expired
                root.getChild("st").setText(EXPIRED + ""); //$NON-NLS-1$ //$NON-NLS-2$
                save(root.toString());
                return EXPIRED;
            }
            // Saving the time of each successful check is what lets the next check detect a clock
            // set back.
            recordUse(now);
            return TRIAL;
        }
        if (status == ENABLED) {
            // An enabled file with no registered disks reports REQUIRED and is left unchanged.
            if (registeredDisks.size() == 0) {
                return REQUIRED;
            }
            if (!userName.equals(System.getProperty("user.name"))) { //$NON-NLS-1$
                // license issued to another user
                root.getChild("st").setText(EXPIRED + ""); //$NON-NLS-1$ //$NON-NLS-2$
                save(root.toString());
                return EXPIRED;
            }
            String licenseKey = getKey().toUpperCase();
            // The expiry date is checked only for keys that end in "XXX-XXX" or "XXX-XX" (hex
            // digits after uppercasing); other keys go straight to the hardware checks.
            if (licenseKey.matches(".*[A-F|0-9][A-F|0-9][A-F|0-9]-[A-F|0-9][A-F|0-9][A-F|0-9]?")) { //$NON-NLS-1$
                long now = System.currentTimeMillis();
                Calendar lu = Calendar.getInstance();
                lu.setTimeInMillis(lastUse);
                if (now < lu.getTimeInMillis()) {
                    // expired
                    root.getChild("st").setText(EXPIRED + ""); //$NON-NLS-1$ //$NON-NLS-2$
                    save(root.toString());
                    return EXPIRED;
                }
                String[] parts = licenseKey.split("-"); //$NON-NLS-1$
                // Passes the tail starting at the second-to-last hyphen part, e.g. "AAAA-1B2-C3D"
                // gives "1B2-C3D".
                HexDate date = new HexDate(licenseKey.substring(licenseKey.indexOf(parts[parts.length - 2])));
                Calendar cd = Calendar.getInstance();
                // Month is reduced by one because Calendar months start at 0. The time of day
                // stays at the current time, so the license still works on the expiry day and
                // fails from the next day.
                cd.set(date.getYear(), date.getMonth() - 1, date.getDay());
                if (now > cd.getTimeInMillis()) {
                    // expired
                    root.getChild("st").setText(EXPIRED + ""); //$NON-NLS-1$ //$NON-NLS-2$
                    save(root.toString());
                    return EXPIRED;
                }
            }
            boolean found = false;
            // At least one current disk id must be registered, otherwise INVALID is returned
            // without saving. An IOException from DiskId propagates.
            Vector<String> disks = DiskId.getDiskIds();
            for (int i = 0; i < disks.size(); i++) {
                if (registeredDisks.containsKey(disks.get(i))) {
                    found = true;
                }
            }
            if (!found) {
                return INVALID;
            }
            // A registered network card is also required; only then is the use recorded and
            // ENABLED returned.
            Vector<String> cards = Nics.getCards();
            for (int j = 0; j < cards.size(); j++) {
                if (registeredCards.containsKey(cards.get(j))) {
                    recordUse(System.currentTimeMillis());
                    return ENABLED;
                }
            }
            return INVALID;
        }
        // Any unknown status value counts as INVALID.
        return INVALID;
    }

    /**
     * Stores the time of this use, which the next check compares the clock with.
     */
    private void recordUse(long now)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException {
        lastUse = now;
        root.getChild("lu").setText("" + now); //$NON-NLS-1$ //$NON-NLS-2$
        save(root.toString());
    }

    /**
     * For a license in trial mode, returns the number of days remaining to the
     * limit of the trial period.
     * 
     * @return the number of days left on the trial period.
     */
    public int remainingDays() {
        // Days left in the 30-day trial. The milliseconds are cut to whole hours and then rounded
        // to days, e.g. 709 hours gives 29.54, which rounds to 30. The result is negative once the
        // trial is over.
        long now = System.currentTimeMillis();
        Calendar cd = Calendar.getInstance();
        cd.setTimeInMillis(creationDate);
        cd.add(Calendar.DATE, 30);
        long difference = cd.getTimeInMillis() - now;
        difference = difference / 1000;
        difference = difference / 60; // in minutes
        difference = difference / 60; // in hours
        return Math.round(difference / 24.0F); // in days

    }

    /**
     * Enables the license on this machine given the network cards and the hard
     * disks available at the current system.
     * 
     * @param cards the available network cards
     * @param disks the disk identifiers
     * @throws InvalidKeyException      on invalid encryption key
     * @throws NoSuchAlgorithmException on unknown algorithm exception
     * @throws NoSuchPaddingException   on missing encryption padding exception
     * @throws IOException              on I/O error
     */
    public void enable(Vector<String> cards, Vector<String> disks)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException {
        // Adds elements on top of those already registered and never removes any, so the file may
        // list the same id twice.
        status = ENABLED;
        root.getChild("st").setText(status + ""); //$NON-NLS-1$ //$NON-NLS-2$
        for (int i = 0; i < cards.size(); i++) {
            Element e = new Element("nc"); //$NON-NLS-1$
            e.setText(cards.get(i));
            root.addContent(e);
            registeredCards.put(cards.get(i), ""); //$NON-NLS-1$
        }
        for (int i = 0; i < disks.size(); i++) {
            Element e = new Element("hd"); //$NON-NLS-1$
            e.setText(disks.get(i));
            root.addContent(e);
            registeredDisks.put(disks.get(i), ""); //$NON-NLS-1$
        }
        save(root.toString());
    }

    /**
     * Disables the local license.
     * 
     * @throws InvalidKeyException      on invalid encryption key
     * @throws NoSuchAlgorithmException on unknown algorithm exception
     * @throws NoSuchPaddingException   on missing encryption padding exception
     * @throws IOException              on I/O error
     */
    public void disable()
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException {
        status = DISABLED;
        root.getChild("st").setText(status + ""); //$NON-NLS-1$ //$NON-NLS-2$

        save(root.toString());
    }

    /**
     * Puts the license in Trial mode.
     * 
     * @throws InvalidKeyException      on invalid encryption key
     * @throws NoSuchAlgorithmException on unknown algorithm exception
     * @throws NoSuchPaddingException   on missing encryption padding exception
     * @throws IOException              on I/O error
     */
    public void startTrial()
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException {
        // creationDate is not reset, so the 30 days still count from when the file was created.
        status = TRIAL;
        root.getChild("st").setText(status + ""); //$NON-NLS-1$ //$NON-NLS-2$
        save(root.toString());
    }

    /**
     * Returns the license key associated to the local file.
     * 
     * @return the license key for this local file
     */
    public String getKey() {
        // Throws NullPointerException if "ky" is absent; createStorage always writes an empty one.
        return root.getChild("ky").getText(); //$NON-NLS-1$
    }

    /**
     * Returns the license holder user name.
     * 
     * @return the license holder user name
     */
    public String getUser() {
        return root.getChild("un").getText(); //$NON-NLS-1$
    }

    /**
     * Sets the key for the local file.
     * 
     * @param text the license key
     * @throws InvalidKeyException      on invalid encryption key
     * @throws NoSuchAlgorithmException on unknown algorithm exception
     * @throws NoSuchPaddingException   on missing encryption padding exception
     * @throws IOException              on I/O error
     */
    public void setKey(String text)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException {
        root.getChild("ky").setText(text); //$NON-NLS-1$
        save(root.toString());
    }

    /**
     * Stores the name of the person holding the license.
     * 
     * @param name the name of the license holder
     * @throws InvalidKeyException      on invalid encryption key
     * @throws NoSuchAlgorithmException on unknown algorithm exception
     * @throws NoSuchPaddingException   on missing encryption padding exception
     * @throws IOException              on I/O error
     */
    public void setUser(String name)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException {
        root.getChild("un").setText(name); //$NON-NLS-1$
        save(root.toString());

    }

}
