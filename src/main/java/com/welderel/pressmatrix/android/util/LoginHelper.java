/*
 * Runs the app's account calls against the configured server: email/password login, registration,
 * voucher redemption and logout, each as a JSON POST on an AsyncTask whose result goes to an
 * ILoginHelperCallback on the main thread. State lives in SharedPreferencesHelper under "hash"
 * (auth token), "loginName" and "login_type", which later requests read back. A device-bound
 * temporary account is made by chaining calls: registerAndLogInTempUser registers, this object's
 * onPostRegister then logs in, and its onPostLogin marks the type "temp" and forwards the result
 * to the caller's callback. Logout clears the stored session and local content.
 */
package com.welderel.pressmatrix.android.util;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.R;
import com.welderel.pressmatrix.android.task.ILoginHelperCallback;
import com.welderel.pressmatrix.android.util.io.FileHelper;
import com.welderel.pressmatrix.android.util.io.PmxHttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Helper Class that helps to manage the login into the server.
 * <p>
 * Simply includes some network calls to the server for login,
 * signup and logout.
 * 
 */
public class LoginHelper implements ILoginHelperCallback {

    private static final String LOG_TAG = "LoginHelper";

    /**
     * Built eagerly when the class loads, so the application instance and its preferences must
     * already exist before any code touches LoginHelper.
     */
    private static LoginHelper mInstance = new LoginHelper();

    private final Context mContext;
    private final SharedPreferencesHelper mPreferences;

    /**
     * Device ID from TelephonyManager, or ANDROID_ID when that is null; it makes the temp-user
     * email unique per device.
     */
    private String mUniqueDeviceIdentifier;
    private final String mDefaultEmailConstruction;
    /**
     * Target of loginUser's POST; only the four-argument loginUser sets it, so it must have run
     * before the three-argument overload is used.
     */
    private String mCustomLoginUrl;
    /**
     * Kept so onPostExecute of redeemVoucher can name the code in its toast.
     */
    private String mVoucherCode;

    /**
     * Caller waiting for the chained temp-user register and login; cleared once its onPostLogin
     * has been delivered.
     */
    private ILoginHelperCallback mReturnCallback;

