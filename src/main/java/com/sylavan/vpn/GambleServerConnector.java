/*
 * Talks to a VPN service's REST API through Retrofit and keeps the results in SharedPreferences
 * and in fields. Each public request method posts a STATUS_SUCCESS or STATUS_FAIL code to its
 * ResultCallback on the main thread through onResult. The same instance is the RestAdapter's
 * request interceptor, which adds a Bearer token from the account, and its error handler, which on
 * HTTP 401 clears the account and broadcasts BROADCAST_ACCOUNT_REMOVED. startVpnConnection decodes
 * the returned config and credentials, writes them to the cache directory and loads them into a
 * named OpenVPN profile. The preferred-server setters act only once a server list is loaded.
 */
package com.sylavan.vpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.sylavan.vpn.model.AccountLimits;
import com.sylavan.vpn.model.AuthMeta;
import com.sylavan.vpn.model.CheckInStatus;
import com.sylavan.vpn.model.Product;
import com.sylavan.vpn.model.RegistrationMeta;
import com.sylavan.vpn.model.StatusMeta;
import com.sylavan.vpn.model.VpnConnection;
import com.sylavan.vpn.model.VpnServerList;
import com.google.gson.Gson;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import retrofit.Callback;
import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The constructor passes this instance to the RestAdapter in both roles, so every request goes
 * through intercept and every failed call goes through handleError before its Callback's failure
 * runs.
 */
public class GambleServerConnector implements ErrorHandler, RequestInterceptor {

    private static final String VERSION = "1.1.0.0";
    private static final String BRAND = "Globus VPN";
    public static final String PROFILE_NAME = "GlobusVPN";
    private static final String AUTH_FILE_NAME = "client.auth";
    private static final String CONFIG_FILE_NAME = "casino.ovpn";
    private static final String CA_FILE_NAME = "ca.crt";

    private static final String PREF_NAME = "GambleServerConnector";
    private static final String SERVER_LIST_JSON = "server_list";
    private static final String ACCOUNT_JSON = "account";
    /**
     * These key strings must stay as they are, or values stored under the old keys are no longer
     * found.
     */
    private static final String PREFERRED_SERVER_ID = "preffered_server_id";
    private static final String ACCOUNT_LIMITS_JSON = "account_limits_list";
    private static final String PRODUCT_LIST_JSON = "product_list";
    private static final String APP_VERSION = "version";
    private static final String UUID_NAME = "uuid";
    public static final int STATUS_FAIL = -1;
    public static final int STATUS_SUCCESS = 0;
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * it.
     */
    public static final String BROADCAST_ACCOUNT_REMOVED = "com.sylavan.vpn.BROADCAST_ACCOUNT_REMOVED";

    private final Context mContext;

    private SharedPreferences mPrefs;
    private VpnServerList[] mVpnServerListDataArray;
    private String mPreferredServerId;
    private Handler mHandler;
    private String mDeviceId;
    private ProfileManager mProfileMan;
    /**
     * Volatile because intercept reads it on the request thread while sign-in, removal and
     * setAuthMeta write it on other threads.
     */
    private volatile AuthMeta authMeta;
    /**
     * Sent as a check-in field. It stays "install" unless the constructor finds a stored device
     * id.
     */
    private String method = "install";
    private GambleApi gambleApi;

    public interface ResultCallback {
        void onFinish(int status);
    }

