package com.sydazo.multistop;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class BluetoothPermissions {
    // Define un código de solicitud para identificar los permisos solicitados
    public static final int BLUETOOTH_REQUEST_PERMISSIONS = 1;

    // Verifica si la aplicación tiene permiso específico
    private static boolean hasPermission(Context context, String permission) {
        // Utiliza ContextCompat.checkSelfPermission para verificar el permiso
        // Retorna true si el permiso está otorgado, false de lo contrario
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    // Verifica si se necesitan permisos de Bluetooth
    public static boolean needsBluetoothPermissions(@NonNull final Context context) {

        // Si la versión de Android es menor que la 12, no se necesitan permisos de Bluetooth
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false;
        }

        // Verifica si se tienen los permisos de Bluetooth requeridos
        return !hasPermission(context, Manifest.permission.BLUETOOTH_SCAN)
                || !hasPermission(context, Manifest.permission.BLUETOOTH_CONNECT);

    }

    // Solicita permisos de Bluetooth
    public static void requestBluetoothPermissions(@NonNull final Activity source) {
        // Solicita permisos BLUETOOTH_SCAN y BLUETOOTH_CONNECT
        // BLUETOOTH_SCAN es necesario para escanear dispositivos
        // BLUETOOTH_CONNECT es necesario para conectarse a dispositivos
        ActivityCompat.requestPermissions(source,
                new String[] { Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN },
                BLUETOOTH_REQUEST_PERMISSIONS);
    }
}
