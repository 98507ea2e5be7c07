/*
 * Exercises each method of the Actualizador plugin through the Capacitor bridge, the same way page
 * JavaScript would. A JSON message is posted to the bridge's JavaScript interface, and the reply
 * is read back from the last script the shadowed WebView evaluated. Robolectric's shadow package
 * manager and shadow application stand in for the device: tests register fake packages and intent
 * filters and toggle the install permission, then inspect the intents the plugin started. Every
 * test gets a fresh MainActivity from arrancar, which cerrar closes afterwards.
 */
package ar.draravik.dos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;

/** Cada método del plugin, llamado por el puente como lo hace la página. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class ActualizadorPluginTest {

    /**
     * Activity under test, built and set up before each test; its bridge owns the WebView that
     * every call goes through.
     */
    private ActivityController<MainActivity> app;
    /**
     * Used to fake installed packages, activities with intent filters, and the install permission
     * the plugin reads.
     */
    private ShadowPackageManager paquetes;
    /**
     * Records the activities the plugin started; the tests pop them in order with
     * getNextStartedActivity.
     */
    private ShadowApplication sistema;
    /**
     * Source of callback ids, incremented only in llamar, so within one test the ids run 1, 2, 3
     * and a reply is never mistaken for an earlier call's.
     */
    private int llamadas;

    @Before
    public void arrancar() throws Exception {
        // Must come before building the activity, because the bridge reads the WebView version
        // during setup.
        MainActivityTest.instalarWebView();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        paquetes = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        sistema = shadowOf(RuntimeEnvironment.getApplication());
        paquetes.setCanRequestPackageInstalls(false); // Robolectric no lo reinicia entre pruebas
        // FileProvider guarda sus carpetas en un estático, y Robolectric da otra caché a cada prueba.
        Field carpetas = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so it must be made accessible before it can be read and cleared.
        carpetas.setAccessible(true);
        ((Map<?, ?>) carpetas.get(null)).clear();
    }

    @After
    public void cerrar() {
        // Destroys the activity so the next test's setup starts from a new bridge.
        app.close();
    }

    /** Manda {callbackId, pluginId, methodName, options} y devuelve lo que llega a fromNative. */
    private JSONObject llamar(String metodo, String opciones) throws Exception {
        ShadowWebView web = shadowOf(app.get().getBridge().getWebView());
        // Pre-increment, so the first call in a test sends callbackId "1".
        String id = String.valueOf(++llamadas);
        ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(
                "{\"callbackId\":\"" + id + "\",\"pluginId\":\"Actualizador\",\"methodName\":\""
                        + metodo + "\",\"options\":" + opciones + "}");
        // Polls up to 200 times with 50 ms sleeps, about ten seconds. Some replies, such as the
        // download in instalar, are posted back to the main looper later, and idling the looper on
        // each pass runs those posted tasks.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = web.getLastEvaluatedJavascript();
            String prefijo = "window.Capacitor.fromNative(";
            if (js != null && js.startsWith(prefijo)) {
                // Cuts off the prefix and the trailing ")" to leave only the JSON argument:
                // "window.Capacitor.fromNative({...})" becomes "{...}".
                JSONObject r = new JSONObject(js.substring(prefijo.length(), js.length() - 1));
                // Only the last evaluated script is inspected, so a reply carrying another id just
                // keeps the loop polling.
                if (r.getString("callbackId").equals(id)) return r;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(metodo + " no respondió");
    }

    /**
     * Rejected calls carry their text under error.message in the fromNative payload.
     */
    private static String error(JSONObject r) throws Exception {
        return r.getJSONObject("error").getString("message");
    }

    /**
     * A PackageInfo with only a name is enough to make the package visible to the presence checks
     * in appVieja and whatsappInstalados.
     */
    private void instalarPaquete(String nombre) {
        PackageInfo p = new PackageInfo();
        p.packageName = nombre;
        paquetes.installPackage(p);
    }

    /** Una actividad del paquete que atiende el filtro. */
    private void atiende(String paquete, IntentFilter filtro) {
        // The activity name is invented from the package; addActivityIfNotPresent keeps a second
        // call for the same package from adding it twice.
        ComponentName c = new ComponentName(paquete, paquete + ".Main");
        // startActivity adds CATEGORY_DEFAULT to implicit intents, and a filter without that
        // category would not match them.
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        paquetes.addActivityIfNotPresent(c);
        paquetes.addIntentFilterForActivity(c, filtro);
    }

    @Test
    public void info() throws Exception {
        JSONObject r = llamar("info", "{}").getJSONObject("data");
        assertEquals(18, r.getInt("versionCode"));
        assertEquals("1.9.5", r.getString("versionName"));
        assertEquals("sitio", r.getString("canal"));
        // False because arrancar resets the permission; flipping it afterwards shows that the
        // value is read on every call.
        assertEquals(false, r.getBoolean("puedeInstalar"));
        paquetes.setCanRequestPackageInstalls(true);
        assertTrue(llamar("info", "{}").getJSONObject("data").getBoolean("puedeInstalar"));
    }

    @Test
    public void appVieja() throws Exception {
        // Reports true only once a package with the old id is registered.
        assertEquals(false, llamar("appVieja", "{}").getJSONObject("data").getBoolean("instalada"));
        instalarPaquete("ar.draravik.dos");
        assertTrue(llamar("appVieja", "{}").getJSONObject("data").getBoolean("instalada"));
    }

    @Test
    public void desinstalarVieja() throws Exception {
        // Succeeds immediately and starts a delete intent whose data is a package: URI for the old
        // id, leaving the uninstall itself to the system.
        assertTrue(llamar("desinstalarVieja", "{}").getBoolean("success"));
        Intent i = sistema.getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, i.getAction());
        assertEquals("package:ar.draravik.dos", i.getDataString());
    }

    @Test
    public void whatsappInstalados() throws Exception {
        // With nothing installed, the list is still present and serializes as "[]".
        assertEquals("[]", llamar("whatsappInstalados", "{}").getJSONObject("data").getString("apps"));
        instalarPaquete("com.whatsapp.w4b");
        instalarPaquete("com.whatsapp");
        // The packages were installed in the opposite order, so the reply's order does not follow
        // installation order.
        assertEquals("[\"com.whatsapp\",\"com.whatsapp.w4b\"]",
                llamar("whatsappInstalados", "{}").getJSONObject("data").getString("apps"));
    }

    @Test
    public void abrirWhatsApp() throws Exception {
        // Makes startActivity throw when no activity resolves, which is what turns the first call
        // into an error.
        sistema.checkActivities(true);
        String opciones = "{\"paquete\":\"com.whatsapp.w4b\",\"telefono\":\"5491100000000\",\"texto\":\"Hola\"}";
        assertEquals("Ese WhatsApp no está instalado", error(llamar("abrirWhatsApp", opciones)));

        // Once the package answers VIEW intents with this scheme, the call targets it and passes
        // the phone and text as query parameters of a send URI.
        IntentFilter ver = new IntentFilter(Intent.ACTION_VIEW);
        ver.addDataScheme("whatsapp");
        atiende("com.whatsapp.w4b", ver);
        assertTrue(llamar("abrirWhatsApp", opciones).getBoolean("success"));
        Intent i = sistema.getNextStartedActivity();
        assertEquals("com.whatsapp.w4b", i.getPackage());
        assertEquals("whatsapp://send?phone=5491100000000&text=Hola", i.getDataString());
    }

    @Test
    public void compartirImagen() throws Exception {
        sistema.checkActivities(true);
        // Three bytes are enough to check that the base64 payload is decoded and written back
        // unchanged.
        byte[] imagen = {1, 2, 3};
        String opciones = "{\"paquete\":\"com.whatsapp\",\"telefono\":\"5491100000000\",\"texto\":\"Gracias\",\"base64\":\""
                + Base64.encodeToString(imagen, Base64.NO_WRAP) + "\"}";
        // Sin ningún WhatsApp que responda, el selector del sistema.
        atiende("android", new IntentFilter(Intent.ACTION_CHOOSER));
        // Only the system's chooser resolves, so the plugin falls back to ACTION_CHOOSER.
        assertTrue(llamar("compartirImagen", opciones).getBoolean("success"));
        assertEquals(Intent.ACTION_CHOOSER, sistema.getNextStartedActivity().getAction());

        // After this filter is added, the SEND intent goes to this package, even though the
        // options name the other one.
        atiende("com.whatsapp.w4b", IntentFilter.create(Intent.ACTION_SEND, "image/*"));
        assertTrue(llamar("compartirImagen", opciones).getBoolean("success"));

        Intent i = sistema.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals("com.whatsapp.w4b", i.getPackage());
        assertEquals("Gracias", i.getStringExtra(Intent.EXTRA_TEXT));
        // The jid extra is built from the phone number plus a fixed suffix.
        assertEquals("5491100000000@s.whatsapp.net", i.getStringExtra("jid"));
        // The read grant lets the receiving app open the content URI, which points into this app's
        // cache.
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = i.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The authority uses the application id, which differs from the Java package of these
        // classes.
        assertEquals("ar.draravik.app.fileprovider", uri.getAuthority());
        File archivo = new File(app.get().getCacheDir(), "compartir/gracias-draravik.jpg");
        assertArrayEquals(imagen, Files.readAllBytes(archivo.toPath()));
    }

    @Test
    public void instalar() throws Exception {
        // A plain http address to an outside host is refused before any request is made.
        assertEquals("Dirección de descarga inválida",
                error(llamar("instalar", "{\"url\":\"http://example.com/a.apk\"}")));
        // A host that merely begins with "localhost" is also refused, so the check needs the exact
        // host.
        assertEquals("Dirección de descarga inválida",
                error(llamar("instalar", "{\"url\":\"http://localhost.example.com/a.apk\"}")));

        // Port 0 lets the system pick a free port, which is read back when the base address is
        // built.
        HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        byte[] apk = {'P', 'K', 3, 4};
        servidor.createContext("/draravik.apk", e -> {
            // The declared length matches the array, so the client reads exactly four bytes.
            e.sendResponseHeaders(200, apk.length);
            e.getResponseBody().write(apk);
            e.close();
        });
        servidor.createContext("/falta.apk", e -> {
            // A length of -1 sends the status code with no body.
            e.sendResponseHeaders(404, -1);
            e.close();
        });
        servidor.start();
        // The finally block stops the server even when an assertion fails.
        try {
            String base = "http://localhost:" + servidor.getAddress().getPort();
            String opciones = "{\"url\":\"" + base + "/draravik.apk\"}";

            // Sin permiso: los ajustes de orígenes desconocidos de esta app.
            assertEquals("permiso", llamar("instalar", opciones).getJSONObject("data").getString("estado"));
            // Without the permission, the reply's estado is "permiso" and the app's own
            // unknown-sources settings page is opened.
            Intent ajustes = sistema.getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.getAction());
            assertEquals("package:ar.draravik.app", ajustes.getDataString());

            paquetes.setCanRequestPackageInstalls(true);
            // With the permission granted, the APK is saved under the cache directory and handed
            // to the package installer as a content URI with the APK MIME type.
            assertEquals("abierto", llamar("instalar", opciones).getJSONObject("data").getString("estado"));
            Intent instalador = sistema.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, instalador.getAction());
            assertEquals("application/vnd.android.package-archive", instalador.getType());
            assertEquals("ar.draravik.app.fileprovider", instalador.getData().getAuthority());
            File archivo = new File(app.get().getCacheDir(), "actualizacion/draravik.apk");
            assertArrayEquals(apk, Files.readAllBytes(archivo.toPath()));

            // Only the ending is checked; the plugin appends the server's status code to its
            // message.
            assertTrue(error(llamar("instalar", "{\"url\":\"" + base + "/falta.apk\"}"))
                    .endsWith("el servidor respondió 404"));
        } finally {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            servidor.stop(0);
        }
    }
}
