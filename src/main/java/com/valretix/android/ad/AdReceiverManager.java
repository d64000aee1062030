/*
 * Manages the SDK's two broadcast receivers and also carries static stream, file and text helpers.
 * getInstance keeps one lazily built manager bound to the first Context passed. register attaches
 * a PackageReceiver for install and removal events to that context, and a single static
 * ActionReceiver for the ss_cb_* actions to the plugin's application context; unregister detaches
 * both. The remaining helpers read streams into bytes or strings, copy and write files, hash text
 * with MD5, pick a locale tag and split bracketed comma lists; they share no state with the
 * receivers.
 */
package com.valretix.android.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

public class AdReceiverManager
{
  /**
   * Created on the first getInstance call; later calls return it and ignore their Context
   * argument.
   */
  private static AdReceiverManager sInstance;
  private static String startAction = "ss_cb_start";
  private static String pauseAction = "ss_cb_pause";
  private static String cancelAction = "ss_cb_cancel";
  private static String completedAction = "ss_cb_completed";
  private static String exceptionAction = "ss_cb_exception";
  private Context context;
  private BroadcastReceiver packageReceiver;
  /**
   * Static, so one ActionReceiver is shared by every instance and is registered at most once until
   * unregister clears it.
   */
  private static BroadcastReceiver actionReceiver;

  private AdReceiverManager(Context context)
  {
    this.context = context;
  }

  /**
   * Synchronized so that two threads racing on the first call cannot build two managers.
   */
  public static synchronized AdReceiverManager getInstance(Context context)
  {
    if (sInstance == null)
      sInstance = new AdReceiverManager(context);
    return sInstance;
  }

  public final void register()
  {
    // The null checks let register be called repeatedly without registering a receiver twice, and
    // once unregister has nulled the fields, a fresh receiver is built.
    if (this.packageReceiver == null)
    {
      this.packageReceiver = new PackageReceiver(this);
      IntentFilter packageFilter = new IntentFilter();
      packageFilter.addAction("android.intent.action.PACKAGE_ADDED");
      packageFilter.addAction("android.intent.action.PACKAGE_REMOVED");
      // Package broadcasts carry a package: URI, so without this data scheme the filter would
      // match none of them.
      packageFilter.addDataScheme("package");
      this.context.registerReceiver(this.packageReceiver, packageFilter);
    }
    if (actionReceiver == null)
    {
      actionReceiver = new ActionReceiver();
      IntentFilter actionFilter = new IntentFilter();
      actionFilter.addAction(startAction);
      actionFilter.addAction(pauseAction);
      actionFilter.addAction(cancelAction);
      actionFilter.addAction(completedAction);
      actionFilter.addAction(exceptionAction);
      // Registered on the application context rather than this.context, so it has to be
      // unregistered on that same context, as unregister does.
      AdPlugin.getInstance().getApplicationContext().registerReceiver(actionReceiver, actionFilter);
    }
  }

  private void registerPackageReceiver()
  {
    if (this.packageReceiver == null)
    {
      this.packageReceiver = new PackageReceiver(this);
      IntentFilter filter = new IntentFilter();
      filter.addAction("android.intent.action.PACKAGE_ADDED");
      filter.addAction("android.intent.action.PACKAGE_REMOVED");
      filter.addDataScheme("package");
      this.context.registerReceiver(this.packageReceiver, filter);
    }
  }

  private static void registerActionReceiver()
  {
    if (actionReceiver == null)
    {
      actionReceiver = new ActionReceiver();
      IntentFilter filter = new IntentFilter();
      filter.addAction(startAction);
      filter.addAction(pauseAction);
      filter.addAction(cancelAction);
      filter.addAction(completedAction);
      filter.addAction(exceptionAction);
      AdPlugin.getInstance().getApplicationContext().registerReceiver(actionReceiver, filter);
    }
  }

  public final void unregister()
  {
    if (this.packageReceiver != null)
    {
      // Nulling the field after unregistering lets a later register build a new receiver, and
      // keeps a repeated unregister from passing the platform a receiver it no longer knows.
      this.context.unregisterReceiver(this.packageReceiver);
      this.packageReceiver = null;
    }
    if (actionReceiver != null)
    {
      AdPlugin.getInstance().getApplicationContext().unregisterReceiver(actionReceiver);
      actionReceiver = null;
    }
  }

  public AdReceiverManager()
  {
  }

  /**
   * Reads until read returns 0 or -1 and returns everything collected. The caller's stream is left
   * open, and an IOException propagates.
   */
  public static byte[] readFully(InputStream input)
    throws IOException
  {
    byte[] buffer = new byte[4096];
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    while (true)
    {
      int count = input.read(buffer);
      if (count <= 0)
        break;
      output.write(buffer, 0, count);
    }
    output.close();
    return output.toByteArray();
  }

  private static void copyFile(File source, File target)
    throws IOException
  {
    // copyStream closes both streams in its finally block.
    copyStream(new FileInputStream(source), new FileOutputStream(target));
  }

  public static void copyStream(InputStream input, OutputStream output)
    throws IOException
  {
    // Copies in 16 KB chunks until read returns 0 or -1, then closes input before output.
    byte[] buffer = new byte[16384];
    try
    {
      while (true)
      {
        int count = input.read(buffer);
        if (count <= 0)
          break;
        output.write(buffer, 0, count);
      }
    }
    finally
    {
      input.close();
      output.close();
    }
  }

  public static void ensureDir(String path)
  {
    // mkdirs also creates missing parents; its boolean result is ignored, so a failure to create
    // is silent.
    new File(path).mkdirs();
  }

