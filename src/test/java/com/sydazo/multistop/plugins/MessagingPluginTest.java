/*
 * Runs the messaging plugin against a Node server that each test starts as a child process. The
 * server's output lines tell the test which port it bound and which identity each client sent. One
 * test takes a connection through connect, identify, send, echo and disconnect, and includes a
 * connect abandoned by an early disconnect. The other test checks the error texts given for
 * missing arguments.
 */
package com.sydazo.multistop.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sydazo.multistop.App;
import com.sydazo.multistop.MainActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MessagingPluginTest {
    Process server;
    /**
     * The reader thread fills this queue and serverSays drains it, so lines stay in order and each
     * is consumed once.
     */
    final BlockingQueue<String> serverLines = new LinkedBlockingQueue<>();

    /** Starts the stand-in messaging server on a free port of 127.0.0.1 and returns its URL. */
    @Before
    public void startServer() throws Exception {
        // Port 0 is passed to the server, which then reports its port on a "listening" line.
        // Stderr is merged, so its lines land in the same queue.
        server = new ProcessBuilder("node", "stubs/messaging-server/server.js", "0").redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) serverLines.add(line);
            } catch (Exception ignored) {
            }
        });
        // The thread is a daemon, so a reader still blocked on the pipe does not keep the JVM
        // alive. Its loop ends when the process's output closes.
        reader.setDaemon(true);
        reader.start();
    }

    @After
    public void stopServer() {
        server.destroyForcibly();
    }

    /**
     * Skips lines until one starts with prefix and returns the rest of that line. Each poll waits
     * up to 20 seconds, so a server silent for that long fails the test, and skipped lines are
     * lost to later calls.
     */
    String serverSays(String prefix) throws InterruptedException {
        for (String line; (line = serverLines.poll(20, TimeUnit.SECONDS)) != null; ) {
            if (line.startsWith(prefix)) return line.substring(prefix.length());
        }
        throw new AssertionError("the server did not say " + prefix);
    }

    @Test
    public void connectsIdentifiesSendsReceivesAndDisconnects() throws Exception {
        String url = "http://127.0.0.1:" + serverSays("listening ");
        MainActivity main = App.start();

        // A connection still pending when "desconectar" comes is closed once it is made.
        App.Callback dropped = App.call(main, "MessagingPlugin", "conectar", url, "usuario-1");
        App.call(main, "MessagingPlugin", "desconectar");
        App.Callback connection = App.call(main, "MessagingPlugin", "conectar", url, "usuario-7");
        // The first identity the server reports is usuario-7, so the dropped connection never
        // identified itself.
        assertEquals("usuario-7", serverSays("identity "));
        App.call(main, "MessagingPlugin", "mensaje", "hola");
        PluginResult received = connection.await(1, 20);
        assertEquals(PluginResult.Status.OK.ordinal(), received.getStatus());
        // Keep-callback leaves the connect callback open for further incoming messages.
        assertTrue(received.getKeepCallback());
        JSONObject message = new JSONObject(received.getMessage());
        assertEquals("usuario-7", message.getString("from"));
        assertEquals("hola", message.getString("content"));

        App.call(main, "MessagingPlugin", "desconectar");
        App.call(main, "MessagingPlugin", "mensaje", "perdido");
        // The pause gives a late message time to arrive. After disconnect, neither the second
        // message nor the dropped connection may produce a result.
        Thread.sleep(500);
        assertEquals(1, connection.results.size());
        assertEquals(0, dropped.results.size());
    }

    @Test
    public void missingArgumentsAreErrors() throws Exception {
        MainActivity main = App.start();
        PluginResult noUser = App.call(main, "MessagingPlugin", "conectar", "http://127.0.0.1:1").last();
        assertEquals(PluginResult.Status.ERROR.ordinal(), noUser.getStatus());
        assertEquals("No se han enviado todos los parámetros", noUser.getStrMessage());
        assertEquals("No se ha enviado el mensaje", App.call(main, "MessagingPlugin", "mensaje").last().getStrMessage());
    }
}