    /**
     * Restores cached state from preferences, so the server list, account and preferred id can be
     * used before any request finishes.
     */
    public GambleServerConnector(Context context) {
        mContext = context.getApplicationContext();
        mProfileMan = ProfileManager.getInstance(mContext);
        mPrefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        mDeviceId = getPrefString(UUID_NAME);
        String version = getPrefString(APP_VERSION);
        if (TextUtils.isEmpty(version)) {
            version = VERSION;
        }
        // An empty stored device id means this is the first run, so method stays "install".
        // Otherwise method is "periodical" when the stored version equals VERSION and "upgrade"
        // when it differs. An empty stored version counts as VERSION. VERSION is then stored, so
        // only the first run after an upgrade reports "upgrade".
        if (TextUtils.isEmpty(mDeviceId)) {
            // A non-empty Build.SERIAL becomes the device id. Otherwise a random UUID is used, and
            // it is stored so later runs reuse it.
            String serial = Build.SERIAL;
            if (!TextUtils.isEmpty(serial)) {
                mDeviceId = serial;
            } else {
                mDeviceId = UUID.randomUUID().toString();
            }
            setPrefString(UUID_NAME, mDeviceId);
        } else {
            if (TextUtils.equals(version, VERSION)) {
                method = "periodical";
            } else {
                method = "upgrade";
            }
        }
        // Written on every construction, so the next run compares against this build's VERSION.
        setPrefString(APP_VERSION, VERSION);
        String serverListJson = getPrefString(SERVER_LIST_JSON);
        if (!TextUtils.isEmpty(serverListJson)) {
            // Lets getCountryList, getServerListLoad and the index methods work from the last
            // fetched list before readVpnServerList is called again.
            mVpnServerListDataArray = new Gson().fromJson(serverListJson, VpnServerList[].class);
        }

        String accountJson = getPrefString(ACCOUNT_JSON);
        if (!TextUtils.isEmpty(accountJson)) {
            authMeta = AuthMeta.fromJson(accountJson);
        }

        // An empty string means no choice, and startVpnConnection then uses the overload without a
        // server id.
        mPreferredServerId = getPrefString(PREFERRED_SERVER_ID);
        // Bound to the main looper, so onResult always delivers results on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        gambleApi = createRestAdapter(this).create(GambleApi.class);
    }

    private static RestAdapter createRestAdapter(GambleServerConnector connector) {
        // The endpoint can be overridden through the JVM system property read here, else the fixed
        // default is used.
        return new RestAdapter.Builder()
                .setEndpoint(System.getProperty("sylavan.api.endpoint", "https://api.vpn-service.example/v3"))
                .setRequestInterceptor(connector)
                .setErrorHandler(connector)
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();
    }

    /**
     * No transform is passed, so any successful HTTP response reports STATUS_SUCCESS whatever the
     * CheckInStatus body holds.
     */
    public void checkInToServer(ResultCallback callback) {
        Callback<CheckInStatus> apiCallback = buildCallback(callback, null);
        gambleApi.checkIn(
                mDeviceId,
                VERSION,
                BRAND,
                method,
                "android",
                String.valueOf(Build.VERSION.SDK_INT),
                getLocale(),
                apiCallback);
    }

    /**
     * Adapts a ResultCallback to Retrofit. On success the optional transform runs first and the
     * result is posted after it; a transform that returns false turns it into STATUS_FAIL. Failure
     * skips the transform.
     */
    private <T> Callback<T> buildCallback(final ResultCallback callback,
                                          final CallbackTransform<T> transform) {
        return new Callback<T>() {
            @Override
            public void success(T data, Response response) {
                if (transform != null && !transform.transform(data)) {
                    // Reuses the failure path so a rejected transform reports STATUS_FAIL exactly
                    // as a network error would.
                    failure(null);
                    return;
                }
                onResult(callback, STATUS_SUCCESS);
            }

            @Override
            public void failure(RetrofitError error) {
                onResult(callback, STATUS_FAIL);
            }
        };
    }

    /**
     * Non-static, so implementations can call the connector's private helpers such as dec and
     * prepareProfile.
     */
    private abstract class CallbackTransform<T> {
        public abstract boolean transform(T arg);
    }

    /**
     * Replaces the in-memory list, caches it as JSON and clears the stored preferred id.
     * mPreferredServerId itself keeps its value, so getPreferredServerId returns empty while
     * getPreferredServerIndex and startVpnConnection still use the old id.
     */
    public void readVpnServerList(final ResultCallback callback) {
        gambleApi.readServersList(mDeviceId, "android", new Callback<VpnServerList[]>() {
            @Override
            public void success(VpnServerList[] vpnServerLists, Response response) {
                mVpnServerListDataArray = vpnServerLists;
                log("processServerListResponse decoding: "
                        + Arrays.toString(mVpnServerListDataArray));
                setPrefString(SERVER_LIST_JSON, new Gson().toJson(vpnServerLists));
                setPrefString(PREFERRED_SERVER_ID, "");
                onResult(callback, STATUS_SUCCESS);
            }

            @Override
            public void failure(RetrofitError error) {
                onResult(callback, STATUS_FAIL);
            }
        });
    }


