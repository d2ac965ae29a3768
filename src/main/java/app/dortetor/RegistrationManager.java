/*
 * Keeps this device's push registration on a push server in step with the feeds carrying the
 * "imfeed" category. Each server call is a GET to a path built from the configured server base, an
 * action, the platform and URL-encoded arguments. It is sent in the background with a signature
 * header computed from those same arguments. Adds and removes that cannot be sent, or whose
 * request fails, are recorded in a PendingUpdateDao store with a delete flag. refreshToken fetches
 * a token, clears server state tied to a changed token, and stores the new token with the app
 * version code. It then calls registerDevice, which re-sends every imfeed subscription and replays
 * stored removals.
 */
package app.dortetor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import app.database.PendingUpdateDao;
import app.feed.NetworkUtils;
import app.feed.ToggleListener;
import app.feed2.Channel;
import bl.services.RegistrationIntentService;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RegistrationManager {
    private static RegistrationManager instance = null;
    /**
     * Pending server actions keyed by feed URL, with true meaning removal and false meaning
     * addition. Each add or remove deletes the URL's entry before recording a new one.
     */
    private PendingUpdateDao store;

    public static RegistrationManager getInstance(Context context) {
        if (instance == null) {
            instance = new RegistrationManager(context);
        }
        return instance;
    }

    private RegistrationManager(Context context) {
        this.store = new PendingUpdateDao(context);
    }

    /**
     * Starts the registration service only when Play services report SUCCESS; otherwise it does
     * nothing.
     */
    public void startRegistrationService(Context context) {
        if (isPlayServicesAvailable(context)) {
            context.startService(new Intent(context, RegistrationIntentService.class));
        }
    }

    /**
     * The order matters. A stored token that differs from the new one is cleared on the server
     * first, which also empties the pending store. The new token and version code are then saved.
     * If no imfeed feeds exist, the new token is cleared as well. Registration runs after that in
     * every case. Any exception is only logged, and steps already done are kept.
     */
    public void refreshToken(Context context) {
        try {
            String token = InstanceID.getInstance(context.getApplicationContext()).getToken("YOUR_GCM_SENDER_ID", "GCM", null);
            String oldToken = AppPreferences.getInstance(context).getRegistrationId();
            if (!(oldToken == null || oldToken.equals(token))) {
                clearRegistration(oldToken, context);
            }
            saveTokenAndVersion(token, context);
            if (FeedsManager.getInstance(context).getImFeeds().size() == 0) {
                clearRegistration(token, context);
            }
            registerDevice(token, context);
        } catch (Exception e) {
            Log.d("RegIntentService", "Failed to complete token refresh", e);
        }
    }

    void removeFromServer(String feedUrl, String token, Context context) {
        this.store.delete(feedUrl);
        // With no token or no network, the removal is only queued, with the delete flag set.
        if (token == null || !NetworkUtils.isNetworkAvailable(context)) {
            this.store.insert(feedUrl, true);
            return;
        }
        String sig;
        String requestUrl;
        try {
            // The feed URL is percent-encoded twice, and the signature covers that same
            // double-encoded text. A "/" becomes "%2F" and then "%252F".
            sig = signParams("remove", "android", token, URLEncoder.encode(URLEncoder.encode(feedUrl, "UTF-8"), "UTF-8"));
            requestUrl = AppPreferences.getInstance(context).getPushServer() + "/remove/android/" + URLEncoder.encode(token, "UTF-8") + "/" + URLEncoder.encode(URLEncoder.encode(feedUrl, "UTF-8"), "UTF-8");
        } catch (Exception e2) {
            this.store.insert(feedUrl, true);
            return;
        }
        // On a failed or non-200 request, the callback queues the removal again.
        sendRequest(requestUrl, sig, new ToggleListener(feedUrl) {
            @Override
            public void onToggle(boolean value) {
                if (!value) {
                    RegistrationManager.this.store.insert(name, true);
                }
            }
        });
    }

    private void clearRegistration(String oldToken, Context context) {
        // Empties the entire pending store before sending. There is no callback, so a failed clear
        // is not recorded, and a signing or encoding failure sends nothing.
        this.store.deleteAll();
        String sig;
        String requestUrl;
        try {
            sig = signParams("clear", "android", oldToken);
            requestUrl = AppPreferences.getInstance(context).getPushServer() + "/clear/android/" + URLEncoder.encode(oldToken, "UTF-8");
        } catch (Exception e) {
            return;
        }
        sendRequest(requestUrl, sig, null);
    }

    /**
     * Works like removeFromServer, but for subscriptions: anything unsent or failed is queued with
     * the delete flag false.
     */
    void addToServer(String feedUrl, String token, Context context) {
        this.store.delete(feedUrl);
        if (token == null || !NetworkUtils.isNetworkAvailable(context)) {
            this.store.insert(feedUrl, false);
            return;
        }
        String sig;
        String requestUrl;
        try {
            sig = signParams("add", "android", token, URLEncoder.encode(URLEncoder.encode(feedUrl, "UTF-8"), "UTF-8"));
            requestUrl = AppPreferences.getInstance(context).getPushServer() + "/add/android/" + URLEncoder.encode(token, "UTF-8") + "/" + URLEncoder.encode(URLEncoder.encode(feedUrl, "UTF-8"), "UTF-8");
        } catch (Exception e2) {
            this.store.insert(feedUrl, false);
            return;
        }
        sendRequest(requestUrl, sig, new ToggleListener(feedUrl) {
            @Override
            public void onToggle(boolean value) {
                if (!value) {
                    RegistrationManager.this.store.insert(name, false);
                }
            }
        });
    }

    private boolean isPlayServicesAvailable(Context context) {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            return true;
        }
        return false;
    }

    /**
     * Falls back to 0 if the package info cannot be read.
     */
    private int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    private void saveTokenAndVersion(String token, Context context) {
        AppPreferences settings = AppPreferences.getInstance(context);
        settings.setRegistrationId(token);
        settings.setRegistrationCode(getAppVersionCode(context));
    }

    /**
     * With no network, nothing is sent and the pending store is left intact. The version code
     * appears both in the path and in the signed parameters.
     */
    private void registerDevice(String token, Context context) throws UnsupportedEncodingException {
        if (NetworkUtils.isNetworkAvailable(context)) {
            PackageInfo pInfo;
            String sig;
            try {
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                sig = signParams("register", "android", String.valueOf(pInfo.versionCode), token);
            } catch (Exception e) {
                return;
            }
            sendRequest(AppPreferences.getInstance(context).getPushServer() + "/register/android/" + pInfo.versionCode + "/" + URLEncoder.encode(token, "UTF-8"), sig, null);
            for (Channel feed : FeedsManager.getInstance(context).getImFeeds()) {
                addToServer(feed.getLink(), token, context);
            }
            // Replay pending removals and drop the stored entries
            Cursor cursor = this.store.queryAll();
            while (cursor.moveToNext()) {
                String feedLink = cursor.getString(cursor.getColumnIndex("feed_url"));
                if (cursor.getInt(cursor.getColumnIndex("is_delete")) != 0) {
                    removeFromServer(feedLink, token, context);
                }
                this.store.delete(feedLink);
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    // MD5 over the concatenated MD5 hashes of the non-empty parameters plus a salt
    private String signParams(String... params) throws NoSuchAlgorithmException {
        // Parameters are hashed in the given order and empty ones are skipped. So signParams("a",
        // "") yields the same value as signParams("a").
        String sig = "";
        for (String param : params) {
            if (!param.isEmpty()) {
                String h = md5(param);
                if (!h.isEmpty()) {
                    sig = sig + h;
                }
            }
        }
        return md5(sig + "YOUR_SIGNATURE_SALT");
    }

    /**
     * Hashes the bytes of the default charset. A null input is returned as null.
     */
    private static String md5(String input) throws NoSuchAlgorithmException {
        if (input != null) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            input = new BigInteger(1, md.digest()).toString(16);
            // BigInteger.toString(16) drops leading zeros, so a digest whose first byte is 0x0a
            // gives 31 hex digits and one "0" is prepended, restoring 32.
            while (input.length() < 32) {
                input = "0" + input;
            }
        }
        return input;
    }

    // Sends a GET request in the background, following 301/302/303 redirects, and reports success to the callback
    private boolean sendRequest(final String url, final String signature, ToggleListener callback) {
        // The method returns true at once, whatever the outcome. The real result reaches the
        // callback on the main thread through onPostExecute.
        new AsyncTask<ToggleListener, Void, Boolean>() {
            private ToggleListener listener = null;

            protected Boolean doInBackground(ToggleListener... params) {
                if (params.length > 0) {
                    this.listener = params[0];
                }
                boolean result = false;
                try {
                    String currentUrl = url;
                    int code = -1;
                    // A code of -1 means no final response yet. A 301, 302 or 303 replaces the URL
                    // with the Location header and resets the code, and the X-Key header is sent
                    // again on every hop. An empty Location ends the loop with -1, which counts as
                    // failure. A missing Location throws at isEmpty and is caught by the outer
                    // handler, giving false.
                    while (code < 0) {
                        if (currentUrl.isEmpty()) {
                            break;
                        }
                        HttpURLConnection urlConnection = null;
                        try {
                            urlConnection = (HttpURLConnection) new URL(currentUrl).openConnection();
                            urlConnection.setDoOutput(false);
                            urlConnection.setDoInput(true);
                            urlConnection.setRequestMethod("GET");
                            if (!signature.isEmpty()) {
                                urlConnection.setRequestProperty("X-Key", signature);
                            }
                            urlConnection.connect();
                            code = urlConnection.getResponseCode();
                            if (code == 301 || code == 302 || code == 303) {
                                currentUrl = urlConnection.getHeaderField("Location");
                                code = -1;
                            }
                            urlConnection.disconnect();
                        } catch (Exception e) {
                            if (urlConnection != null) {
                                urlConnection.disconnect();
                            }
                            return false;
                        }
                    }
                    // Only 200 counts as success; any other final status gives false.
                    if (code == 200) {
                        result = true;
                    }
                } catch (Exception e2) {
                    Log.e("Dortetor: RegManager", "exception", e2);
                }
                return result;
            }

            protected void onPostExecute(Boolean result) {
                onResult(result);
            }

            // Requests sent with a null callback, as clearRegistration and registerDevice do, have
            // their result ignored.
            protected void onResult(Boolean result) {
                if (this.listener != null) {
                    this.listener.onToggle(result);
                }
            }
        }.execute(callback);
        return true;
    }
}
