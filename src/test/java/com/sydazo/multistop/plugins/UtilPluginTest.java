/*
 * Tests the util plugin's HTTP, keyboard and permission actions. A JDK HttpServer on a random
 * loopback port and a new main activity are started fresh for each test. Each server context
 * records the method and request body of the latest call in received, then answers 200 with a
 * fixed body and content type. The HTTP answers come back with OK status even when the request
 * failed; the outcome is carried in satisfactorio and descripcion.
 */
package com.sydazo.multistop.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.inputmethod.InputMethodManager;

import com.sun.net.httpserver.HttpServer;
import com.sydazo.multistop.App;
import com.sydazo.multistop.MainActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class UtilPluginTest {
    HttpServer server;
    String base;
    /**
     * Written on the server's handler thread and read by the test once the answer arrives, so each
     * later request overwrites it.
     */
    String received;
    MainActivity main;

    /**
     * Registers a handler for path that first drains and records the request body, then sends the
     * given body with its exact length.
     */
    void serve(String path, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                received = exchange.getRequestMethod() + " " + bytes.toString(StandardCharsets.UTF_8.name());
            }
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build base. Backlog
        // 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/texto", "text/plain", "hola".getBytes(StandardCharsets.UTF_8));
        serve("/imagen", "image/png", new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        main = App.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    JSONObject answer(App.Callback callback) throws Exception {
        // Waits for the first result and requires OK status, which also holds for failed requests,
        // since their failure is in the JSON.
        PluginResult result = callback.await(1, 20);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    @Test
    public void httpGetAndFormPost() throws Exception {
        JSONObject get = answer(App.call(main, "UtilPlugin", "httpGet", base + "/texto", null, 5000, 5000));
        // A GET has an empty body, so only the method and a space are recorded.
        assertEquals("GET ", received);
        assertTrue(get.getBoolean("satisfactorio"));
        assertEquals("Correcto", get.getString("descripcion"));
        // The four-byte body comes back with a newline appended, while contentLength keeps the
        // server's 4.
        assertEquals("hola\n", get.getString("responseBody"));
        assertEquals(200, get.getInt("statusCode"));
        assertEquals("text/plain", get.getString("contentType"));
        assertEquals(4, get.getInt("contentLength"));

        JSONObject fields = new JSONObject().put("nombre", "José & María").put("nota", "a=b c");
        JSONObject post = answer(App.call(main, "UtilPlugin", "httpPost", base + "/texto", fields));
        assertTrue(post.getBoolean("satisfactorio"));
        // The fields are form-encoded as UTF-8, so é becomes %C3%A9 and spaces become +. Any & and
        // = inside a value are escaped, so they don't split fields.
        assertEquals("POST nombre=Jos%C3%A9+%26+Mar%C3%ADa&nota=a%3Db+c", received);
    }

    @Test
    public void httpAnswersForNonTextUnreachableOfflineAndUnknownAction() throws Exception {
        JSONObject image = answer(App.call(main, "UtilPlugin", "httpGet", base + "/imagen"));
        assertTrue(image.getBoolean("satisfactorio"));
        // A non-text content type gives an empty responseBody, even though the request succeeds.
        assertEquals("", image.getString("responseBody"));

        // With the server stopped the connection fails, yet the answer still has OK status, with
        // satisfactorio false and some description.
        server.stop(0);
        JSONObject unreachable = answer(App.call(main, "UtilPlugin", "httpGet", base + "/texto", null, 2000, 2000));
        assertFalse(unreachable.getBoolean("satisfactorio"));
        assertTrue(unreachable.getString("descripcion").length() > 0);

        // Clearing the active network makes the plugin answer with the offline text.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        JSONObject offline = answer(App.call(main, "UtilPlugin", "httpPost", base + "/texto", new JSONObject()));
        assertFalse(offline.getBoolean("satisfactorio"));
        assertEquals("El dispositivo no se encuentra conectado a la red.", offline.getString("descripcion"));

        // An unknown action answers with ERROR status but still carries a JSON description.
        PluginResult unknown = App.call(main, "UtilPlugin", "otra").last();
        assertEquals(PluginResult.Status.ERROR.ordinal(), unknown.getStatus());
        assertEquals("Acción no válida", new JSONObject(unknown.getMessage()).getString("descripcion"));
    }

    @Test
    public void showsAndHidesKeyboard() throws Exception {
        InputMethodManager keyboard = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(answer(App.call(main, "UtilPlugin", "showKeyboard")).getBoolean("satisfactorio"));
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        assertTrue(answer(App.call(main, "UtilPlugin", "hideKeyboard")).getBoolean("satisfactorio"));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void checksAndRequestsPermissions() throws Exception {
        // The permission is not yet granted, so the check answers with ERROR status.
        assertEquals(PluginResult.Status.ERROR.ordinal(), App.call(main, "UtilPlugin", "checkPermission", "CAMERA").last().getStatus());

        App.Callback denied = App.call(main, "UtilPlugin", "requestPermission", "CAMERA");
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The short name CAMERA is requested under its full android.permission name.
        assertEquals("android.permission.CAMERA", request.requestedPermissions[0]);
        // The denial is delivered by hand through the activity, which passes it on to the plugin's
        // callback as ERROR.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(PluginResult.Status.ERROR.ordinal(), denied.last().getStatus());

        // Answered directly, the first request stays open for Android, which would end a second
        // one at once with no results; a fresh screen has none open.
        main = App.start();
        App.Callback granted = App.call(main, "UtilPlugin", "requestPermission", "CAMERA");
        request = shadowOf(main).getLastRequestedPermission();
        // The grant is applied before the result is delivered, so the later check sees it as well.
        shadowOf(main.getApplication()).grantPermissions("android.permission.CAMERA");
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(PluginResult.Status.OK.ordinal(), granted.last().getStatus());
        assertEquals(PluginResult.Status.OK.ordinal(), App.call(main, "UtilPlugin", "checkPermission", "CAMERA").last().getStatus());
    }
}
