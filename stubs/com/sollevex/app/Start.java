// Stand-in for Android's launcher and for the WebView package that a device has installed. The
// start (run by `mvn test -Dtest=Start`) launches the app as Android does, lets 3.5 s pass and
// prints what the app did; the tests launch it through launch().
package com.sollevex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Launches the manifest's MAIN/LAUNCHER activity, as Android does. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.39";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Context context = RuntimeEnvironment.getApplication();
        Intent main = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity =
            Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, main).setup();
    }

    @Test
    public void start() throws Exception {
        MainActivity app = (MainActivity) launch().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        WebView webView = app.getBridge().getWebView();
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        NotificationChannel canal =
            app.getSystemService(NotificationManager.class).getNotificationChannel("sollevex_default");
        System.out.println("Notification channel: " + canal);
        ShadowActivity.PermissionsRequest demande = shadowOf(app).getLastRequestedPermission();
        System.out.println("Permissions asked: "
            + (demande == null ? "none" : Arrays.toString(demande.requestedPermissions)));
    }
}
