/*
 * Checks LoginHelper end to end against a StandInServer under Robolectric: registering, logging in
 * with a password or as a temporary user, logging out and redeeming vouchers. Each test starts
 * with a fresh LoginHelper and server, makes a LoginHelper call with the Results callback, and
 * runs the main looper until the matching field is set. The assertions then read the stored hash
 * from the preferences, the emags table and the files under the app's files folder to see what the
 * call kept or removed.
 */
package com.welderel.pressmatrix.android.util;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.Settings;

import com.welderel.pressmatrix.android.PressMatrixApplication;
import com.welderel.pressmatrix.android.task.ILoginHelperCallback;
import com.welderel.pressmatrix.server.StandInServer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginHelperTest {

    private static final String EMAIL = "reader@example.com";
    private static final String PASSWORD = "secret";

    /**
     * JUnit makes a new test-class instance for every test, so each test starts with all three
     * results null.
     */
    private final Results mResults = new Results();
    private StandInServer mServer;
    private PressMatrixApplication mApplication;
    private LoginHelper mLoginHelper;

    /**
     * Records each answer as a Boolean, so null means the call has not answered yet.
     */
    private static class Results implements ILoginHelperCallback {
        Boolean login;
        Boolean register;
        Boolean logout;

        public void onPostLogin(boolean loginSuccessful) {
            login = loginSuccessful;
        }

        public void onPostRegister(boolean registerSuccessful) {
            register = registerSuccessful;
        }

        public void onPostLogout(boolean logoutSuccessful) {
            logout = logoutSuccessful;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The server knows one voucher, SPRING, for emag 7, and two emags, 7 Spring and 8 Summer,
        // which the profile lists.
        mServer = new StandInServer(8089, Map.of("SPRING", 7L), Map.of(7L, "Spring", 8L, "Summer"));
        mApplication = PressMatrixApplication.getApplicationInstance();
        // Fixes the device id that the temporary user's login name is asserted to start with.
        Settings.Secure.putString(mApplication.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
        // the singleton outlives the application of the test that made it: make it anew
        Constructor<LoginHelper> constructor = LoginHelper.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        LoginHelper.setInstance(constructor.newInstance());
        mLoginHelper = LoginHelper.getInstance();
    }

    @After
    public void tearDown() {
        // Frees the port so that the next test's server can bind it again.
        mServer.stop();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            // Runs whatever has been posted to the main looper, so results delivered there can
            // reach mResults between checks.
            shadowOf(getMainLooper()).idle();
        }
    }

    private Boolean register(String confirmation) throws InterruptedException {
        // Cleared first so the wait sees this call's answer and not one left by an earlier
        // register in the same test.
        mResults.register = null;
        mLoginHelper.registerUser(EMAIL, PASSWORD, confirmation, mResults);
        waitFor(() -> mResults.register != null);
        return mResults.register;
    }

    private Boolean logIn(String password) throws InterruptedException {
        mResults.login = null;
        mLoginHelper.loginUser(EMAIL, password, mResults, false);
        waitFor(() -> mResults.login != null);
        return mResults.login;
    }

    private Boolean logOut() throws InterruptedException {
        mLoginHelper.logOut(mResults);
        waitFor(() -> mResults.logout != null);
        return mResults.logout;
    }

    private static String hash() {
        return PressMatrixApplication.getPreferences().getString("hash");
    }

    private static Boolean isPurchased(long id) {
        try (Cursor cursor = PressMatrixApplication.getDatabaseAdapter().getReadableDatabase().rawQuery(
                "SELECT purchased FROM emags WHERE _id = ?", new String[] {String.valueOf(id)})) {
            // Gives null when no row has the id. assertFalse on that null fails with a
            // NullPointerException instead of passing, so it also checks that the row still
            // exists.
            return cursor.moveToFirst() ? cursor.getInt(0) == 1 : null;
        }
    }

    @Test
    public void registersAndLogsInAUser() throws Exception {
        assertTrue(register(PASSWORD));
        assertTrue(logIn(PASSWORD));
        assertNotNull(hash());
        assertEquals(EMAIL, mLoginHelper.getLoginName());
        assertEquals("normal", mLoginHelper.getLoginType());
        assertTrue(mLoginHelper.isLoggedIn());
    }

    @Test
    public void aDifferingConfirmationOrAWrongPasswordAnswersFalseAndKeepsNothing() throws Exception {
        // StandInServer answers 422 to a differing confirmation and to an email it already has, so
        // the second register succeeding shows that the first stored nothing.
        assertFalse(register("other"));
        assertTrue(register(PASSWORD));
        assertFalse(logIn("wrong"));
        assertNull(hash());
        assertNull(mLoginHelper.getLoginName());
        assertFalse(mLoginHelper.isLoggedIn());
    }

    @Test
    public void registersAndLogsInATemporaryUser() throws Exception {
        mLoginHelper.registerAndLogInTempUser(mResults);
        waitFor(() -> mResults.login != null);
        assertTrue(mResults.login);
        assertEquals("temp", mLoginHelper.getLoginType());
        assertEquals("device1.android_default@appmaker.example", mLoginHelper.getLoginName());
        assertNotNull(hash());
        // knowing the device id gives no way in
        mResults.login = null;
        mLoginHelper.loginUser(mLoginHelper.getLoginName(), "TEMP_USER_PASSWORD", mResults, true);
        waitFor(() -> mResults.login != null);
        assertFalse(mResults.login);
    }

    @Test
    public void logOutDeletesTheUsersData() throws Exception {
        register(PASSWORD);
        logIn(PASSWORD);
        PressMatrixApplication.getDatabaseAdapter().saveEmag(7, "Spring", true);
        // Makes two folders under content, 9001 with a pages subfolder and 7, so that logout
        // deleting one and keeping the other can both be seen.
        File helpEmag = new File(mApplication.getFilesDir(), "content/9001");
        File otherEmag = new File(mApplication.getFilesDir(), "content/7");
        assertTrue(new File(helpEmag, "pages").mkdirs() && otherEmag.mkdirs());
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        // The task sleeps for a minute unless interrupted, so the cancelled latch opens only on an
        // interruption, such as cancelAllLowPrioDownloads causes with cancel(true).
        DownloadManager.getInstance().startLowPrioDownload(() -> {
            started.countDown();
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                cancelled.countDown();
            }
        });
        // Waits until the task runs, so a running task is checked rather than one still queued.
        assertTrue(started.await(10, TimeUnit.SECONDS));

        assertTrue(logOut());
        assertNull(hash());
        assertNull(mLoginHelper.getLoginName());
        assertFalse(mLoginHelper.isLoggedIn());
        assertTrue(cancelled.await(10, TimeUnit.SECONDS));
        // The row must stay with purchased 0, as resetAllEmags would leave it; a missing row fails
        // here too.
        assertFalse(isPurchased(7));
        assertFalse(helpEmag.exists());
        assertTrue(otherEmag.exists());
    }

    @Test
    public void logOutWithATokenTheServerDoesNotKnowKeepsTheData() throws Exception {
        register(PASSWORD);
        logIn(PASSWORD);
        PressMatrixApplication.getDatabaseAdapter().saveEmag(7, "Spring", true);
        // Replaces the stored token with one the server never issued, and StandInServer answers
        // 401 to its logout.
        PressMatrixApplication.getPreferences().putString("hash", "unknown");

        assertFalse(logOut());
        assertTrue(mLoginHelper.isLoggedIn());
        assertEquals(EMAIL, mLoginHelper.getLoginName());
        assertTrue(isPurchased(7));
    }

    private Dialog redeemVoucherBehindTheUiBlocker(String code) throws Exception {
        register(PASSWORD);
        logIn(PASSWORD);
        PressMatrixApplication.showUiBlocker(Robolectric.buildActivity(Activity.class).setup().get());
        Dialog blocker = ShadowDialog.getLatestDialog();
        assertTrue(blocker.isShowing());
        mLoginHelper.redeemVoucher(code);
        // Waits for both a toast and the blocker's dismissal, so the assertions run only after the
        // redeem has shown its result and released the UI.
        waitFor(() -> ShadowToast.getLatestToast() != null && !blocker.isShowing());
        return blocker;
    }

    @Test
    public void redeemsAVoucherAndDownloadsTheProfile() throws Exception {
        redeemVoucherBehindTheUiBlocker("SPRING");
        assertEquals("Voucher SPRING has been redeemed.", ShadowToast.getTextOfLatestToast());
        // The FlurryAgent in use logs the event name, a space and then the parameters, so this
        // prefix checks which event was sent first.
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").get(0).msg.startsWith("enter_voucher_code "));
        assertTrue(isPurchased(7));
        // The answer is false, not null, because the profile download saved emag 8 too, only
        // unpurchased.
        assertFalse(isPurchased(8));
    }

    @Test
    public void anUnknownVoucherShowsTheErrorAndSavesNothing() throws Exception {
        redeemVoucherBehindTheUiBlocker("WINTER");
        assertEquals("Voucher WINTER could not be redeemed.", ShadowToast.getTextOfLatestToast());
        // StandInServer answers 404 to the unknown code, and zero rows show that no profile was
        // saved afterwards.
        assertEquals(0, DatabaseUtils.queryNumEntries(
                PressMatrixApplication.getDatabaseAdapter().getReadableDatabase(), "emags"));
    }
}
