/*
 * Hosts the Capacitor bridge, registers ActualizadorPlugin on it, and recreates the activity when
 * the WebView render process dies. Static counters survive across activity instances and cap
 * recreations within a 60-second window. Past the cap, the activity finishes instead.
 */
package ar.draravik.dos;

import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

    // Si el proceso de render del WebView se cae, re-crear la actividad lo
    // levanta de nuevo, con un tope de caídas por ventana de tiempo.
    //
    // Estado del tope: estático porque la actividad se re-crea y una cuenta
    // de instancia se perdería en cada caída.
    private static final long VENTANA_CAIDAS_MS = 60_000L;
    /**
     * With 3, the fourth crash inside one window closes the activity.
     */
    private static final int MAX_CAIDAS = 3;
    /**
     * Start of the current window, in elapsedRealtime milliseconds, so changes to the wall clock
     * don't affect it.
     */
    private static long primeraCaida = 0L;
    private static int caidas = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registrar los plugins propios antes de super.onCreate().
        registerPlugin(ActualizadorPlugin.class);
        super.onCreate(savedInstanceState);

        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public boolean onRenderProcessGone(WebView view,
                                               RenderProcessGoneDetail detail) {
                long ahora = SystemClock.elapsedRealtime();
                // Example: crashes at 10 000, 20 000, 30 000 and 40 000 ms give caidas 1 to 4, and
                // the fourth finishes the activity. A crash at 75 000 ms starts a new window
                // instead, because 75 000 − 10 000 > 60 000.
                if (primeraCaida == 0L
                        || ahora - primeraCaida > VENTANA_CAIDAS_MS) {
                    primeraCaida = ahora;
                    caidas = 0;
                }
                if (++caidas > MAX_CAIDAS) {
                    // Tope contra el bucle: con más de tres caídas en un
                    // minuto, cerrar en vez de re-crear para siempre.
                    finish();
                } else {
                    // The new instance runs onCreate again and registers a fresh listener, while
                    // the static counters carry over.
                    recreate();
                }
                // true = la caída ya fue atendida y la app no se mata.
                return true;
            }
        });
    }
}
