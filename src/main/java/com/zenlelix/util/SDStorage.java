package com.zenlelix.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * 对指定的文件进行写操作
 */
public class SDStorage {

  /** Properties对象 **/
  private Properties prop = null;
  /** properties文件 **/
  private File file = null;
  /** 判断SDCard是否存在[当其为false的时候不调用其他方法] */
  private boolean sdCardExist;

  /**
   * A properties file at <external storage>/<folder>/<package name>/fileName, loaded once into
   * memory. If storage is not mounted at construction, or the file can't be read, every method
   * does nothing and reads return null.
   */
  public SDStorage(String fileName, Context context) {
    sdCardExist = this.ifSDCardExist();
    if (sdCardExist) {  
      String packageName = context.getPackageName();
      prop = new Properties();
      InputStream in = null;
      /** 创建文件 **/
      File sdFileDir = new File(Environment.getExternalStorageDirectory(), "zenlelix_storage");
      File sdFile = new File(sdFileDir, packageName);
      // A plain file occupying the directory path is deleted and replaced by a directory.
      if (!sdFileDir.exists()) {
        sdFileDir.mkdir();
      } else if (sdFileDir.isFile()) {
        sdFileDir.delete();
        sdFileDir.mkdir();
      }
      if (!sdFile.exists()) {
        sdFile.mkdir();
      } else if (sdFile.isFile()) {
        sdFile.delete();
        sdFile.mkdir();
      }
      file = new File(sdFile, fileName);
      try {
        // A missing file leaves the properties empty.
        if (file.exists()) {
          /**
           * 初始化读取文件的输入流
           */
          in = new BufferedInputStream(new FileInputStream(file));
          /** 丢入properties文件中 **/
          prop.load(in);
        }
      } catch (IOException e) {
        e.printStackTrace();
        // Writing the keys that were read would overwrite the ones that were not.
        sdCardExist = false;
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    } else
      Log.v("error------->", "SDcard isn't exist");
  }

  /**
   * 判断SD卡是否存在
   * 
   * @return 为true的时候则存在
   */
  private boolean ifSDCardExist() {
    return Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
  }

  /**
   * 根据key查找到对应的值
   * 
   * @param key
   *     ：需要查找的值的key
   * @return String:key对应的值
   */
  public String readValue(String key) {
    String value;
    if (sdCardExist) {
      // Served from memory, so changes other processes make to the file after construction are not
      // seen.
      value = prop.getProperty(key);
    } else {
      Log.v("readValue------>", "error");
      value = null;
    }
    return value;
  }

  /**
   * 严格的说是新建properties文件
   * 
   * @param key
   *     ：properties的key
   * @param value
   *     ：properties的value
   */
  public void writeProperties(String key, String value) {
    if (sdCardExist) {
      OutputStream outputStream = null;
      File temp = new File(file.getPath() + ".tmp");
      try {
        // store writes every key held in memory to a new file, which replaces the old one only
        // once complete. Properties rejects a null value with NullPointerException.
        outputStream = new FileOutputStream(temp);
        prop.setProperty(key, value);
        prop.store(outputStream, "Update '" + key + "' value");
        outputStream.close();
        temp.renameTo(file);
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        if (outputStream != null) {
          try {
            outputStream.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    } else {
      Log.v("writeProperties------>", "error");
    }
  }

  /**
   * 清理properties文件中的值
   * 
   * @param key
   *     ：需要清理的properties的key
   */
  public void cleanValue(String key) {
    if (sdCardExist) {
      OutputStream outputStream = null;
      File temp = new File(file.getPath() + ".tmp");
      try {
        // All remaining keys go to a new file, which replaces the old one only once complete.
        outputStream = new FileOutputStream(temp);
        prop.remove(key);
        prop.store(outputStream, "Delete " + key);
        outputStream.close();
        temp.renameTo(file);
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        if (outputStream != null) {
          try {
            outputStream.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    } else {
      Log.v("cleanValue----->", "error");
    }
  }
}
