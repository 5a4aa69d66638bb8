/*
 * Fetches the profile as JSON from the server and writes each of its emags into the database,
 * running on the low priority download thread. Whatever happens, the UI blocker is dismissed at
 * the end. A caller that showed it before startDownload therefore gets the UI back on success, on
 * an error status and on an exception alike.
 */
package com.welderel.pressmatrix.android.task;

import android.util.Log;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.util.DownloadManager;
import com.welderel.pressmatrix.android.util.io.PmxHttpClient;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the profile of the logged in user and saves its emags, then
 * dismisses the UI blocker.
 */
public class ParseProfileTask implements Runnable {

    private static final String LOG_TAG = "ParseProfileTask";

    public void startDownload() {
        DownloadManager.getInstance().startLowPrioDownload(this);
    }

    @Override
    public void run() {
        try {
            // The address is server_address, then the stored hash, then /profiles/, then
            // profile_id; with hash abc and profile_id 3 it ends in abc/profiles/3.
            HttpGet httpGet = new HttpGet(PressMatrixApplication.getStringValue("server_address")
                    + PressMatrixApplication.getPreferences().getString("hash") + "/profiles/"
                    + PressMatrixApplication.getIntegerValue("profile_id"));
            httpGet.addHeader("Accept", "application/json");

            HttpResponse response = new PmxHttpClient().execute(httpGet);
            // Any other status saves nothing and falls through to the finally block.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                JSONArray emags = new JSONObject(EntityUtils.toString(response.getEntity()))
                        .getJSONArray("emags");
                for (int i = 0; i < emags.length(); i++) {
                    JSONObject emag = emags.getJSONObject(i);
                    PressMatrixApplication.getDatabaseAdapter().saveEmag(emag.getLong("id"),
                            emag.getString("title"), emag.getBoolean("purchased"));
                }
            }
        } catch (Exception e) {
            // Emags saved before the failure stay in the table.
            Log.e(LOG_TAG, e.toString(), e);
        } finally {
            PressMatrixApplication.dismissUiBlocker();
        }
    }
}
