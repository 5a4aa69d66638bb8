/*
 * One callback for each server call, each told only whether that call succeeded.
 */
package com.welderel.pressmatrix.android.task;

/**
 * Receives the results of the server calls of the LoginHelper.
 */
public interface ILoginHelperCallback {

    void onPostLogin(boolean loginSuccessful);

    void onPostRegister(boolean registerSuccessful);

    void onPostLogout(boolean logoutSuccessful);
}
