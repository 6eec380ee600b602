/*
 * Works as a macOS bundle launcher. It finds the bundle directory from the classpath, copies
 * Contents/Resources/Package.zip into a fresh "install" folder in the system temp directory, and
 * unpacks it there. The archive is read twice: the first pass only creates parent directories, and
 * the second writes file contents, so every directory exists before a file in it is opened. While
 * unpacking, it builds a shell script that makes each JavaApplicationStub executable and then
 * opens Installer.app. It writes that script as postInstall.sh and runs it with /bin/sh. Any
 * exception is printed and ends the run.
 */
package com.velnelin.installer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SelfExtract {

    public static void main(String[] args) {
        String path = System.getProperty("java.class.path");
        // Classpath entries are split on ':', the Unix separator. If no entry ends with
        // install.jar, base stays "Setup.app", resolved against the working directory.
        StringTokenizer tk = new StringTokenizer(path, ":");
        String base = "Setup.app";
        while (tk.hasMoreTokens()) {
            String token = tk.nextToken();
            if (token.endsWith("install.jar")) {
                // Keeps everything before "/Contents", so
                // "/Applications/Setup.app/Contents/Java/install.jar" gives
                // "/Applications/Setup.app". A matching entry must contain "/Contents", and the
                // last match wins.
                base = token.substring(0, token.indexOf("/Contents"));
            }
        }
        try {
            File source = new File(base + "/Contents/Resources/Package.zip");
            // The temp file serves only to locate the system temp directory and is deleted when
            // the JVM exits.
            File tempFile = File.createTempFile("install", ".tmp");
            tempFile.deleteOnExit();
            File tmpDir = tempFile.getParentFile();
            File tmp = new File(tmpDir.getAbsolutePath() + "/" + "install");
            // remove empties the folder left by an earlier run but keeps the folder itself, so
            // mkdir then finds it already present.
            if (tmp.exists()) {
                remove(tmp.getAbsolutePath());
                tmp.mkdir();
            } else {
                tmp.mkdir();
            }

            FileInputStream input = new FileInputStream(source);
            FileOutputStream out = new FileOutputStream(tmp.getAbsolutePath() + "/Package.zip");
            byte[] array = new byte[1024];
            int len;
            // read returns -1 at the end of the stream, which stops the loop.
            while ((len = input.read(array)) > 0) {
                out.write(array, 0, len);
            }
            out.close();
            input.close();
            input = null;
            out = null;
            array = null;

            String postInstall = "";

            ZipInputStream in = new ZipInputStream(
                    new FileInputStream(tmp.getAbsolutePath() + "/Package.zip"));
            ZipEntry entry = null;
            while ((entry = in.getNextEntry()) != null) {
                File f = new File(entry.getName());
                String name = f.getName();
                File tmpFile;
                if (f.getParent() != null) {
                    // An entry named "a/b/c.txt" maps to <tmp>/a/b/c.txt, keeping the archive's
                    // folder structure.
                    tmpFile = new File(tmp.getAbsolutePath() + "/" + f.getParent() + "/" + name);
                } else {
                    tmpFile = new File(tmp.getAbsolutePath() + "/" + name);
                }
                if (!tmpFile.getParentFile().exists()) {
                    mkDir(tmpFile.getParentFile());
                }
            }
            in = new ZipInputStream(
                    new FileInputStream(tmp.getAbsolutePath() + "/Package.zip"));
            while ((entry = in.getNextEntry()) != null) {
                File f = new File(entry.getName());
                String name = f.getName();
                // For an entry "Installer.app/Contents/MacOS/JavaApplicationStub" this adds "cd
                // <tmp>/Installer.app/Contents/MacOS" and then "chmod a+x JavaApplicationStub",
                // because unzipping does not restore execute permission.
                if (name.equals("JavaApplicationStub")) {
                    postInstall = postInstall + "cd " + replaceChars(tmp.getAbsolutePath() + "/" + f.getParent()) + "\n"
                            + "chmod a+x " + name + "\n";
                }
                File tmpFile;
                if (f.getParent() != null) {
                    tmpFile = new File(tmp.getAbsolutePath() + "/" + f.getParent() + "/" + name);
                } else {
                    tmpFile = new File(tmp.getAbsolutePath() + "/" + name);
                }
                // Directory entries are folders, made here when the first pass did not make them,
                // and have no data to copy.
                if (entry.isDirectory() || tmpFile.isDirectory()) {
                    tmpFile.mkdirs();
                    continue;
                }
                FileOutputStream output = new FileOutputStream(tmpFile.getAbsolutePath());
                byte[] buf = new byte[1024];
                int n;
                // The zip stream reports the end at the current entry's boundary, so this copies
                // only this entry's bytes.
                while ((n = in.read(buf)) > 0) {
                    output.write(buf, 0, n);
                }
                output.close();
            }

            File zip = new File(tmp.getAbsolutePath() + "/Package.zip");
            // The copied archive is no longer needed once every entry is written.
            zip.delete();

            // Opening Installer.app comes last, after the chmod lines, so its stubs are already
            // executable when it launches.
            postInstall = postInstall + "cd " + tmp.getAbsolutePath() + "\n" + "open Installer.app\n";

            File script = new File(tmp.getAbsolutePath() + "/postInstall.sh");
            FileOutputStream output = new FileOutputStream(script.getAbsolutePath());
            output.write(postInstall.getBytes("utf-8"));
            output.close();

            // The launcher blocks until the script ends; the script file is removed when the JVM
            // exits.
            Process process = Runtime.getRuntime().exec("/bin/sh " + script.getAbsolutePath());
            StreamReader ie = new StreamReader(process.getInputStream());
            ie.start();
            process.waitFor();
            ie.join();
            script.deleteOnExit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts a backslash before each space so the shell reads the path as one word, so "/tmp/my dir"
     * becomes "/tmp/my\ dir".
     */
    private static String replaceChars(String string) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (c == ' ') {
                result.append('\\');
            }
            result.append(c);
        }
        return result.toString();
    }

    /**
     * Creates missing ancestors first, recursing upward, so folders are made from the top down.
     */
    private static void mkDir(File file) {
        if (!file.getParentFile().exists()) {
            mkDir(file.getParentFile());
        }
        file.mkdir();
    }

    /**
     * Deletes the contents depth-first so each subfolder is empty when it is deleted, but leaves
     * root itself. root must be an existing directory, or list returns null.
     */
    private static void remove(String root) {
        File r = new File(root);
        String[] children = r.list();
        for (int i = 0; i < children.length; i++) {
            File f = new File(root + "/" + children[i]);
            if (f.isDirectory()) {
                remove(f.getAbsolutePath());
            }
            f.delete();
        }
    }
}
