/*
 * Exposes native calls to the web layer through the Capacitor bridge under the name
 * "Actualizador". They report build and install-permission info, detect and offer removal of the
 * package named in APP_VIEJA, open or share to WhatsApp, and download an APK and launch its
 * installer. Each method reads its arguments from the PluginCall and answers by resolving or
 * rejecting it. compartirImagen and instalar both write into folders under the cache directory and
 * hand the file out through the FileProvider authority "<package>.fileprovider". After instalar
 * answers "permiso", the web side must call it again once the user has granted the permission in
 * settings.
 */
package ar.draravik.dos;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@CapacitorPlugin(name = "Actualizador")
public class ActualizadorPlugin extends Plugin {

    // App anterior, para ofrecer su desinstalación.
    private static final String APP_VIEJA = "ar.draravik.dos";

    // Apps de WhatsApp que conviene probar directo en vez del selector.
    private static final String[] WHATSAPP = {"com.whatsapp", "com.whatsapp.w4b"};

    @PluginMethod
    public void info(PluginCall call) {
        // "canal" reports the build flavor, which instalar also checks. "puedeInstalar" tells the
        // web side in advance whether instalar will open the settings screen instead of
        // downloading.
        JSObject r = new JSObject();
        r.put("versionCode", BuildConfig.VERSION_CODE);
        r.put("versionName", BuildConfig.VERSION_NAME);
        r.put("canal", BuildConfig.FLAVOR);
        r.put("puedeInstalar", puedeInstalar());
        call.resolve(r);
    }

