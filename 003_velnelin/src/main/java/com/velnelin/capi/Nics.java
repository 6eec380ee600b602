/*
 * Collects network adapter hardware addresses by running the platform's interface-listing command
 * and scanning its output for address-shaped tokens. The platform is chosen from system
 * properties: a backslash file separator means Windows, a home directory under /Users means macOS,
 * and anything else is treated as Linux. Every matching token is collected in output order,
 * duplicates included.
 */
package com.velnelin.capi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Checks the NICs of this machine
 */
public class Nics {
    /**
     * Returns the hardware addresses of the network adapters
     * 
     * @return a vector with the list of MAC addresses
     * @throws IOException on I/O error
     */
    public static Vector<String> getCards() throws IOException {
        Vector<String> result = new Vector<String>();
        Runtime runtime = Runtime.getRuntime();

        if (System.getProperty("file.separator").equals("\\")) { //$NON-NLS-1$ //$NON-NLS-2$
            Process process = runtime.exec("ipconfig /all"); //$NON-NLS-1$
            BufferedReader lineReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String response = ""; //$NON-NLS-1$
            while ((response = lineReader.readLine()) != null) {
                // Splitting on single whitespace characters yields empty strings between runs of
                // spaces, and those never match the pattern.
                String[] array = response.split("\\s"); //$NON-NLS-1$
                for (int i = 0; i < array.length; i++) {
                    // Only a whole token of exactly six two-character groups joined by hyphens
                    // counts, so "00-1A-2B-3C-4D-5E" from ipconfig is taken.
                    if (array[i].matches("..-..-..-..-..-..")) { //$NON-NLS-1$
                        result.add(array[i]);
                    }
                }
            }
        } else {
            if (System.getProperty("user.home").startsWith("/Users")) { //$NON-NLS-1$ //$NON-NLS-2$
                Process process = runtime.exec("ifconfig"); //$NON-NLS-1$
                BufferedReader lineReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String response = ""; //$NON-NLS-1$
                while ((response = lineReader.readLine()) != null) {
                    String[] array = response.split("\\s"); //$NON-NLS-1$
                    for (int i = 0; i < array.length; i++) {
                        // The dot matches any character, so this checks the shape of the token
                        // only, not that its groups are hex digits.
                        if (array[i].matches("..:..:..:..:..:..")) { //$NON-NLS-1$
                            result.add(array[i]);
                        }
                    }
                }
            } else {
                // Linux
                Process process = runtime.exec("/sbin/ifconfig -a"); //$NON-NLS-1$
                BufferedReader lineReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String response = ""; //$NON-NLS-1$
                while ((response = lineReader.readLine()) != null) {
                    String[] array = response.split("\\s"); //$NON-NLS-1$
                    for (int i = 0; i < array.length; i++) {
                        if (array[i].matches("..:..:..:..:..:..")) { //$NON-NLS-1$
                            result.add(array[i]);
                        }
                    }
                }
            }
        }
        // An empty vector results when no token matches, while a command that cannot be started
        // surfaces as IOException from exec.
        return result;
    }

}