    /**
     * The transform runs on success. The result is STATUS_SUCCESS only if prepareProfile returns
     * true.
     */
    public void startVpnConnection(final ResultCallback callback) {
        CallbackTransform<VpnConnection> transform = new CallbackTransform<VpnConnection>() {
            @Override
            public boolean transform(VpnConnection data) {
                log("processConnectResponse data before decoding: " + data);

                String auth = dec(data.getAuth());
                // Every "ca.crt" in the decoded config becomes an absolute path in the cache
                // directory, e.g. "ca ca.crt" turns into "ca <cache>/ca.crt", so the config points
                // at a file in the cache directory wherever it is read from.
                String config = insertAbsolutePath(dec(data.getConfig()), CA_FILE_NAME);

                log("decoded auth = " + auth + ", config = " + config);

                // Both files must be written before prepareProfile, which reads them back from the
                // cache directory.
                saveToConfigFile(CONFIG_FILE_NAME, config);
                saveToConfigFile(AUTH_FILE_NAME, auth);
                return prepareProfile();
            }
        };
        Callback<VpnConnection> apiCallback = buildCallback(callback, transform);
        // A preferred id chosen through setPreferredServerId or setPreferredServerIndex is sent.
        // Otherwise the server-id argument is left out.
        if (!TextUtils.isEmpty(mPreferredServerId)) {
            gambleApi.startVpnConnection(mDeviceId, "android", mPreferredServerId, apiCallback);
        } else {
            gambleApi.startVpnConnection(mDeviceId, "android", apiCallback);
        }
    }

    public void readProductList(final ResultCallback callback) {
        gambleApi.readProductsList(mDeviceId, "android", new Callback<Product[]>() {
            @Override
            public void success(Product[] products, Response response) {
                setPrefString(PRODUCT_LIST_JSON, new Gson().toJson(products));
                onResult(callback, STATUS_SUCCESS);
            }

            @Override
            public void failure(RetrofitError error) {
                onResult(callback, STATUS_FAIL);
            }
        });
    }

    /**
     * No token argument is passed here. The Authorization header comes from intercept.
     */
    public void readAccountLimits(final ResultCallback callback) {
        gambleApi.readAccountLimits(mDeviceId, new Callback<AccountLimits>() {
            @Override
            public void success(AccountLimits accountLimits, Response response) {
                setPrefString(ACCOUNT_LIMITS_JSON, new Gson().toJson(accountLimits));
                toastLog("" + accountLimits.getTimeLeft());
                onResult(callback, STATUS_SUCCESS);
            }

            @Override
            public void failure(RetrofitError error) {
                onResult(callback, STATUS_FAIL);
            }
        });
    }

