/*
 * Writes a string to a file under StoragePaths.rootDir, either appending or overwriting. It adds
 * .txt unless the name already ends in .log or .txt.
 */
package com.drarozo.authenticator.utils;

import com.drarozo.authenticator.project.StoragePaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LogFileWriter {
  private static String[] allowedExtensions = new String[]{".log", ".txt"};

  private static boolean hasAllowedExtension(String fileName) {
    for (String ext : allowedExtensions) {
      if (fileName.endsWith(ext)) {
        return true;
      }
    }
    return false;
  }

  public static void writeToFile(String fileName, String data, boolean append) {
    if (!hasAllowedExtension(fileName)) {
      // "debug" becomes "debug.txt", while "debug.log" is kept.
      fileName = fileName + ".txt";
    }
    try {
      FileOutputStream fos = new FileOutputStream(new File(StoragePaths.rootDir, fileName), append);
      // Uses the platform default charset. Errors are only printed, and the method returns
      // normally either way.
      fos.write(data.getBytes());
      fos.close();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
