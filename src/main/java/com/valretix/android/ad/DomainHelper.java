/*
 * Maintains the API and statistics base URLs in ConfigLoader from an encrypted domain record.
 * fetchDomain first calls isDomainValid, which decodes and applies the stored record if it has not
 * expired. Otherwise fetchDomain downloads a fresh record from a CDN. saveDomain then decodes it,
 * stores the still-encrypted text with an expiry time in the default SharedPreferences and applies
 * its URLs. Both paths act only when ConfigLoader.currentConfigType is 1. The parseJson overloads
 * are a separate JSON parsing helper built on Gson's streaming reader.
 */
package com.valretix.android.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valretix.android.ad.bean.Domain;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.MalformedJsonException;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.valretix.lib.config.ConfigLoader;
import com.valretix.lib.internal.AesUtils;
import com.valretix.lib.internal.RequestExecutor;
import com.valretix.lib.internal.ResponseCallback;
import com.valretix.lib.internal.ServerError;
import com.valretix.lib.security.DesCipher;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;

public class DomainHelper
{

    /**
     * Comes from the first getInstance call and is used to reach the default SharedPreferences.
     */
    private Context context;
    /**
     * Sole instance.
     */
    private static DomainHelper instance;

    private DomainHelper(Context context)
    {
        this.context = context;
    }

    public static synchronized DomainHelper getInstance(Context context)
    {
        if (instance == null) {
            instance = new DomainHelper(context);
        }
        return instance;
    }

    /**
     * Fetches the latest domain configuration when the cached one is not valid.
     */
    public final void fetchDomain() {
        // For any other config type, the stored domain is neither checked nor refreshed.
        if (ConfigLoader.currentConfigType != 1) {
            return;
        }
        // isDomainValid also applies a still-valid stored domain as a side effect, so no request
        // is made in that case.
        if (!isDomainValid()) {
            // Request cdn
            RequestExecutor.request("GET", "https://dl.cdn.example/sdk/sdk-domain.dat",
                    (HashMap<String, Object>) null, 0, String.class, null, new ResponseCallback() {
                        @Override
                        public void onSuccess(Object response) {
                            String body = (String) response;
                            // A null body is logged like a failed request and changes nothing.
                            if (body != null) {
                                saveDomain(body);
                            } else {
                                Log.w("DomainHelper", "CDN not in control!");
                            }
                        }

                        @Override
                        public void onError(ServerError error) {
                            Log.w("DomainHelper", "CDN not in control!");
                        }
                    }
            );
        }
    }

