package com.velnelin.capi;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 *
 * class provides methods to retrieve disk identifiers on Windows, macOS and
 * Linux systems. Main method prints identifiers to standard output.
 *
 */
public class DiskId {

    /**
     * Matches a line that contains a volume id of two four-character hex groups joined by a
     * hyphen, such as "1A2B-3C4D".
     */
    private static String pattern = ".*([0-9|A-F|a-f][0-9|A-F|a-f][0-9|A-F|a-f][0-9|A-F|a-f]-[0-9|A-F|a-f][0-9|A-F|a-f][0-9|A-F|a-f][0-9|A-F|a-f]).*"; //$NON-NLS-1$
    /**
     * Anchored at the start of the string, so it only matches once a suffix begins exactly at the
     * id; the trailing .* lets anything follow it.
     */
    private static String group = "[0-9|A-F|a-f][0-9|A-F|a-f][0-9|A-F|a-f][0-9|A-F|a-f]-[0-9|A-F|a-f][0-9|A-F|a-f][0-9|A-F|a-f][0-9|A-F|a-f].*"; //$NON-NLS-1$

    public static void main(String[] args) {
        try {
            // The platform test is the same in getDiskIds, LFile and Nics: a backslash separator
            // means Windows, a home under /Users means macOS, and anything else is treated as
            // Linux.
            if (System.getProperty("file.separator").equals("\\")) { //$NON-NLS-1$ //$NON-NLS-2$
                System.out.println(getWindowsId());
            } else {
                if (System.getProperty("user.home").startsWith("/Users")) { //$NON-NLS-1$ //$NON-NLS-2$
                    System.out.println(getMacId());
                } else {
                    System.out.println(getLinuxId());
                }
            }
        } catch (IOException ioe) {
            System.err.println(ioe.getMessage());
        }
    }

    /**
     * Returns disk ids for the current OS
     * 
     * @return the disk ids
     * @throws IOException
     */
    public static Vector<String> getDiskIds() throws IOException {
        Vector<String> result;
        if (System.getProperty("file.separator").equals("\\")) { //$NON-NLS-1$ //$NON-NLS-2$
            result = getWindowsId();
        } else {
            if (System.getProperty("user.home").startsWith("/Users")) { //$NON-NLS-1$ //$NON-NLS-2$
                result = getMacId();
            } else {
                result = getLinuxId();
            }
        }
        return result;
    }

    /**
     * Returns the UUIDs of the disks mounted
     * 
     * @return vector with UUIDs
     * @throws IOException
     */
    private static Vector<String> getLinuxId() throws IOException {
        Vector<String> result = new Vector<String>();
        File f = new File("/dev/disk/by-uuid"); //$NON-NLS-1$
        if (f.exists() && f.isDirectory()) {
            // Each entry name in /dev/disk/by-uuid is a filesystem UUID, so the ids are the names
            // themselves; an empty directory gives an empty vector.
            String[] parts = f.list();
            for (int i = 0; i < parts.length; i++) {
                result.add(parts[i]);
            }
            return result;
        }
        // Only the Linux path reports failure; the Windows and macOS paths return an empty vector
        // instead.
        throw new IOException(Messages.getString("DiskId.10")); //$NON-NLS-1$
    }

    /**
     * Returns the UUIDs reported by system_profiler for the hardware
     * 
     * @return vector with UUIDs
     */
    private static Vector<String> getMacId() {
        Vector<String> result = new Vector<String>();
        try {
            Process p = Runtime.getRuntime().exec("system_profiler SPHardwareDataType"); //$NON-NLS-1$
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = input.readLine()) != null) {
                line = line.trim();
                // Takes the last whitespace-separated token of any line mentioning UUID, so
                // "Hardware UUID: X" yields X.
                if (line.indexOf("UUID") != -1) { //$NON-NLS-1$
                    String[] parts = line.split("\\s"); //$NON-NLS-1$
                    result.add(parts[parts.length - 1]);
                }
            }
            input.close();
            return result;
        } catch (IOException e) {
            // do nothing
        }
        return result;
    }

    /**
     * Returns the identifier of the C: drive on a Windows system.
     * 
     * @return vector with the identifier
     */
    private static Vector<String> getWindowsId() {
        Vector<String> result = new Vector<String>();
        try {
            // Switches the console code page to 850 before vol runs, so its output is read in a
            // fixed code page whatever the system default is.
            Process p = Runtime.getRuntime().exec("cmd.exe /C chcp 850 && vol c:"); //$NON-NLS-1$
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));

            String line;
            while ((line = input.readLine()) != null) {
                line = line.trim();
                if (line.matches(pattern)) {
                    // Slides the start index forward until the remainder begins with the id, then
                    // keeps exactly 9 characters (4 + hyphen + 4). Only the first id on a line is
                    // taken.
                    for (int i = 0; i < line.length(); i++) {
                        String s = line.substring(i);
                        if (s.matches(group)) {
                            result.add(s.substring(0, 9));
                            break;
                        }
                    }
                }
            }
            input.close();
            return result;
        } catch (IOException e) {
            // do nothing
        }
        return result;
    }

}
