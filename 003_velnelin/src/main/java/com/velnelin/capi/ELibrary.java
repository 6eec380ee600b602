package com.velnelin.capi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 * The class ELibrary offers a simple single backup file mechanism to other
 * applications. It encrypts the data using DES symmetric encription with a
 * 64-bit key.
 *
 */
public class ELibrary {

    /**
     * One Cipher is shared by store and load, and each call re-initialises it, so a single
     * ELibrary must not be used by two threads at once. Plain "DES" uses the provider's default
     * mode and padding.
     */
    private Cipher cipher = Cipher.getInstance("DES"); //$NON-NLS-1$

    private SecretKeySpec key;

    /**
     * Creates the ELibrary for a particular system. The key parameter is used to
     * encrypt and decrypt the data.
     * 
     * @param secretKey the 64-bit key.
     * @throws NoSuchAlgorithmException     on missing encryption algorithm
     * @throws NoSuchPaddingException       on missing padding
     * @throws UnsupportedEncodingException on unknown encoding
     */
    public ELibrary(String secretKey)
            throws NoSuchAlgorithmException, NoSuchPaddingException, UnsupportedEncodingException {
        // Only the first 8 bytes of the UTF-8 key are used, and anything after them is ignored. A
        // key shorter than 8 bytes makes SecretKeySpec throw IllegalArgumentException.
        key = new SecretKeySpec(secretKey.getBytes("UTF-8"), 0, 8, "DES"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Store method stores the text parameter in the backup file. It takes the file
     * name as parameter.
     * 
     * @param file the name of the backup file
     * @param text the text to be stored in the backup file.
     * @throws InvalidKeyException on invalid encryption key exception
     * @throws IOException         on I/O error
     */
    public void store(String file, String text) throws InvalidKeyException, IOException {
        cipher.init(Cipher.ENCRYPT_MODE, key);
        FileOutputStream output = new FileOutputStream(file);
        CipherOutputStream coutput = new CipherOutputStream(output, cipher);
        coutput.write(text.getBytes("UTF-8")); //$NON-NLS-1$
        coutput.flush();
        // Closing the cipher stream is what writes the final padded block, so the file is complete
        // only after this call.
        coutput.close();
        output.flush();
        output.close();
    }

    /**
     * Load method loads the stored text from the backup file. It takes the file
     * name as parameter.
     * 
     * @param file the name of the backup file
     * @return the text stored in the backup file.
     * @throws InvalidKeyException on invalid encryption key exception
     * @throws IOException         on I/O error
     */
    public String load(String file) throws InvalidKeyException, IOException {
        cipher.init(Cipher.DECRYPT_MODE, key);
        File f = new File(file);
        if (!f.exists()) {
            throw new IOException(Messages.getString("ELibrary.5")); //$NON-NLS-1$
        }
        FileInputStream input = new FileInputStream(f);
        CipherInputStream cinput = new CipherInputStream(input, cipher);
        // The first read may fill the whole buffer; later reads append up to 1024 bytes at offset.
        // read counts only real bytes, and the loop stops when the stream returns -1.
        byte[] b = new byte[20480];
        int i = cinput.read(b, 0, 20480);
        int read = i;
        int offset = i;
        while (i != -1) {
            i = cinput.read(b, offset, 1024);
            if (i != -1) {
                read += i;
            }
            offset += i;
        }
        cinput.close();
        // Decodes with UTF-8, the same encoding store used to write the text.
        return new String(b, 0, read, "UTF-8"); //$NON-NLS-1$
    }
}