    /**
     * @return true only when the domain has been updated.
     */
    private static boolean applyCachedDomain(Context context) {
        final SharedPreferences windowSp = PreferenceManager
                .getDefaultSharedPreferences(context);
        // saveDomain only stores text that has already decoded into a Domain once, so this data
        // has passed decodeDomain before.
        String data = windowSp.getString("domain", "");
        if (!data.equals("")) {
            try {
                data = decodeDomain(data);
                Domain domain = new Gson().fromJson(data, Domain.class);
                // Apply domain here!!!
                ConfigLoader.apiUrl = domain.api_url;
                ConfigLoader.statUrl = domain.stat_url;
                return true;
            } catch (JsonSyntaxException e) {
                if (AdConfig.debugEnabled) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    private void saveDomain(String data) {
        Domain domain = null;
        try {
            final String decode = decodeDomain(data);
            // decodeDomain returns null for an unknown algorithm id or a failed decryption. Gson
            // then yields a null Domain and nothing is stored. Substring errors on short input are
            // caught here too.
            domain = new Gson().fromJson(decode, Domain.class);
        } catch (Exception e) {
            if (AdConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
        if (domain == null) {
            return;
        }
        // Save the domain data.
        SharedPreferences windowSp = PreferenceManager
                .getDefaultSharedPreferences(this.context);
        // The encrypted text is stored rather than the decoded JSON, so it is decoded again on
        // every later apply.
        windowSp.edit().putString("domain", data).commit();
        // expired_interval is in seconds: a value of 3600 saved at time T gives an expiry of T
        // plus 3,600,000 ms.
        windowSp.edit()
                .putLong("domain_expired",
                        System.currentTimeMillis()
                                + (domain.expired_interval * 1000L))
                .commit();
        // Apply domain here!!!
        ConfigLoader.apiUrl = domain.api_url;
        ConfigLoader.statUrl = domain.stat_url;
    }

    // Layout: 2-char algorithm id, 8-char key, then the cipher text.
    private static String decodeDomain(String cipherText) {
        // Input shorter than 10 characters makes substring throw outside the try block, so the
        // exception reaches the caller.
        String algorithm = cipherText.substring(0, 2);
        String seed = cipherText.substring(2, 10);
        cipherText = cipherText.substring(10);
        String decode = null;
        try {
            // "01" uses DesCipher on hex text and "02" uses AesUtils, both keyed with the 8
            // characters. Any other id returns null.
            if (algorithm.equals("01")) {
                DesCipher des = new DesCipher(seed);
                decode = des.decryptHex(cipherText);
            } else if (algorithm.equals("02")) {
                decode = AesUtils.decrypt(seed, cipherText);
            }
        } catch (Exception e) {
            // Decryption errors are swallowed and yield null; they are printed only when
            // foundEasterEgg is set.
            if (ConfigLoader.foundEasterEgg) {
                e.printStackTrace();
            }
        }
        return decode;
    }

    public final boolean isDomainValid() {
        if (ConfigLoader.currentConfigType != 1) {
            return false;
        }
        final SharedPreferences windowSp = PreferenceManager
                .getDefaultSharedPreferences(context);
        // The value is -1 when nothing was ever saved. That is always in the past, so the record
        // counts as invalid.
        long expired = windowSp.getLong("domain_expired", -1);
        // An unexpired record is valid only if it also decodes and applies. A failure there
        // returns false, and fetchDomain then downloads a new record.
        if (System.currentTimeMillis() < expired) {
            // Apply the exist domain configuration.
            return applyCachedDomain(context);
        }
        return false;
    }

    /**
     * Leaves context null; getInstance never uses this constructor.
     */
    public DomainHelper()
    {
    }

    public JsonElement parseJson(String json) {
        return parseJson(new StringReader(json));
    }

    /**
     * Rejects trailing content after the first value unless that value is JSON null. Reader errors
     * and malformed numbers are rewrapped as Gson's JsonSyntaxException or JsonIOException.
     */
    public JsonElement parseJson(Reader json) {
        try {
            JsonReader jsonReader = new JsonReader(json);
            JsonElement element = parseJson(jsonReader);
            if (!element.isJsonNull() && jsonReader.peek() != JsonToken.END_DOCUMENT) {
                throw new JsonSyntaxException("Did not consume the entire document.");
            } else {
                return element;
            }
        } catch (MalformedJsonException e) {
            throw new JsonSyntaxException(e);
        } catch (IOException e) {
            throw new JsonIOException(e);
        } catch (NumberFormatException e) {
            throw new JsonSyntaxException(e);
        }
    }

    /**
     * Parses leniently, then restores the reader's own leniency in finally, even when parsing
     * throws. Nesting deep enough to overflow the stack or exhaust memory is rethrown as
     * JsonParseException instead of an Error.
     */
    public static JsonElement parseJson(JsonReader reader) {
        boolean lenient = reader.isLenient();
        reader.setLenient(true);
        try {
            return Streams.parse(reader);
        } catch (StackOverflowError e) {
            throw new JsonParseException("Failed parsing JSON source: " + reader
                    + " to Json", e);
        } catch (OutOfMemoryError e) {
            throw new JsonParseException("Failed parsing JSON source: " + reader
                    + " to Json", e);
        } finally {
            reader.setLenient(lenient);
        }
    }

}