    private LoginHelper() {
        mContext = PressMatrixApplication.getApplicationInstance();
        mPreferences = PressMatrixApplication.getPreferences();
        mUniqueDeviceIdentifier =
                ((TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE))
                        .getDeviceId();

        // Devices without telephony return null here, so the settings ID is used instead.
        if (null == mUniqueDeviceIdentifier) {
            mUniqueDeviceIdentifier =
                    Settings.Secure.getString(mContext.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
        }
        // The same identifier always yields the same email, so repeated temp registrations and
        // logins on one device address the same account.
        mDefaultEmailConstruction = mUniqueDeviceIdentifier + ".android_default@appmaker.example";
    }

    public static LoginHelper getInstance() {
        return mInstance;
    }

    /**
     * Replaces the shared object for every later getInstance call.
     */
    public static void setInstance(LoginHelper loginHelperMock) {
        mInstance = loginHelperMock;
    }

    /**
     * Escapes a value for use inside a quoted JSON string; null stays null.
     */
    private static String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        // quote wraps the escaped text in double quotes, which are cut off so the value can go
        // inside the format strings' own quotes; e.g. a"b becomes "a\"b" and then a\"b.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * A method to login a user with custom params.
     * 
     * @param email
     *            the email of the user to login.
     * @param password
     *            the password of the user to login.
     * @param callback
     *            the callback object to get result from.
     * @param isTemp
     *            true for temporary users, false for all others.
     */
    public void loginUser(String email, String password,
            ILoginHelperCallback callback, boolean isTemp) {
        // Temp users always use the fixed login path; everyone else uses server_address plus the
        // configured custom_login_url.
        if (isTemp) {
            mCustomLoginUrl = PressMatrixApplication.getStringValue("server_address") + "mobile/auth/login";
        } else {
            mCustomLoginUrl = PressMatrixApplication.getStringValue("server_address")
                    + PressMatrixApplication.getStringValue("custom_login_url");
        }
        loginUser(email, password, callback);
    }

    /**
     * This method is used to login an existing user. The result is passed to
     * the callback.
     * 
     * @param email
     *            the email of the user to log in
     * @param password
     *            the password of the user to log in
     * @param callback
     *            the callback object to get result from.
     */
    public void loginUser(final String email, final String password,
            final ILoginHelperCallback callback) {

        // Network work runs in doInBackground off the main thread; onPostExecute delivers the
        // result on the main thread.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean returnValue = false;
                BufferedReader reader = null;
                try {
                    HttpPost httpPost = new HttpPost(mCustomLoginUrl);
                    // When the current session is a temp one, its stored token is sent as
                    // original_user_token alongside the new credentials.
                    if (getLoginType().equalsIgnoreCase("temp")) {
                        httpPost.setEntity(new StringEntity(String.format(
                                "{\"mobile_user\":{\"profile_id\":\"%d\",\"email\":\"%s\",\"password\":\"%s\",\"original_user_token\":\"%s\"}}",
                                PressMatrixApplication.getIntegerValue("profile_id"), escapeJson(email),
                                escapeJson(password),
                                escapeJson(mPreferences.getString("hash"))), "UTF-8"));
                    } else {
                        httpPost.setEntity(new StringEntity(String.format(
                                "{\"mobile_user\":{\"profile_id\":\"%d\",\"email\":\"%s\",\"password\":\"%s\"}}",
                                PressMatrixApplication.getIntegerValue("profile_id"), escapeJson(email),
                                escapeJson(password)), "UTF-8"));
                    }
                    httpPost.addHeader("Content-Type", "application/json");
                    httpPost.addHeader("Accept", "application/json");

                    PmxHttpClient client = new PmxHttpClient();
                    HttpResponse response = client.execute(httpPost);
                    reader = new BufferedReader(new InputStreamReader(response
                            .getEntity().getContent()));

                    // Only the first line of the body is parsed, and that happens before the
                    // status check, so a non-JSON reply throws and the result stays false.
                    JSONObject jObject = new JSONObject(reader.readLine());

                    // Only 200 counts as success; any other status leaves the stored session
                    // untouched and returns false.
                    switch (response.getStatusLine().getStatusCode()) {
                        case HttpStatus.SC_OK:
                            mPreferences
                                    .putString(
                                            "hash",
                                            jObject.getString("auth_token"));
                            mPreferences.putString("loginName", email);
                            // Stored as "normal" here; when the caller is this object, its
                            // onPostLogin overwrites it with "temp" afterwards.
                            setLoginType("normal");
                            returnValue = true;
                            break;
                    }

                } catch (Exception e) {
                    // Any failure in building, sending or parsing ends here and yields false
                    // rather than reaching the callback as an exception.
                    Log.e(LOG_TAG, e.getMessage(), e);
                } finally {
                    if (reader != null)
                        try {
                            reader.close();
                        } catch (IOException e) {
                            Log.e(LOG_TAG, e.toString(), e);
                        }
                }

                return returnValue;
            }

            protected void onPostExecute(Boolean result) {
                callback.onPostLogin(result);
                super.onPostExecute(result);
            };
        }.execute();
    }

    /***
     * This method register a new user with the provided users data. The
     * result is passed to the callback.
     * 
     * @param email
     *            the email of the user to register
     * @param password
     *            the password of the user to register
     * @param passwordConfirm
     *            the password confirmation of the user to register
     * @param callback
     *            the callback object to get result from.
     */
    public void registerUser(final String email, final String password,
            final String passwordConfirm, final ILoginHelperCallback callback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean returnValue = false;
                try {
                    HttpPost httpPost = new HttpPost(
                            PressMatrixApplication.getStringValue("server_address") + "mobile/auth");
                    // Same temp-token rule as in login: a registration from a temp session carries
                    // the old token so the server can link the accounts.
                    if (getLoginType().equalsIgnoreCase("temp")) {
                        httpPost.setEntity(new StringEntity(String.format(
                                "{\"mobile_user\":{\"profile_id\":\"%d\",\"email\":\"%s\",\"password\":\"%s\",\"password_confirmation\":\"%s\",\"original_user_token\":\"%s\"}}",
                                PressMatrixApplication.getIntegerValue("profile_id"), escapeJson(email),
                                escapeJson(password),
                                escapeJson(passwordConfirm),
                                escapeJson(mPreferences.getString("hash"))), "UTF-8"));
                    } else {
                        httpPost.setEntity(new StringEntity(String.format(
                                "{\"mobile_user\":{\"profile_id\":\"%d\",\"email\":\"%s\",\"password\":\"%s\",\"password_confirmation\":\"%s\"}}",
                                PressMatrixApplication.getIntegerValue("profile_id"), escapeJson(email),
                                escapeJson(password),
                                escapeJson(passwordConfirm)), "UTF-8"));
                    }
                    httpPost.addHeader("Content-Type", "application/json");
                    httpPost.addHeader("Accept", "application/json");

                    PmxHttpClient client = new PmxHttpClient();
                    HttpResponse response = client.execute(httpPost);

                    // Success depends on the status alone; the response body is not read.
                    switch (response.getStatusLine().getStatusCode()) {
                        case HttpStatus.SC_OK:
                            returnValue = true;
                            break;
                        default:
                            returnValue = false;
                            break;
                    }

                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
                return returnValue;
            }

            protected void onPostExecute(Boolean result) {
                callback.onPostRegister(result);
                super.onPostExecute(result);
            };
        }.execute();
    }

    /**
     * Local data is cleared only when the server logout succeeds or is skipped; a failed server
     * call leaves the session intact and reports false.
     */
    public void logOut(final ILoginHelperCallback callback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean isLoggedOut = logoutFromServer();
                if (isLoggedOut) {
                    deleteUserData();
                }
                return isLoggedOut;
            }

            protected void onPostExecute(Boolean result) {
                callback.onPostLogout(result);
                super.onPostExecute(result);
            };
        }.execute();
    }

    /**
     * Runs on the background thread; it keeps "temp_user_password", so a later temp registration
     * reuses the same credentials.
     */
    private void deleteUserData() {
        mPreferences.remove("login_type");
        mPreferences.remove("loginName");
        mPreferences.remove("hash");
        mPreferences.remove("server_version_hash");
        DownloadManager.getInstance().cancelAllLowPrioDownloads();
        PressMatrixApplication.getDatabaseAdapter().resetAllEmags();

        // also delete the files of all help emags
        String contentDir = FileHelper.getFullPath("content/");
        // Recurses through content/ and deletes only entries whose last path segment parses as a
        // help emag id; a non-numeric name becomes -1.
        for (String emag : FileHelper.getAllFiles(contentDir, true)) {
            String idString = emag.substring(emag.lastIndexOf("/") + 1);
            long id = Utils.convertToLong(idString, -1L);
            if (Utils.isHelpEmag(id)) {
                File source = new File(emag);
                FileHelper.deleteFile(source, true);
            }
        }
    }

    private boolean logoutFromServer() {
        // The server call is made only when custom_login_url differs from "mobile/auth/login";
        // e.g. with that exact value logout is purely local and returns true.
        boolean useNewApi =
                !PressMatrixApplication.getStringValue("custom_login_url").equals("mobile/auth/login");
        return (!useNewApi) || doServerLogoutCall();
    }

    private boolean doServerLogoutCall() {
        boolean loggedOut = false;
        try {
            PmxHttpClient client = new PmxHttpClient();
            // Unlike the other requests, only IOException, ClientProtocolException and
            // URISyntaxException are caught; any of these returns false.
            HttpResponse response = client.execute(getHttpPost());

            switch (response.getStatusLine().getStatusCode()) {
                case HttpStatus.SC_OK:
                    loggedOut = true;
                    break;
                default:
                    break;
            }

        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return loggedOut;
    }

    private HttpPost getHttpPost() throws URISyntaxException,
            UnsupportedEncodingException {
        // Sends the stored auth token as {"auth_token":"..."} to server_address + server_version +
        // "mobile/beuth/logout".
        HttpPost httpPost = new HttpPost(new URI(getServerUrl()));
        httpPost.addHeader("Content-Type", "application/json");
        httpPost.addHeader("Accept", "application/json");
        httpPost.setEntity(new StringEntity(String.format(
                "{\"auth_token\":\"%s\"}",
                escapeJson(mPreferences.getString("hash")))));

        return httpPost;
    }

    private String getServerUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(PressMatrixApplication.getStringValue("server_address"))
                .append(PressMatrixApplication.getStringValue("server_version"))
                .append("mobile/beuth/logout");
        return sb.toString();
    }

    /**
     * Any stored type other than "none" counts, so a temp session reports logged in.
     */
    public boolean isLoggedIn() {
        return !mPreferences.getString(
                "login_type", "none").equals("none");
    }

    private void setLoginType(String type) {
        mPreferences.putString("login_type", type);
    }

    public String getLoginType() {
        return mPreferences.getString("login_type", "none");
    }

    public String getLoginName() {
        return mPreferences.getString("loginName", null);
    }

    public void redeemVoucher(final String voucher) {
        // Stored before the task starts so the toast can show it when the task finishes.
        mVoucherCode = voucher;
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean returnValue = false;
                try {
                    // The stored auth token is part of the URL path, between server_address and
                    // server_voucher_path.
                    HttpPost httpPost =
                            new HttpPost(
                                    PressMatrixApplication.getStringValue("server_address")
                                            + mPreferences.getString("hash")
                                            + PressMatrixApplication.getStringValue("server_voucher_path"));
                    httpPost.setEntity(new StringEntity(String.format(
                            "{\"voucher\":\"%s\"}",
                            escapeJson(voucher)), "UTF-8"));
                    httpPost.addHeader("Content-Type", "application/json");
                    httpPost.addHeader("Accept", "application/json");

                    PmxHttpClient client = new PmxHttpClient();
                    HttpResponse response = client.execute(httpPost);

                    switch (response.getStatusLine().getStatusCode()) {
                        case HttpStatus.SC_OK:
                            returnValue = true;
                            FlurryHelper.logEvent(
                                    "enter_voucher_code",
                                    FlurryHelper.collectParams());
                            break;
                    }

                } catch (Exception e) {
                    Log.e(LOG_TAG, e.toString(), e);
                }
                return returnValue;
            }

            // No callback here; the result is shown directly as a toast.
            protected void onPostExecute(Boolean result) {
                showVoucherRedeemedToast(result, mVoucherCode);
            };
        }.execute();
    }

    /**
     * On success the profile download starts to fetch the new content; on failure the UI blocker
     * is dismissed here instead.
     */
    public void showVoucherRedeemedToast(boolean result, String voucherCode) {
        final String message;
        if (result) {
            message = getVoucherMessage(R.string.toast_voucher_success_postfix, voucherCode);
            PressMatrixApplication.getParseProfileTask().startDownload();
        } else {
            message = getVoucherMessage(R.string.toast_voucher_error_postfix, voucherCode);
            PressMatrixApplication.dismissUiBlocker();
        }

        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Fills the resource's two placeholders with the localized voucher name and the code.
     */
    public String getVoucherMessage(int resId, String voucherCode) {
        return mContext.getString(resId, mContext.getString(R.string.voucher_name), voucherCode);
    }

    /**
     * Starts the chain register, then onPostRegister, then loginUser, then onPostLogin, using this
     * object as the callback at each step; the device email serves as login name and the password
     * is used for both fields.
     */
    public void registerAndLogInTempUser(ILoginHelperCallback returnCallback) {
        mReturnCallback = returnCallback;
        String password = getTempUserPassword();
        registerUser(mDefaultEmailConstruction,
                password, password, this);
    }

    /**
     * Reached at the end of the temp chain; on success the type set to "normal" by loginUser
     * becomes "temp" before the caller hears the result.
     */
    @Override
    public void onPostLogin(boolean loginSuccessful) {
        if (loginSuccessful) {
            setLoginType("temp");
        }
        if (mReturnCallback != null) {
            mReturnCallback.onPostLogin(loginSuccessful);
            mReturnCallback = null;
        }
    }

    /**
     * Login is attempted whatever the registration result, so an already registered device still
     * logs in with its stored password.
     */
    @Override
    public void onPostRegister(boolean registerSuccessful) {
        loginUser(mDefaultEmailConstruction, getTempUserPassword(), this, true);
    }

    /**
     * @return this install's own random password for its temporary user, made on first use.
     */
    private String getTempUserPassword() {
        // Created once per install and persisted; later calls return the same value, which keeps
        // register and login consistent.
        String password = mPreferences.getString("temp_user_password");
        if (password == null) {
            password = UUID.randomUUID().toString();
            mPreferences.putString("temp_user_password", password);
        }
        return password;
    }

    /**
     * The temp-user chain never logs out through this object, so there is nothing to forward.
     */
    @Override
    public void onPostLogout(boolean logoutSuccessful) {
        // nothing to  do
    }
}
