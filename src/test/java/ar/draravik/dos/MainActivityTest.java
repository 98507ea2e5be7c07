/*
 * Checks that MainActivity starts with a Capacitor bridge that has the Actualizador plugin
 * registered, and that it recreates itself after a WebView renderer crash, but only up to a limit.
 * Both tests need the fake WebView package registered first; instalarWebView is also called by
 * ActualizadorPluginTest for the same reason.
 */
package ar.draravik.dos;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class MainActivityTest {

    /**
     * Runs before each test, because activity setup reads the WebView version.
     */
    @Before
    public void webView() {
        instalarWebView();
    }

    /** Capacitor pide la versión del WebView instalado, que Robolectric no trae. */
    static void instalarWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @Test
    public void arrancaConElPluginEnElPuente() {
        // Try-with-resources closes the controller, which destroys the activity when the test
        // ends.
        try (ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup()) {
            Bridge bridge = app.get().getBridge();
            assertNotNull(bridge.getWebView());
            assertNotNull(bridge.getPlugin("Actualizador"));
        }
    }

    @Test
    public void caidaDelRenderRecreaHastaTresVecesPorMinuto() {
        // Las cuentas son estáticas: pasado un minuto, la primera caída abre otra ventana.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        try (ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup()) {
            // Each of the first three crashes is reported as handled and schedules a recreate;
            // idling the looper runs it, which replaces the activity instance.
            for (int i = 0; i < 3; i++) {
                MainActivity antes = app.get();
                assertTrue(caida(antes));
                shadowOf(Looper.getMainLooper()).idle();
                assertNotSame(antes, app.get());
            }
            // A fourth crash within the same minute is still reported as handled, but the activity
            // finishes instead of being recreated.
            assertTrue(caida(app.get()));
            assertTrue(app.get().isFinishing());
        }
    }

    /**
     * Calls the bridge's WebViewClient directly with a detail that reports a crash; the return
     * value says whether the client handled it.
     */
    private static boolean caida(MainActivity activity) {
        WebView webView = activity.getBridge().getWebView();
        return activity.getBridge().getWebViewClient().onRenderProcessGone(webView,
                new RenderProcessGoneDetail() {
                    @Override
                    public boolean didCrash() {
                        return true;
                    }

                    @Override
                    public int rendererPriorityAtExit() {
                        return 0;
                    }
                });
    }
}
