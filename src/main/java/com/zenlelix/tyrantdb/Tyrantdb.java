package com.zenlelix.tyrantdb;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenlelix.util.SDStorage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends identify, alias and event records as JSON POSTs to the host plus a method name. Call
 * setAccount first: until it succeeds, index stays null and every public method except
 * getOperationCount only logs and returns.
 */
public class Tyrantdb {
  private ThreadPoolExecutor threadPool;

  private boolean debug;

  private String index;
  private String key;
  private String module;

  private String fileName = "__tyrantdb_sdstorage__";

  private SDStorage sdStorage;
  private SharedPreferences sharedPreferences;

  private String identify;

  private static String tyrantdbHost = System.getProperty("tyrantdb.host", "https://e.tapdb.net/");

  /**
   * Returns null if account or catogery is null or empty. Example: "acc", "cat", debug true gives
   * "__tyrantdb__acc__cat__1__", so debug and online identifies are stored under separate keys.
   */
  private String generateKey(String account, String catogery, boolean debug) {
    if (account == null || account.length() == 0
        || catogery == null || catogery.length() == 0)
      return null;

    return "__tyrantdb__" + account + "__" + catogery + "__" + (debug ? "1" : "0") + "__";
  }

  private String generateUUID() {
    return UUID.randomUUID().toString();
  }

  private void log(String msg) {
    Log.d("Tyrantdb", msg);
  }

  /**
   * Only drains response bodies; the bytes read are never used.
   */
  private byte[] tmpBytes = new byte[255];