    /**
     * An HTTP success whose body reports isSuccess false shows the server's message and reports
     * STATUS_FAIL. A true one reports only after processSignInResponse has fetched account limits.
     */
    public void signIn(String email, String password, final boolean storeData, final ResultCallback resultCallback) {
        gambleApi.authUser(email, password, mDeviceId, new Callback<AuthMeta>() {
            @Override
            public void success(AuthMeta authMeta, Response response) {
                if (authMeta.isSuccess()) {
                    processSignInResponse(authMeta, storeData, resultCallback);
                } else {
                    Toast.makeText(mContext, authMeta.getErrorMessage(), Toast.LENGTH_LONG).show();
                    failure(null);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                onResult(resultCallback, STATUS_FAIL);
            }
        });
    }

    /**
     * Nothing about the new account is stored. Success only reports STATUS_SUCCESS after a server
     * message check like signIn's.
     */
    public void registerAccount(String email, String password, final ResultCallback resultCallback) {
        gambleApi.registerAccount(email, password, mDeviceId, new Callback<RegistrationMeta>() {
            @Override
            public void success(RegistrationMeta registrationMeta, Response response) {
                if (registrationMeta.isSuccess()) {
                    onResult(resultCallback, STATUS_SUCCESS);
                } else {
                    Toast.makeText(mContext, registrationMeta.getErrorMessage(), Toast.LENGTH_LONG).show();
                    failure(null);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                onResult(resultCallback, STATUS_FAIL);
            }
        });
    }

    public void submitSupportMessage(String email, String message, final ResultCallback resultCallback) {
        Callback<StatusMeta> callback = new Callback<StatusMeta>() {
            @Override
            public void success(StatusMeta statusMeta, Response response) {
                onResult(resultCallback, STATUS_SUCCESS);
            }

            @Override
            public void failure(RetrofitError error) {
                onResult(resultCallback, STATUS_FAIL);
            }
        };
        // A null email selects the overload that sends no email field.
        if (email == null) {
            gambleApi.submitSupportMessage(mDeviceId, "android", BRAND, message, callback);
        } else {
            gambleApi.submitSupportMessage(mDeviceId, "android", BRAND, message, email, callback);
        }
    }

    public void resetPassword(String email, final ResultCallback resultCallback) {
        gambleApi.resetPassword(mDeviceId, "android", email, new Callback<StatusMeta>() {
            @Override
            public void success(StatusMeta statusMeta, Response response) {
                onResult(resultCallback, STATUS_SUCCESS);
            }

            @Override
            public void failure(RetrofitError error) {
                onResult(resultCallback, STATUS_FAIL);
            }
        });
    }

    public void notifyAutoLoginCompleted(final ResultCallback resultCallback) {
        gambleApi.notifyAutoLoggedIn(mDeviceId, "android", BRAND, new Callback<StatusMeta>() {
            @Override
            public void success(StatusMeta statusMeta, Response response) {
                onResult(resultCallback, STATUS_SUCCESS);
            }

            @Override
            public void failure(RetrofitError error) {
                onResult(resultCallback, STATUS_FAIL);
            }
        });
    }

    /**
     * authMeta is set before readAccountLimits, so intercept already attaches the new token to
     * that request. The limits status is forwarded, so the outer callback runs after two posts to
     * the main thread.
     */
    public void processSignInResponse(AuthMeta authMeta, boolean storeData, final ResultCallback resultCallback) {
        this.authMeta = authMeta;
        if (storeData) {
            // Stored as the text of toString. The constructor and getAccountToken read it back
            // with AuthMeta.fromJson, so the two formats must match. Without storeData the account
            // lives only in this instance.
            setPrefString(ACCOUNT_JSON, authMeta.toString());
        }
        readAccountLimits(new ResultCallback() {
            @Override
            public void onFinish(int status) {
                onResult(resultCallback, status);
            }
        });
    }

    /**
     * Returns null when no product list has been cached yet.
     */
    public Product[] getStoredProducts() {
        Product[] data = null;
        String stored = getPrefString(PRODUCT_LIST_JSON);
        if (!TextUtils.isEmpty(stored)) {
            data = new Gson().fromJson(stored, Product[].class);
        }
        return data;
    }


    public AccountLimits getStoredAccountLimits() {
        AccountLimits data = null;
        String stored = getPrefString(ACCOUNT_LIMITS_JSON);
        if (!TextUtils.isEmpty(stored)) {
            data = new Gson().fromJson(stored, AccountLimits.class);
        }
        return data;
    }

    /**
     * SharedPreferences treats a null value as remove, so getPrefString then returns "" and
     * getStoredAccountLimits returns null.
     */
    public void removeStoredAccountLimits() {
        setPrefString(ACCOUNT_LIMITS_JSON, null);
    }

    public String getLocale() {
        return Locale.getDefault().toString();
    }

    /**
     * id must be non-null, since id.equals is called on it. An id not in the loaded list, or a
     * call before any list is loaded, changes nothing.
     */
    public void setPreferredServerId(String id) {
        if (mVpnServerListDataArray == null) {
            return;
        }
        for (VpnServerList item : mVpnServerListDataArray) {
            if (id.equals(item.getId())) {
                mPreferredServerId = id;
                setPrefString(PREFERRED_SERVER_ID, mPreferredServerId);
                break;
            }
        }
    }

    public void setAuthMeta(AuthMeta authMeta) {
        this.authMeta = authMeta;
    }

    /**
     * Reads preferences rather than mPreferredServerId, so it is empty after readVpnServerList
     * even while the field still holds an id.
     */
    public String getPreferredServerId() {
        return getPrefString(PREFERRED_SERVER_ID);
    }

    /**
     * Indexes match getCountryList and getFlagUrlList. Negative or out-of-range values and a
     * missing list are ignored.
     */
    public void setPreferredServerIndex(int ind) {
        if (ind >= 0 && mVpnServerListDataArray != null && ind < mVpnServerListDataArray.length) {
            mPreferredServerId = mVpnServerListDataArray[ind].getId();
            setPrefString(PREFERRED_SERVER_ID, mPreferredServerId);
        }
    }

    /**
     * Returns -1 when no list is loaded or no entry matches. TextUtils.equals also copes with a
     * null id.
     */
    public int getPreferredServerIndex() {
        if (mVpnServerListDataArray != null) {
            for (int i = 0; i < mVpnServerListDataArray.length; i++) {
                if (TextUtils.equals(mPreferredServerId, mVpnServerListDataArray[i].getId())) {
                    return i;
                }
            }
            return -1;
        } else {
            return -1;
        }
    }


    /**
     * A null callback drops the result. Posting keeps delivery on the main thread and after the
     * current task.
     */
    private void onResult(final ResultCallback callback, final int status) {
        if (callback != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish(status);
                }
            });
        }
    }

    /**
     * Load is integer percent utilized over capacity. For example, 250 utilized and 1000 capacity
     * give 100L * 250 / 1000 = 25. The 100L makes the product a long so it does not overflow. A
     * capacity of 0 leaves that entry at 0, and no list gives null.
     */
    public int[] getServerListLoad() {
        int[] loads = null;
        if (mVpnServerListDataArray != null) {
            loads = new int[mVpnServerListDataArray.length];
            for (int i = 0; i < mVpnServerListDataArray.length; i++) {
                if (mVpnServerListDataArray[i].getBandwidthCapacity() != 0) {
                    loads[i] = (int) (100L * mVpnServerListDataArray[i].getBandwidthUtilized()
                            / mVpnServerListDataArray[i].getBandwidthCapacity());
                }
            }
        }
        return loads;
    }

    /**
     * Parallel to the server array, so index i here is the index setPreferredServerIndex takes.
     */
    public String[] getCountryList() {
        String[] countryList = null;
        if (mVpnServerListDataArray != null) {
            countryList = new String[mVpnServerListDataArray.length];
            for (int i = 0; i < mVpnServerListDataArray.length; i++) {
                countryList[i] = mVpnServerListDataArray[i].getVpnSrvName();
            }
        }
        return countryList;
    }

    /**
     * Same indexing as getCountryList. Null when no list is loaded.
     */
    public String[] getFlagUrlList() {
        String[] urlList = null;
        if (mVpnServerListDataArray != null) {
            urlList = new String[mVpnServerListDataArray.length];
            for (int i = 0; i < mVpnServerListDataArray.length; i++) {
                urlList[i] = mVpnServerListDataArray[i].getVpnSrvIcon();
            }
        }
        return urlList;
    }

    /**
     * Missing keys come back as "", so callers test with TextUtils.isEmpty rather than for null.
     */
    private String getPrefString(String name) {
        return mPrefs.getString(name, "");
    }

    /**
     * apply writes to disk in the background, but the in-memory preferences are updated at once
     * for later reads.
     */
    private void setPrefString(String name, String value) {
        mPrefs.edit().putString(name, value).apply();
    }

    /**
     * Base64-decodes the bytes of data and builds the text in the platform default charset. A null
     * argument throws.
     */
    private String dec(String data) {
        return new String(Base64.decode(data.getBytes(), Base64.DEFAULT));
    }

    public AuthMeta getAuthMeta() {
        return authMeta;
    }

    /**
     * Clears both the field and the stored JSON, so getAccountToken cannot reload the account from
     * preferences.
     */
    public void removeStoredAccount() {
        authMeta = null;
        String stored = getPrefString(ACCOUNT_JSON);
        if (!TextUtils.isEmpty(stored)) {
            setPrefString(ACCOUNT_JSON, null);
        }
    }

    public String getAccountToken() {
        // Read once, so a removal on the main thread between the check and the use can't null it.
        AuthMeta meta = authMeta;
        if (meta == null) {
            String json = getPrefString(ACCOUNT_JSON);
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            // Caches the parsed account so later requests skip reparsing.
            meta = authMeta = AuthMeta.fromJson(json);
        }
        return meta.getToken();
    }


    /**
     * String.replace swaps every literal occurrence, not only the first. A trailing slash is added
     * so the joined path has exactly one separator.
     */
    private String insertAbsolutePath(String src, String subStr) {
        String path = mContext.getCacheDir().getAbsolutePath();
        if (!path.endsWith("/")) {
            path += "/";
        }
        return src.replace(subStr, path + subStr);

    }

    /**
     * Overwrites any earlier file of the same name. An IOException is only printed, so the caller
     * goes on and prepareProfile reads whatever file is there.
     */
    private void saveToConfigFile(String fname, String dataStr) {
        log("saveToConfigFile data:" + dataStr);
        try {
            File f = new File(mContext.getCacheDir(), fname);
            FileOutputStream fos = new FileOutputStream(f);
            log("saveToConfigFile file:" + f.getAbsolutePath());
            fos.write(dataStr.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the profile already registered under PROFILE_NAME, or builds one, then fills it from
     * casino.ovpn. Any exception on the way returns false, which startVpnConnection turns into
     * STATUS_FAIL.
     */
    private boolean prepareProfile() {
        log("prepareProfile");
        File f = new File(mContext.getCacheDir(), CONFIG_FILE_NAME);
        try {
            VpnProfile profile = mProfileMan.getProfileByName(PROFILE_NAME);
            if (profile == null) {
                // nameUUIDFromBytes is deterministic, so the same device id always yields the same
                // profile UUID.
                profile = new VpnProfile(PROFILE_NAME, UUID.nameUUIDFromBytes(mDeviceId.getBytes()));
            }

            InputStreamReader isr = new InputStreamReader(
                    new FileInputStream(f));
            ConfigParser cp = new ConfigParser();
            cp.parseConfig(isr);
            isr.close();
            cp.fillVpnProfile(profile);
            String[] opList = cp.getUnsupportedOptionsList();
            for(String op:opList){
                log("prepareProfile unsupport: "+op);
            }

            // Credentials from the config win. Only when either is empty does the auth file supply
            // them: its first line becomes the username and its second the password. Fewer than
            // two lines leaves the profile unchanged.
            if (TextUtils.isEmpty(profile.mPassword) || TextUtils.isEmpty(profile.mUsername)) {
                File f2 = new File(mContext.getCacheDir(), AUTH_FILE_NAME);
                String[] auth = readStringFile(f2.getAbsolutePath());
                if (auth.length >= 2) {
                    log("prepareProfile set auth");
                    profile.mUsername = auth[0];
                    profile.mPassword = auth[1];
                }
            }

            // The profile is added before saving, so the saved profile list includes it.
            mProfileMan.addProfile(profile);
            mProfileMan.saveProfile(mContext, profile);
            mProfileMan.saveProfileList(mContext);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns the lines read before any error, or an empty array if the file cannot be opened, so
     * callers check the length.
     */
    private String[] readStringFile(String fname) {
        log("readStringFile file:" + fname);
        BufferedReader br;
        ArrayList<String> al = new ArrayList<String>();
        try {
            String line;
            br = new BufferedReader(new InputStreamReader(new FileInputStream(fname)));
            while ((line = br.readLine()) != null) {
                al.add(line);
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
            log("readStringFile exception" + e);
        }

        return al.toArray(new String[al.size()]);
    }

    private void log(String message) {
    }

    private void toastLog(String message) {
    }

    /**
     * On HTTP 401 the account is cleared, a toast shown and the broadcast sent, all posted to the
     * main thread. The cause is returned unchanged, so the request's own failure callback still
     * runs.
     */
    @Override
    public Throwable handleError(RetrofitError cause) {
        Response r = cause.getResponse();
        if (r != null && r.getStatus() == 401) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    removeStoredAccount();
                    Toast.makeText(mContext, R.string.toast_session_expired, Toast.LENGTH_LONG).show();
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(BROADCAST_ACCOUNT_REMOVED));

                }
            });
        }
        return cause;
    }

    @Override
    public void intercept(RequestFacade request) {
        String token = getAccountToken();
        if (!TextUtils.isEmpty(token)) {
            request.addHeader("Authorization", "Bearer " + token);
        }
    }
}
