/*
 * Holds app-wide constants and shared static state: numeric field-type codes, two JSON objects any
 * code can read or replace, and storage paths built under one base folder.
 */
package com.sydazo.multistop;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import org.json.JSONObject;

public abstract class Global {
    public static final int CAMPO_TIPO_TEXTO = 1;
    public static final int CAMPO_TIPO_NUMERICO = 2;
    public static final int CAMPO_TIPO_MONETARIO = 3;
    public static final int CAMPO_TIPO_FECHA = 4;
    public static final int CAMPO_TIPO_IMAGEN = 101;
    public static final int CAMPO_TIPO_HTML = 102;

    /**
     * Starts as null, so readers must handle the unset case until some code assigns it.
     */
    public static JSONObject data = null;

    /**
     * Subfolder paths below append to this one, giving for example "/multistop/pics/", so each
     * path ends with a slash.
     */
    private static final String STORAGE_DIRECTORY    = "/multistop/";
    private static final String PICTURES_DIRECTORY   = STORAGE_DIRECTORY + "pics/";
    private static final String IMAGES_DIRECTORY     = STORAGE_DIRECTORY + "imgs/";
    /**
     * Starts as an empty object rather than null, so it can be read before anything is stored in
     * it.
     */
    public static JSONObject lastFilters = new JSONObject();

    private static String getDirectory(Context context, String subDirectory) {
        // Below API 30 the shared external storage root is used; from API 30 on, the app-specific external files directory.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R
              ? Environment.getExternalStorageDirectory() + subDirectory
              : context.getExternalFilesDir(subDirectory).getPath() + "/";
    }
    /**
     * Each accessor passes its fixed subfolder to getDirectory and returns the resulting path with
     * a trailing slash.
     */
    public static String getStorageDirectory(Context context) { return getDirectory(context, STORAGE_DIRECTORY); }
    public static String getPicturesDirectory(Context context) { return getDirectory(context, PICTURES_DIRECTORY); }
    public static String getImagesDirectory(Context context) { return getDirectory(context, IMAGES_DIRECTORY); }
}
