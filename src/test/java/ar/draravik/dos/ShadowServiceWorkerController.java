/*
 * Stands in for ServiceWorkerController.getInstance in tests that list it in @Config. Each call
 * returns a new controller that has null settings and ignores any client passed to it, so activity
 * startup can configure service workers without a real WebView.
 */
package ar.draravik.dos;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric no tiene proveedor de WebView: un controlador de service workers que no hace nada. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
