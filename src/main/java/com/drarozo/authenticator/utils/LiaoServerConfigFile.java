/*
 * Makes sure a server configuration XML exists in the app's private files directory by copying one
 * from the assets folder server_config. copyConfigIfMissing normalizes the name. When
 * SessionManager.verboseLogging is set it always copies the test config. Otherwise it probes the
 * file with openFileInput and copies the default config only if the file is missing. copyAssetFile
 * performs the copy.
 */
package com.drarozo.authenticator.utils;

import android.content.Context;
import android.util.Log;

import com.drarozo.authenticator.account.SessionManager;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 服务器配置XML文件的资产管理
 */
public class LiaoServerConfigFile {

  private String assetDir = "server_config";
  private String defaultConfigName = "LiaoServer_default.xml";
  private String testConfigName = "LiaoServer_Test.xml";
  private Context context;

  public LiaoServerConfigFile(Context context) {
    this.context = context;
  }

  /**
   * 把assets目录下的文件复制到app->filesDir->targetName里面
   *
   * @param targetName 文件名
   * @param sourceName assets中的文件名
   */
  private void copyAssetFile(String targetName, String sourceName) {
    FileOutputStream out = null;
    InputStream in = null;
    try {
      // The target is created or truncated before the asset is searched for, so if no asset
      // matches, an empty file is left behind.
      out = this.context.openFileOutput(targetName, Context.MODE_PRIVATE);
      String files[] = this.context.getAssets().list(assetDir);
      byte[] buffer = new byte[1024 * 4];
      int count = 0;
      for (int i = 0; i < files.length; i++) {
        // The listing of server_config is scanned for a case-insensitive match of sourceName.
        if (files[i].equalsIgnoreCase(sourceName)) {
          Log.i(LiaoServerConfigFile.class.getName(), "找到对应的文件[" + sourceName + "]");
          in = this.context.getAssets().open(assetDir + "/" + sourceName);
          // Copies in 4 KB chunks until read returns -1 at end of stream.
          while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
          }
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        // Runs even after an IOException during the copy, closing the output and then the input if
        // it was opened.
        out.close();
        if (in != null) {
          in.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }

    }
  }

  /**
   * 检查指定名称的xml文件是否存在，不存在则复制默认配置；测试模式下总是复制测试配置
   *
   * @param filename
   */
  public void copyConfigIfMissing(String filename) {
    // A name already ending in "xml" is kept and any other gets ".xml", so "server" becomes
    // "server.xml" while "myxml" stays "myxml".
    filename = filename.endsWith("xml") ? filename : filename + ".xml";
    int check = 0;
    String targetName = filename;
    String sourceName = defaultConfigName;
    // In this mode the test config overwrites the file on every call, with no existence check.
    if (SessionManager.verboseLogging) {
      sourceName = testConfigName;
      copyAssetFile(targetName, sourceName);
      return;
    }
    try {
      // The stream opened here only tests that the file exists.
      context.openFileInput(filename).close();
    } catch (FileNotFoundException e1) {
      e1.printStackTrace();//打印错误；
      System.out.println(filename + "文件不存在");
      // Only a missing file sets check. Any other IOException leaves the existing file untouched.
      check = 1;
    } catch (IOException e) {
      e.printStackTrace();
    }
    if (check == 1) {
      copyAssetFile(targetName, sourceName);

    }
  }
}
