package com.sollevex.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Activité principale (Capacitor). Détourne le bouton « Précédent » du
 * téléphone pour le confier d'abord au site.
 *
 * Au premier lancement, après un court délai, on demande d'un coup les
 * autorisations manquantes : localisation, caméra et notifications. Le fait
 * de les avoir demandées est mémorisé dans les préférences ; si elles sont
 * refusées, l'application continue normalement.
 */
public class MainActivity extends BridgeActivity {

    private static final String PREFS = "sollevex";
    private static final String CLE_PERMISSIONS = "permissions_demandees";
    private static final long DELAI_PERMISSIONS_MS = 3500L;

    private ActivityResultLauncher<String[]> demandePermissions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Canal de notifications « Sollevex » (Android 8+).
        creerCanalNotifications();

        // The launcher has to be registered in onCreate, because registering after the activity
        // has started throws.
        demandePermissions = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            resultat -> { /* l'utilisateur a répondu ; on n'agit pas de plus */ }
        );

        programmerPermissionsPremierLancement();

        // Bouton « Précédent » du téléphone : on demande d'abord au site
        // (méthode sollevexRetour). Si le site ne l'a pas traité, on revient
        // en arrière dans la WebView ; s'il n'y a rien à revenir, on met
        // l'appli en arrière-plan.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // With no bridge or WebView, Back only sends the app to the background.
                final WebView webView = getBridge() != null ? getBridge().getWebView() : null;
                if (webView == null) {
                    moveTaskToBack(true);
                    return;
                }
                final String script =
                    "(function(){try{return !!(window.sollevexRetour && window.sollevexRetour());}catch(e){return false;}})()";
                // The callback runs later on the main thread. Back is always intercepted, so this
                // callback is the only thing that handles it.
                webView.evaluateJavascript(script, resultat -> {
                    // The script's !! makes the result a boolean, and a missing or throwing
                    // sollevexRetour gives false. Only the string "true" means the site handled
                    // Back.
                    if ("true".equals(resultat)) return; // le site a géré le retour
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        moveTaskToBack(true); // mettre l'appli en arrière-plan
                    }
                });
            }
        });
    }

    /** Premier lancement : une seule fois, après un délai, on demande d'un
     *  coup les autorisations manquantes. */
    private void programmerPermissionsPremierLancement() {
        final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs.getBoolean(CLE_PERMISSIONS, false)) return; // déjà demandé une fois

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The delayed task can run after the activity has closed. It then returns without
            // setting the flag, so the next launch tries again.
            if (isFinishing() || isDestroyed()) return;
            // The flag is written before the request, even when nothing is missing. Permissions
            // are therefore asked at most once, whatever the user answers.
            prefs.edit().putBoolean(CLE_PERMISSIONS, true).apply();

            final List<String> aDemander = new ArrayList<>();
            ajouterSiManquante(aDemander, Manifest.permission.ACCESS_FINE_LOCATION);
            ajouterSiManquante(aDemander, Manifest.permission.ACCESS_COARSE_LOCATION);
            ajouterSiManquante(aDemander, Manifest.permission.CAMERA);
            // Notifications are only a runtime permission from Android 13.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ajouterSiManquante(aDemander, Manifest.permission.POST_NOTIFICATIONS);
            }
            if (!aDemander.isEmpty()) {
                demandePermissions.launch(aDemander.toArray(new String[0]));
            }
        }, DELAI_PERMISSIONS_MS);
    }

    /** Crée le canal de notifications « Sollevex » (Android 8+). Idempotent :
     *  ne le recrée pas s'il existe déjà. */
    private void creerCanalNotifications() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        final NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        // If the channel already exists, creation is skipped, so its importance and vibration stay
        // as first set.
        if (nm.getNotificationChannel("sollevex_default") != null) return;
        final NotificationChannel canal = new NotificationChannel(
            "sollevex_default", "Sollevex",
            NotificationManager.IMPORTANCE_HIGH
        );
        canal.setDescription("Réservations, messages et paiements");
        canal.enableVibration(true);
        nm.createNotificationChannel(canal);
    }

    private void ajouterSiManquante(List<String> liste, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            liste.add(permission);
        }
    }
}