  /**
   * Returns null when the file is missing or reading fails; otherwise returns the whole content
   * decoded with the platform default charset by ByteArrayOutputStream.toString().
   */
  private static String readFileText(File file)
  {
    if (!file.exists())
      return null;
    FileInputStream input = null;
    ByteArrayOutputStream output = null;
    try
    {
      input = new FileInputStream(file);
      output = new ByteArrayOutputStream(4096);
      byte[] buffer = new byte[1024];
      while (true)
      {
        int count = input.read(buffer);
        // Returning inside the loop still runs the finally block, which closes both streams.
        if (count == -1)
          return output.toString();
        output.write(buffer, 0, count);
      }
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
      return null;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return null;
    }
    finally
    {
      if (input != null)
      {
        try
        {
          input.close();
        }
        catch (IOException ignored)
        {
        }
      }
      if (output != null)
      {
        try
        {
          output.close();
        }
        catch (IOException ignored)
        {
        }
      }
    }
  }

  /**
   * Works like readFileText but on a stream, which it closes in every case; a null stream gives
   * null.
   */
  private static String readStreamText(InputStream input)
  {
    if (input == null)
      return null;
    ByteArrayOutputStream output = null;
    try
    {
      output = new ByteArrayOutputStream(4096);
      byte[] buffer = new byte[1024];
      while (true)
      {
        int count = input.read(buffer);
        if (count == -1)
          return output.toString();
        output.write(buffer, 0, count);
      }
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
      return null;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return null;
    }
    finally
    {
      try
      {
        input.close();
      }
      catch (IOException ignored)
      {
      }
      if (output != null)
      {
        try
        {
          output.close();
        }
        catch (IOException ignored)
        {
        }
      }
    }
  }

  /**
   * Creates the file first if it is absent, then overwrites its whole content with data. Returns
   * true only when both the write and the flush succeed.
   */
  private static boolean writeFileBytes(File file, byte[] data)
  {
    if (!file.exists())
    {
      try
      {
        file.createNewFile();
      }
      catch (IOException e)
      {
        e.printStackTrace();
        return false;
      }
    }
    FileOutputStream output = null;
    try
    {
      output = new FileOutputStream(file);
      output.write(data);
      output.flush();
      return true;
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
      return false;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return false;
    }
    finally
    {
      if (output != null)
      {
        try
        {
          output.close();
        }
        catch (IOException ignored)
        {
        }
      }
    }
  }

  /**
   * A null or unreadable stream yields an empty string rather than null, and so does an unknown
   * charset name; readQuietly has already closed the stream.
   */
  public static String readStreamWithCharset(InputStream input, String charsetName)
  {
    byte[] data = readQuietly(input);
    if (data == null)
      return "";
    try
    {
      return new String(data, charsetName);
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }
    return "";
  }

  /**
   * Returns null for a null stream or on IOException, and a zero-length array for an empty stream.
   * The stream is closed either way.
   */
  public static byte[] readQuietly(InputStream input)
  {
    if (input == null)
      return null;
    ByteArrayOutputStream output = null;
    try
    {
      output = new ByteArrayOutputStream(1024);
      byte[] buffer = new byte[1024];
      for (int count = input.read(buffer); count > 0; count = input.read(buffer))
        output.write(buffer, 0, count);
      return output.toByteArray();
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return null;
    }
    finally
    {
      if (output != null)
      {
        try
        {
          output.close();
        }
        catch (IOException ignored)
        {
        }
      }
      try
      {
        input.close();
      }
      catch (IOException ignored)
      {
      }
    }
  }

  public static String md5(String text)
  {
    try
    {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      byte[] hash = digest.digest(text.getBytes());
      StringBuffer hex = new StringBuffer();
      for (int i = 0; i < hash.length; i++)
      {
        // Masking with 0xFF maps a negative byte into 0..255: byte -1 gives ff, and byte 10 gives
        // a, which is padded to 0a. The result is therefore always 32 lowercase hex characters.
        String part = Integer.toHexString(0xFF & hash[i]);
        if (part.length() == 1)
          part = "0" + part;
        hex.append(part);
      }
      return hex.toString();
    }
    catch (NoSuchAlgorithmException e)
    {
    }
    // Reached only when MD5 is unavailable.
    return null;
  }

  /**
   * Maps the default locale as follows: Chinese in China gives zh_CN, Chinese elsewhere gives
   * zh_TW, English gives en_US, and any other language falls back to zh_CN.
   */
  private static String getLocaleName()
  {
    String name = "zh_CN";
    Locale locale = Locale.getDefault();
    String country = locale.getCountry();
    String language = locale.getLanguage();
    if (Locale.CHINESE.getLanguage().equals(language))
    {
      if (Locale.CHINA.getCountry().equals(country))
        name = "zh_CN";
      else
        name = "zh_TW";
    }
    else if (Locale.ENGLISH.getLanguage().equals(language))
    {
      name = "en_US";
    }
    return name;
  }

  public static ArrayList<String> parseList(String text)
  {
    ArrayList<String> list = new ArrayList<String>();
    if ((text == null) || ("".equals(text)))
      return list;
    try
    {
      // Strips every square bracket, splits on commas and trims each item, so "[a, b]" gives a and
      // b. Inner empty items are kept, so "a,,b" gives three entries.
      String[] items = text.replace("[", "").replace("]", "").split(",");
      if ((items != null) && (items.length > 0))
        for (int i = 0; i < items.length; i++)
          list.add(items[i].trim());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return list;
  }
}