  private void sendTyrantdb(JSONObject json, String method) {
    try {
      // Spaces are sent as %20 rather than the + that URLEncoder produces.
      String jsonString = URLEncoder.encode(json.toString(), "UTF-8").replaceAll("\\+", "%20");
      final byte[] postData = jsonString.getBytes("UTF-8");
      final String urlString = tyrantdbHost + method;
      // Once 500 requests are waiting, all queued requests are dropped and the current payload is
      // not sent. A fresh pool then receives a queueFullError event, which queues normally because
      // the new queue is empty.
      if (threadPool.getQueue().size() >= 500) {
        threadPool.shutdownNow();
        // One thread with an unbounded queue sends requests one at a time, in the order they were
        // submitted.
        threadPool = new ThreadPoolExecutor(1, 1,
            0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        event("queueFullError");
      } else {
        threadPool.execute(new Runnable() {
          @Override
          public void run() {
            // Up to three attempts until the server answers with 200
            for (int i = 0; i < 3; ++i) {
              HttpURLConnection conn = null;
              try {
                conn = (HttpURLConnection) new URL(urlString).openConnection();
                // Only the read is limited to 5 seconds; no connect timeout is set.
                conn.setReadTimeout(5000);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                // The body length is known in advance, so it streams without buffering or
                // chunking.
                conn.setFixedLengthStreamingMode(postData.length);
                OutputStream out = conn.getOutputStream();
                out.write(postData);
                out.flush();
                // For error status codes this throws IOException, so the attempt counts as failed
                // and is retried. After three failures the request is dropped.
                InputStream in = conn.getInputStream();
                while (in.read(tmpBytes) != -1) {
                }
                int responseCode = conn.getResponseCode();
                if (HttpURLConnection.HTTP_OK == responseCode)
                  break;
              } catch (IOException e) {
                Tyrantdb.this.log("Send tyrantdb http request error. Message: " + e.getMessage());
              } catch (Exception e) {
                Tyrantdb.this.log("Unknown error. Message: " + e.getMessage());
              } finally {
                // Each attempt opens its own connection and releases it here.
                if (conn != null)
                  conn.disconnect();
              }
            }
          }
        });
      }
    } catch (UnsupportedEncodingException e) {
      // UTF-8 is always supported on the platform, so this is not expected to run.
      e.printStackTrace();
    }
  }

  /**
   * You should call it first before call any other method.<br>
   * Set your account, catogery and debug. Debug means using a different account on tyrantdb.
   * 
   * @param account
   *     Your account.
   * @param catogery
   *     Your catogery.
   * @param debug
   *     Set to true to use a debug account on tyrantdb. Otherwise online account will be used.
   */
  public void setAccount(Context context, String account, String module, String catogery,
      boolean debug) {
    // On any rejected argument, no field is changed, so an earlier successful setup stays in
    // effect.
    if (account == null || account.length() == 0)
      log("Account is empty, need a nonempty string.");
    else if (catogery == null || catogery.length() == 0)
      log("Catogery is empty, need a nonempty string.");
    else if (context == null) {
      log("Context is null, Tyrantdb will not work.");
    } else {
      this.debug = debug;
      // Example: account "acc" with debug gives index "acc-debug".
      if (this.debug)
        this.index = account + "-debug";
      else
        this.index = account;
      // A null or empty module leaves the previously set module in place.
      if (module != null && module.length() != 0)
        this.module = module;
      sdStorage = new SDStorage(fileName, context);
      key = generateKey(account, catogery, debug);
      sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context
          .getApplicationContext());
      // An earlier account's pool sends what it holds and then ends.
      if (threadPool != null)
        threadPool.shutdown();
      threadPool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
          new LinkedBlockingQueue<Runnable>());
      if (sharedPreferences == null)
        log("sharedPreferences is not avaliable, some infomation will be lost.");
    }
  }

  /**
   * Get your account back.
   * 
   * @return Your account.
   */
  public String getAccount() {
    if (index == null)
      return null;
    // Removes the 6-character "-debug" suffix: "acc-debug" (length 9) gives substring(0, 3) =
    // "acc".
    return debug ? index.substring(0, index.length() - 6) : index;
  }

  /**
   * Reads the stored value, not the in-memory identify. SharedPreferences is preferred and the
   * file is the fallback.
   */
  public String getSavedIdentify() {
    String identify = null;
    if (index == null)
      log("Haven't set account yet, please call setAccount first.");
    else if (sharedPreferences != null && sharedPreferences.getString(key, null) != null)
      identify = sharedPreferences.getString(key, null);
    else {
      identify = sdStorage.readValue(key);
    }
    return identify;
  }

  /**
   * 
   * @return post operation count 
   */
  public int getOperationCount(){
    // Counts only waiting requests, not the one being sent. Needs setAccount to have created the
    // pool.
    return threadPool.getQueue().size();
  }
  
  public boolean hasSavedIdentify() {
    boolean result = false;
    if (index == null)
      log("Haven't set account yet, please call setAccount first.");
    else {
      String identify = null;
      if (sharedPreferences != null) {
        try {
          identify = sharedPreferences.getString(key, null);
        } catch (ClassCastException e) {
          // The stored value under key is not a String. Putting null removes the key.
          log("sharedPreferences data error, reset it.");
          sharedPreferences.edit().putString(key, null).commit();
        }
      }
      // An identify is found in either store when this returns true.
      if (identify == null) {
        if (sdStorage.readValue(key) != null)
          result = true;
      } else if (identify != null)
        result = true;
    }
    return result;
  }

  /**
   * If you have identify from other platform, you can use it.
   * 
   * @param identify
   *     Your identify.
   */
  public void identify(String identify) {
    identify(identify, null);
  }

  /**
   * If you have identify from other platform, you can use it.<br>
   * Also you can set properties when you identify.
   * 
   * @param identify
   *     Your identify.
   * @param properties
   *     Properties and values.
   */
  public void identify(String identify, JSONObject properties) {
    identify(identify, properties, null, null);
  }
  
  /**
   * identify with properties & ip & timestamp.
   * 
   * @param identify
   * @param properties
   * @param ip
   * @param timestamp
   */
  public void identify(String identify, JSONObject properties, String ip, String timestamp) {
    if (index == null)
      log("Haven't set account yet, please call setAccount first.");
    else if ((identify == null || identify.length() == 0)
        && (properties == null || properties.length() == 0))
      log("Identify and properties are both empty, will do nothing.");
    else if ((identify == null || identify.length() == 0) && this.identify == null)
      log("Haven't set identify yet, please specify an identify first.");
    else {
      if (identify != null && identify.length() != 0) {
        // Repeating the current identify sends nothing unless there are properties. With
        // properties, they are sent without storing again.
        if (identify.equals(this.identify)) {
          if (properties == null || properties.length() == 0)
            return;
        } else {
          // A new identify is kept in memory and in both stores before it is sent.
          this.identify = identify;
          if (sharedPreferences != null)
            sharedPreferences.edit().putString(key, this.identify).commit();
          sdStorage.writeProperties(key, this.identify);
        }
      }
      JSONObject sendJson = new JSONObject();
      try {
        // Uses the field, so a null or empty argument (setProperties) sends the current identify.
        sendJson.put("identify", this.identify);
        sendJson.put("index", index);
        if (properties != null && properties.length() != 0)
          sendJson.put("properties", properties);
        if (ip != null && ip.length() != 0)
          sendJson.put("ip", ip);
        if (timestamp != null && timestamp.length() != 0)
          sendJson.put("timestamp", timestamp);
        if (module != null)
          sendJson.put("module", module);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      sendTyrantdb(sendJson, "identify");
    }
  }

  /**
   * This api will check if there is a identify saved on device, if yes, it will use the identify
   * automatically. If not, a UUID identify will be generated and used.
   */
  public void autoIdentify() {
    autoIdentify(null);
  }

  /**
   * This api will check if there is a identify saved on device, if yes, it will use the identify
   * automatically. If not, a UUID identify will be generated and used.<br>
   * Also you can set properties when you auto identify.
   * 
   * @param properties
   *     Properties and values.
   */
  public void autoIdentify(JSONObject properties) {
    autoIdentify(properties, null, null);
  }
  
  /**
   * autoIdentify with properties & ip & timestamp
   * 
   * @param properties
   * @param ip
   * @param timestamp
   */
  public void autoIdentify(JSONObject properties, String ip, String timestamp) {
    // An identify already in memory always wins over stored ones.
    if (index == null)
      log("Haven't set account yet, please call setAccount first.");
    else if (identify != null) {
      log("Already exists identify, will do nothing.");
    } else {
      String identify = null;
      if (sharedPreferences != null) {
        try {
          identify = sharedPreferences.getString(key, null);
        } catch (ClassCastException e) {
          log("sharedPreferences data error, reset it.");
          sharedPreferences.edit().putString(key, null).commit();
        }
      }
      if (identify == null) {
        identify = sdStorage.readValue(key);
      }
      // An empty stored value counts as missing and gets a new random UUID.
      if (identify == null || identify.length() == 0) {
        identify(generateUUID(), properties,ip,timestamp);
      } else {
        identify(identify, properties,ip,timestamp);
      }
    }
  }

  /**
   * Set properties.
   * 
   * @param properties
   *     Properties and values.
   */
  public void setProperties(JSONObject properties) {
    // Needs an existing identify; otherwise identify() logs and sends nothing.
    identify(null, properties);
  }

  /**
   * Shortenize identify to a short id to avoid long identify.
   * 
   * @param alias
   *     The short id you want to use.
   */
  public void alias(String alias) {
    alias(alias, null, null);
  }
  
  /**
   * alias includes ip & timestamp
   * 
   * @param alias
   * @param ip
   * @param timestamp
   */
  public void alias(String alias,String ip,String timestamp) {
    if (index == null)
      log("Haven't set account yet, please call setAccount first.");
    else if (identify == null)
      log("Haven't set identify yet, please call autoIdentify or identify first.");
    else if (alias == null || alias.length() == 0)
      log("Alias is empty, will do nothing.");
    else {
      // An alias equal to the current identify does nothing.
      if (!identify.equals(alias)) {
        JSONObject sendJson = new JSONObject();
        try {
          // The request carries the old identify together with the alias. The alias then replaces
          // the identify locally and in both stores.
          sendJson.put("identify", identify);
          sendJson.put("index", index);
          sendJson.put("alias", alias);
          if (ip != null && ip.length() != 0)
            sendJson.put("ip", ip);
          if (timestamp != null && timestamp.length() != 0)
            sendJson.put("timestamp", timestamp);
          if (module != null)
            sendJson.put("module", module);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        identify = alias;
        if (sharedPreferences != null)
          sharedPreferences.edit().putString(key, identify).commit();
        sdStorage.writeProperties(key, identify);
        sendTyrantdb(sendJson, "alias");
      }
    }
  }

  /**
   * Get identify.
   * @return identity
   */
  public String getIdentify() {
    return identify;
  }

  /**
   * Clear identify saved on the device and how it works is depend on your platform:
   * <p>
   * Android - Remove identify from SharedPreferences and file.
   */
  public void clearIdentify() {
    if (index == null)
      log("Haven't set account yet, please call setAccount first.");
    else {
      // The next autoIdentify will generate a new UUID.
      identify = null;
      if (sharedPreferences != null)
        sharedPreferences.edit().remove(key).commit();
      sdStorage.cleanValue(key);
    }
  }

  /**
   * Post event.
   * 
   * @param name
   *     Event name.
   */
  public void event(String name) {
    event(name, null);
  }
  
  /**
   * Post event.
   * 
   * @param name
   *     Event name.
   * @param properties
   *     Properties and values.
   */
  public void event(String name, JSONObject properties) {
    event(name, properties,null,null);
  }
  
  public void event(String name, JSONObject properties,String ip,String timestamp) {
    // Events need both an account and an identify, unlike setProperties, which needs only the
    // identify.
    if (index == null)
      log("Haven't set account yet, please call setAccount first.");
    else if (identify == null)
      log("Haven't set identify yet, please call autoIdentify or identify first.");
    else if (name == null || name.length() == 0)
      log("Name is empty, will do nothing.");
    else {
      JSONObject sendJson = new JSONObject();
      try {
        sendJson.put("identify", identify);
        sendJson.put("index", index);
        sendJson.put("name", name);
        if (properties != null && properties.length() != 0)
          sendJson.put("properties", properties);
        if (ip != null && ip.length() != 0)
          sendJson.put("ip", ip);
        if (timestamp != null && timestamp.length() != 0)
          sendJson.put("timestamp", timestamp);
        if (module != null)
          sendJson.put("module", module);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      sendTyrantdb(sendJson, "event");
    }
  }

}
