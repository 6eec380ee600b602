package com.valtevik.fluenta.translation.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * File helpers.
 */
public class FileUtil {

  /**
   * Throwing here makes even reflective instantiation fail.
   */
  private FileUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * Creates the folder and its missing parents.
   */
  public static void makeDirectories(File folder) throws IOException {
    Files.createDirectories(folder.toPath());
  }

  /**
   * Also true when the folder does not exist or is not a directory, since list() then returns
   * null.
   */
  public static boolean isDirectoryAbsentOrEmpty(File folder) {
    String[] children = folder.list();
    return children == null || children.length == 0;
  }

  /**
   * Copies the folder and everything below it into the target folder, replacing files that are
   * already there.
   */
  public static void copyFolder(File source, File target) throws IOException {
    Path from = source.toPath();
    // The walk holds open directory handles, so the stream must be closed.
    try (Stream<Path> paths = Files.walk(from)) {
      // Files.walk yields a folder before its contents, so each target folder exists before its
      // files are copied.
      for (Path p : (Iterable<Path>) paths::iterator) {
        // The relative path is resolved as a string so source and target may be on different file
        // systems.
        Path to = target.toPath().resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) {
          Files.createDirectories(to);
        } else {
          Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }
}
