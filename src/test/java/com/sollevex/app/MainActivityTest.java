/*
 * Robolectric tests that launch MainActivity through Start.launch() and check what it does on
 * start: the bridge WebView's first URL, the notification channel, a single delayed permission
 * request recorded in the "sollevex" preferences, and Back handling. Time passes only by idling
 * the main looper, which moves SystemClock.uptimeMillis() forward, so the delay tests work with
 * uptime values rather than by sleeping. The tests read the "permissions_demandees" flag from the
 * same preferences file and mode that the app is expected to write.
 */
package com.sollevex.app;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = application.getSharedPreferences("sollevex", Context.MODE_PRIVATE);

    /**
     * Takes the manifest's launcher activity and casts it, so it throws ClassCastException if that
     * activity is not MainActivity.
     */
    private static MainActivity lancer() throws Exception {
        return (MainActivity) Start.launch().get();
    }

    /**
     * Idles for the gap between the target and the current uptime. For example, a target of 4700
     * at uptime 1200 runs 3500 ms of posted work.
     */
    private static void attendreJusqua(long uptimeMillis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(uptimeMillis - SystemClock.uptimeMillis()));
    }

    /**
     * Waits 3500 ms from the moment of the call, then returns the last permission request, or null
     * if none was made.
     */
    private static PermissionsRequest demandeApresDelai(MainActivity app) {
        attendreJusqua(SystemClock.uptimeMillis() + 3500);
        return shadowOf(app).getLastRequestedPermission();
    }

    // Job 1: start.

    @Test
    public void startLoadsTheAppInTheBridgeWebView() throws Exception {
        MainActivity app = lancer();
        assertNotNull(app.getBridge());
        assertEquals("https://localhost", shadowOf(app.getBridge().getWebView()).getLastLoadedUrl());
    }

    // Job 2: notification channel.

    @Test
    public void startCreatesTheNotificationChannel() throws Exception {
        NotificationChannel canal =
            lancer().getSystemService(NotificationManager.class).getNotificationChannel("sollevex_default");
        assertEquals("Sollevex", canal.getName());
        assertEquals("Réservations, messages et paiements", canal.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, canal.getImportance());
        assertTrue(canal.shouldVibrate());
    }

    @Test
    public void anExistingChannelIsLeftAsItIs() throws Exception {
        // The channel is created beforehand with IMPORTANCE_MAX rather than the app's HIGH, so an
        // unchanged importance shows that the app kept the existing channel.
        NotificationManager nm = application.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(
            new NotificationChannel("sollevex_default", "Sollevex", NotificationManager.IMPORTANCE_MAX));
        lancer();
        assertEquals(NotificationManager.IMPORTANCE_MAX,
            nm.getNotificationChannel("sollevex_default").getImportance());
    }

    // Job 3: first-launch permissions.

    @Test
    public void missingPermissionsAreAskedOnceAfterTheDelay() throws Exception {
        // debut is taken before setup() and lance after it. Checking at debut + 3499 stays before
        // any deadline the app could set, and lance + 3500 reaches it, however much time setup()
        // used on the looper.
        long debut = SystemClock.uptimeMillis();
        MainActivity app = lancer();
        long lance = SystemClock.uptimeMillis();
        attendreJusqua(debut + 3499);
        assertNull(shadowOf(app).getLastRequestedPermission());
        assertFalse(prefs.getBoolean("permissions_demandees", false));
        attendreJusqua(lance + 3500);
        assertArrayEquals(
            new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, CAMERA, POST_NOTIFICATIONS},
            shadowOf(app).getLastRequestedPermission().requestedPermissions);
        assertTrue(prefs.getBoolean("permissions_demandees", false));
    }

    @Test
    public void nothingIsAskedOnceTheFlagIsSet() throws Exception {
        prefs.edit().putBoolean("permissions_demandees", true).commit();
        assertNull(demandeApresDelai(lancer()));
    }

    @Test
    public void withEveryPermissionGrantedNothingIsAskedButTheFlagIsWritten() throws Exception {
        // With all four permissions granted, the app has nothing left to ask for, yet the flag is
        // still expected to be stored.
        shadowOf(application).grantPermissions(
            ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, CAMERA, POST_NOTIFICATIONS);
        assertNull(demandeApresDelai(lancer()));
        assertTrue(prefs.getBoolean("permissions_demandees", false));
    }

    @Test
    public void anActivityFinishedBeforeTheDelayAsksNothingAndWritesNoFlag() throws Exception {
        MainActivity app = lancer();
        // finish() only marks the activity as finishing. The delayed task still runs, and it must
        // neither ask for permissions nor store the flag.
        app.finish();
        assertNull(demandeApresDelai(app));
        assertFalse(prefs.getBoolean("permissions_demandees", false));
    }

    @Test
    public void aRefusalLeavesTheAppRunning() throws Exception {
        MainActivity app = lancer();
        PermissionsRequest demande = demandeApresDelai(app);
        // Builds one PERMISSION_DENIED result for each requested permission, matching the
        // request's length, as the system would send for a full refusal.
        int[] refus = new int[demande.requestedPermissions.length];
        Arrays.fill(refus, PackageManager.PERMISSION_DENIED);
        app.onRequestPermissionsResult(demande.requestCode, demande.requestedPermissions, refus);
        // Runs any work that the result handler posted, so the checks see its effects.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.isFinishing());
        assertNotNull(app.getBridge());
    }

    // Job 4: Back. Robolectric's WebView runs no script: the site's answer goes to the recorded callback.

    private static ShadowWebView retour(MainActivity app, boolean historique, String reponse) {
        // setCanGoBack decides whether the WebView reports history. The string passed to the
        // recorded callback stands for the page's reply to window.sollevexRetour(), and the
        // returned shadow lets the test count goBack() calls.
        ShadowWebView webView = shadowOf(app.getBridge().getWebView());
        webView.setCanGoBack(historique);
        app.onBackPressed();
        assertTrue(webView.getLastEvaluatedJavascript().contains("window.sollevexRetour()"));
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue(reponse);
        return webView;
    }

    @Test
    public void backHandledByTheSiteGoesNowhere() throws Exception {
        MainActivity app = lancer();
        // When the page replies "true", the app neither goes back in the WebView nor moves the
        // task to the back.
        assertEquals(0, retour(app, true, "true").getGoBackInvocations());
        assertFalse(shadowOf(app).isTaskMovedToBack());
    }

    @Test
    public void backNotHandledGoesBackInTheWebView() throws Exception {
        MainActivity app = lancer();
        // When the page replies "false" and history exists, exactly one goBack() call is expected.
        assertEquals(1, retour(app, true, "false").getGoBackInvocations());
        assertFalse(shadowOf(app).isTaskMovedToBack());
    }

    @Test
    public void backNotHandledWithNoHistoryMovesTheTaskToTheBack() throws Exception {
        MainActivity app = lancer();
        // When the page replies "false" and there is no history, the app moves the task to the
        // back instead of calling goBack().
        assertEquals(0, retour(app, false, "false").getGoBackInvocations());
        assertTrue(shadowOf(app).isTaskMovedToBack());
    }
}