    /** ¿Sigue instalada la app vieja? */
    @PluginMethod
    public void appVieja(PluginCall call) {
        boolean instalada;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, so the
            // exception is the "not installed" answer rather than an error.
            getContext().getPackageManager()
                    .getPackageInfo(APP_VIEJA, 0);
            instalada = true;
        } catch (PackageManager.NameNotFoundException e) {
            instalada = false;
        }
        JSObject r = new JSObject();
        r.put("instalada", instalada);
        call.resolve(r);
    }

    /** Abre el asistente de desinstalación de Android para la app vieja. */
    @PluginMethod
    public void desinstalarVieja(PluginCall call) {
        // The package: URI makes ACTION_DELETE open the system uninstall confirmation. The call
        // resolves as soon as that screen is launched, so the result says nothing about whether
        // the user actually uninstalled.
        Intent i = new Intent(Intent.ACTION_DELETE,
                Uri.parse("package:" + APP_VIEJA));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }

    /** Qué versiones de WhatsApp hay instaladas (común y Business). */
    @PluginMethod
    public void whatsappInstalados(PluginCall call) {
        JSArray pkgs = new JSArray();
        // Each package is probed the same way as in appVieja. The array lists only the installed
        // ones, in WHATSAPP order, and is empty when neither is present.
        for (String p : WHATSAPP) {
            try {
                getContext().getPackageManager().getPackageInfo(p, 0);
                pkgs.put(p);
            } catch (PackageManager.NameNotFoundException ignored) {
                // no instalado
            }
        }
        JSObject r = new JSObject();
        r.put("apps", pkgs);
        call.resolve(r);
    }

    /**
     * Abre WhatsApp con un destinatario y el texto ya armado, en la versión
     * indicada por el paquete.
     */
    @PluginMethod
    public void abrirWhatsApp(PluginCall call) {
        String telefono = call.getString("telefono", "");
        String texto = call.getString("texto", "");

        Uri.Builder uri = new Uri.Builder()
                .scheme("whatsapp").authority("send");
        if (!telefono.isEmpty()) uri.appendQueryParameter("phone", telefono);
        uri.appendQueryParameter("text", texto);

        Intent i = new Intent(Intent.ACTION_VIEW, uri.build());
        String paquete = call.getString("paquete", "");
        // With a package set, only that app can take the intent. Without one, Android picks any
        // handler of the whatsapp scheme. In both cases, no handler leads to the rejection below.
        if (!paquete.isEmpty()) i.setPackage(paquete);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(i);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            call.reject("Ese WhatsApp no está instalado");
        }
    }

    /**
     * Comparte una imagen directo a WhatsApp (sin el selector salvo último
     * recurso). Si hay teléfono, el destinatario viaja en el intent con el JID
     * explícito.
     */
    @PluginMethod
    public void compartirImagen(PluginCall call) {
        try {
            // La imagen se guarda en la caché, donde el FileProvider la pueda compartir.
            File dir = new File(getContext().getCacheDir(), "compartir");
            // The folder is created on first use. If creation fails, an IOException is thrown and
            // the outer catch turns it into a rejection.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("sin espacio para guardar la imagen");
            }
            // The file name is fixed and FileOutputStream truncates the file, so each share
            // overwrites the previous image.
            File archivo = new File(dir, "gracias-draravik.jpg");
            try (OutputStream out = new FileOutputStream(archivo)) {
                // An absent "base64" decodes to zero bytes, giving an empty file that is still
                // shared. Malformed Base64 throws IllegalArgumentException, which the outer catch
                // turns into a rejection.
                out.write(Base64.decode(call.getString("base64", ""),
                        Base64.DEFAULT));
            }
            // getUriForFile needs a FileProvider declared with this authority and a path that
            // covers this folder. Otherwise it throws, and the call is rejected.
            Uri uri = FileProvider.getUriForFile(getContext(),
                    getContext().getPackageName() + ".fileprovider", archivo);

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType(call.getString("tipo", "image/jpeg"));
            i.putExtra(Intent.EXTRA_STREAM, uri);
            i.putExtra(Intent.EXTRA_TEXT, call.getString("texto", ""));
            // Permiso de lectura para que la app destino pueda abrir la imagen.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String telefono = call.getString("telefono", "");
            if (!telefono.isEmpty()) {
                i.putExtra("jid", telefono + "@s.whatsapp.net");
            }

            // Probar primero la versión que el usuario pidió; si no abre, las
            // demás; y el selector solo si ninguna responde.
            List<String> probar = new ArrayList<>();
            // Example: paquete "com.whatsapp.w4b" gives the order com.whatsapp.w4b, com.whatsapp,
            // com.whatsapp.w4b. A repeated package only costs one extra failed attempt.
            String pedido = call.getString("paquete", "");
            if (!pedido.isEmpty()) probar.add(pedido);
            probar.addAll(Arrays.asList(WHATSAPP));

            for (String p : probar) {
                try {
                    // The copy keeps setPackage from carrying over from one attempt to the next,
                    // or into the chooser.
                    getContext().startActivity(
                            new Intent(i).setPackage(p));
                    call.resolve();
                    return;
                } catch (ActivityNotFoundException noEstaba) {
                    // seguir con la siguiente
                }
            }
            // The chooser gets the original intent, which has no package, so any app that accepts
            // the type can receive it, with the jid extra still attached.
            Intent selector = Intent.createChooser(i, "Enviar con");
            selector.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(selector);
            call.resolve();
        } catch (Exception e) {
            call.reject("No se pudo compartir la imagen: " + e.getMessage());
        }
    }

    /** ¿Se permite instalar apps desde esta fuente? (siempre sí antes de 8.0) */
    private boolean puedeInstalar() {
        // canRequestPackageInstalls exists only from API 26 (O). Below that, the check
        // short-circuits to true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || getContext().getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Descarga la APK publicada y deja que Android la instale. Solo en variante
     * de sitio: en la de Play la actualización la maneja el propio Google Play.
     *
     * resolve({estado:"abierto"}) = instalador en pantalla.
     * resolve({estado:"permiso"}) = falta autorizar esta fuente; la pantalla
     * correspondiente ya fue abierta, volver a llamar después.
     */
    @PluginMethod
    public void instalar(PluginCall call) {
        // The check compares against the compiled flavor constant. Any flavor other than "sitio"
        // is rejected before the URL is looked at.
        if (!BuildConfig.FLAVOR.equals("sitio")) {
            call.reject("Esta versión se actualiza desde Google Play");
            return;
        }
        String url = call.getString("url", "");
        // Solo HTTPS (o localhost): la instalación descarga un ejecutable.
        if (!url.startsWith("https://")
                && !(url.startsWith("http://") && "localhost".equals(Uri.parse(url).getHost()))) {
            call.reject("Dirección de descarga inválida");
            return;
        }

        if (!puedeInstalar()) {
            // Opens the per-app "install unknown apps" settings screen and resolves with "permiso"
            // at once, without waiting for the user's choice.
            Intent ajustes = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + getContext().getPackageName()));
            ajustes.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(ajustes);
            JSObject r = new JSObject();
            r.put("estado", "permiso");
            call.resolve(r);
            return;
        }

        // La descarga va en un hilo aparte: el puente de Capacitor no debe
        // bloquearse mientras baja el APK.
        new Thread(() -> {
            try {
                File dir = new File(getContext().getCacheDir(), "actualizacion");
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("sin espacio para guardar la descarga");
                }
                // The file name is fixed, so each download overwrites the previous APK.
                File apk = new File(dir, "draravik.apk");

                // Sin caché: nunca servir un APK anterior.
                HttpURLConnection con =
                        (HttpURLConnection) new URL(url).openConnection();
                // The timeouts are 20 s to connect and 60 s for each blocking read, not for the
                // whole download. Either timeout throws, and the outer catch rejects the call.
                con.setConnectTimeout(20000);
                con.setReadTimeout(60000);
                con.setUseCaches(false);
                con.setRequestProperty("Cache-Control", "no-cache");
                try {
                    // Any status other than 200 aborts, and the status code appears in the
                    // rejection message.
                    if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("el servidor respondió "
                                + con.getResponseCode());
                    }
                    try (InputStream in = new BufferedInputStream(con.getInputStream());
                         OutputStream out = new FileOutputStream(apk)) {
                        byte[] buf = new byte[65536];
                        int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    }
                } finally {
                    // Runs on success and on failure, after try-with-resources has already closed
                    // the streams.
                    con.disconnect();
                }

                // Content URI (FileProvider), no el file:// crudo, que Android 7+
                // ya no acepta para abrir el instalador.
                Uri apkUri = FileProvider.getUriForFile(getContext(),
                        getContext().getPackageName() + ".fileprovider", apk);
                Intent instalar = new Intent(Intent.ACTION_VIEW);
                instalar.setDataAndType(apkUri,
                        "application/vnd.android.package-archive");
                instalar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The call resolves with "abierto" once the installer is shown, not when
                // installation finishes.
                getContext().startActivity(instalar);

                JSObject r = new JSObject();
                r.put("estado", "abierto");
                call.resolve(r);
            } catch (Exception e) {
                // Any failure, from creating the folder to launching the installer, ends here with
                // the exception message appended.
                call.reject("No se pudo descargar la actualización: "
                        + e.getMessage());
            }
        }).start();
    }
}
