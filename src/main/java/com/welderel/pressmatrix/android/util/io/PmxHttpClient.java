package com.welderel.pressmatrix.android.util.io;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The HTTP client of the app's server calls.
 */
public class PmxHttpClient extends DefaultHttpClient {
}
