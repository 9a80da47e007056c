/*
 * Keeps one Socket.IO connection for the web layer: "conectar" drops any existing connection and
 * opens one to the given server, "desconectar" drops it, and "mensaje" emits text on it. The
 * callback of the connecting call stays open: it receives each incoming "message" payload, and it
 * gets an error when connecting fails or when the connection drops with errors too often. The
 * server's "request_identity" is answered with the user key. The conexion field ties a pending
 * connect to the call that made it, so a late connection is closed instead of replacing a newer
 * one.
 */
package com.sydazo.multistop.plugins;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.DisconnectCallback;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagingPlugin extends CordovaPlugin {
    private static final String ACCION_CONECTAR = "conectar";
    private static final String ACCION_DESCONECTAR = "desconectar";
    private static final String ACCION_ENVIAR_MENSAJE = "mensaje";

    private SocketIOClient ioClient;
    /** The callback of the latest "conectar"; a "desconectar" clears it. */
    private CallbackContext conexion;
    /**
     * Count of disconnects reported with an exception; reset by desconectar and after giving up.
     */
    private int reintentos = 0;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if(ACCION_CONECTAR.equals(action)) {
            desconectar();
            if(args.length() < 2) {
                callbackContext.error("No se han enviado todos los parámetros");
            } else {
                conectar(args.optString(0), args.optString(1), callbackContext);
            }
        } else if(ACCION_DESCONECTAR.equals(action)) {
            desconectar();
        } else if(ACCION_ENVIAR_MENSAJE.equals(action)) {
            if(args.length() < 1) {
                callbackContext.error("No se ha enviado el mensaje");
            } else {
                enviarMensaje(args.optString(0));
            }
        }
        // Every action, known or not, is reported as handled; "desconectar" and "mensaje" never
        // answer their callback.
        return true;
    }

    private void enviarMensaje(String mensaje) {
        // Messages sent while not connected are dropped without notice.
        if(ioClient != null && ioClient.isConnected()) {
            try {
                // Emits a one-element array holding an object whose "content" is the message text.
                ioClient.emit("message", new JSONArray().put(new JSONObject().put("content", mensaje)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void conectar(String urlServidor, final String usuarioKey, final CallbackContext callback) {
        conexion = callback;
        // The callback is compared by identity when the connection completes, so it must be stored
        // before connecting starts.
        SocketIOClient.connect(AsyncHttpClient.getDefaultInstance(), urlServidor, new ConnectCallback() {
            @Override
            public void onConnectCompleted(Exception ex, final SocketIOClient client) {
                if(ex != null) {
                    callback.error(ex.getMessage());
                    return;
                }
                // A "desconectar" or a newer "conectar" came while this one was pending.
                if(conexion != callback) {
                    client.disconnect();
                    return;
                }
                ioClient = client;
                client.setDisconnectCallback(new DisconnectCallback() {
                    @Override
                    public void onDisconnect(Exception e) {
                        if(e != null) {
                            reintentos++;
                            // The sixth disconnect that carries an error pushes the count above 5,
                            // which closes the connection, fails the connect callback and resets
                            // the count for a later session.
                            if(reintentos > 5) {
                                reintentos = 0;
                                client.disconnect();
                                callback.error(e.getMessage());
                            }
                        }
                    }
                });

                client.on("request_identity", new EventCallback() {
                    @Override
                    public void onEvent(JSONArray jsonArray, Acknowledge acknowledge) {
                        try {
                            // Replies with the user key given to "conectar" as the "id" field.
                            client.emit("identity", new JSONArray().put(new JSONObject().put("id", usuarioKey)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                client.on("message", new EventCallback() {
                    @Override
                    public void onEvent(JSONArray jsonArray, Acknowledge acknowledge) {
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonArray.optJSONObject(0));
                        // Keeping the callback lets the same JavaScript callback receive every
                        // later message.
                        pluginResult.setKeepCallback(true);
                        callback.sendPluginResult(pluginResult);
                    }
                });
            }
        });
    }

    private void desconectar() {
        reintentos = 0;
        // Clearing conexion makes any connect still pending close its socket when it completes.
        conexion = null;
        if(ioClient != null) {
            if (ioClient.isConnected()) ioClient.disconnect();
            ioClient = null;
        }
    }
}
