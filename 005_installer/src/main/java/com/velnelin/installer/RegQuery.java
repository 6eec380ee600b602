/*
 * Writes and clears the Windows registry entries for an installed program by running the reg
 * command-line tool once per key or value. registerUninstaller first calls deleteKeys to clear the
 * program's Uninstall values. It then adds an App Paths default value that points at the
 * executable, and an Uninstall key holding display, version, publisher, directory,
 * uninstall-command and website values. Each command runs as its own child process. Its output
 * stream goes to a StreamReader, and the caller waits for both the process and the reader before
 * it goes on.
 */
package com.velnelin.installer;

import java.io.IOException;

public class RegQuery {

    public static void registerUninstaller(String programName, String versionNumber, String publisher, String webSite,
            String installDir, String uninstaller, String winExecutable) throws IOException, InterruptedException {
        // Values from an earlier registration are removed first, so the adds below start from an
        // empty key.
        deleteKeys(programName);
        // App Paths entry for the executable
        addKey("\"HKLM\\Software\\Microsoft\\Windows\\CurrentVersion\\App Paths\\" + winExecutable + "\" /ve /d \""
                + installDir + "\\" + winExecutable + "\" /f");

        // uninstall entry and its values
        addKey("\"HKLM\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + programName + "\"");

        addKey("\"HKLM\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + programName
                + "\" /v DisplayIcon /d \"" + installDir + "\\" + winExecutable + "\" /f");
        addKey("\"HKLM\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + programName
                + "\" /v DisplayName /d \"" + programName + " " + versionNumber + "\"");
        addKey("\"HKLM\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + programName
                + "\" /v DisplayVersion /d \"" + versionNumber + "\" /f");
        addKey("\"HKLM\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + programName
                + "\" /v Publisher /d \"" + publisher + "\"");
        addKey("\"HKLM\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + programName
                + "\" /v UninstallDir /d \"" + installDir + "\"");
        addKey("\"HKLM\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + programName
                + "\" /v UninstallString  /d \"\\\"" + installDir + "\\" + uninstaller + "\\\" \\\"" + installDir
                + "\\\"\"");
        addKey("\"HKLM\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + programName
                + "\" /v URLInfoAbout /d \"" + webSite + "\"");

    }

    /**
     * The argument is appended to "reg add" as it is, so it must carry its own quoting and
     * switches. Waiting for the process and then joining the reader makes sure each command has
     * exited and its output has been read before the next one starts.
     */
    private static void addKey(String string) throws IOException, InterruptedException {
        Process process = Runtime.getRuntime().exec("reg add " + string);
        StreamReader ie = new StreamReader(process.getInputStream());
        ie.start();
        process.waitFor();
        ie.join();
    }

    /**
     * The /va switch removes every value under the program's Uninstall key while leaving the key
     * itself, and /f suppresses the confirmation prompt.
     */
    public static void deleteKeys(String programName) throws InterruptedException, IOException {
        Process process = Runtime.getRuntime()
                .exec("reg delete \"HKLM\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + programName
                        + "\" /va /f");
        StreamReader ie = new StreamReader(process.getInputStream());
        ie.start();
        process.waitFor();
        ie.join();
    }

}
