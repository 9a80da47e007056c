/*
 * Builds the fixture for the list tests. write rebuilds a table of four client rows plus a
 * code-to-name city table. args returns getItem's arguments. open calls getItem and builds the
 * ListActivity it started. Tests change single entries of args by index before opening: 10 is the
 * sort field, 11 the static filters, 13 the record filters, 14 the automatic filters, and 15 a
 * flag that decides whether the previous search is restored.
 */
package com.sydazo.multistop.plugins;

import android.database.sqlite.SQLiteDatabase;

import com.sydazo.multistop.App;
import com.sydazo.multistop.MainActivity;
import com.sydazo.multistop.db.MultiStopDBHandler;
import com.sydazo.multistop.plugins.list.ListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;

/**
 * Test data for the list jobs: a stored list, written to the app's SQLite file as the web part
 * writes it, and the sixteen getItem arguments that show it.
 */
public class ListData {
    /**
     * Public so tests can add rows to the same table.
     */
    public static final String TABLE = "u_1_e_1_clientes";

    public static void write(MainActivity main) {
        SQLiteDatabase db = new MultiStopDBHandler(main).getWritableDatabase();
        // Dropping first lets write run again and always start from the same four rows.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        db.execSQL("CREATE TABLE " + TABLE + " (Registro_Key TEXT, nombre TEXT, ciudad TEXT, monto TEXT, fecha TEXT, foto TEXT)");
        // Every value is stored as TEXT, and fecha holds epoch milliseconds. Only k1 has a photo
        // URL. BOG has no entry in ciudades.
        Object[][] rows = {
                {"k1", "Carla", "LIM", "150.5", "1700000000000", "http://server/fotos/carla.png"},
                {"k2", "Ana", "UIO", "20", "1600000000000", null},
                {"k3", "Beto", "LIM", "99", "1650000000000", null},
                {"k4", "Dora", "BOG", "1000", "1690000000000", null}};
        // Bound arguments store a null foto as SQL NULL.
        for (Object[] row : rows) db.execSQL("INSERT INTO " + TABLE + " VALUES (?,?,?,?,?,?)", row);
        db.execSQL("DROP TABLE IF EXISTS ciudades");
        db.execSQL("CREATE TABLE ciudades (codigo TEXT, nombreCiudad TEXT)");
        db.execSQL("INSERT INTO ciudades VALUES ('LIM', 'Lima'), ('UIO', 'Quito')");
    }

    public static JSONObject field(int tipo, String descripcion) throws Exception {
        // Builds one field definition with its type code and label. Every field asks for images to
        // be downloaded.
        return new JSONObject().put("tipo", tipo).put("descripcion", descripcion).put("descargarImagenes", true);
    }

    /** getItem's arguments, in their order; a test changes the ones it is about. */
    public static Object[] args() throws Exception {
        JSONObject definition = new JSONObject()
                .put("nombre", field(1, "Nombre")).put("ciudad", field(1, "Ciudad"))
                .put("monto", field(3, "Monto")).put("fecha", field(4, "Fecha")).put("foto", field(101, "Foto"))
                .put("Registro_Key", field(1, "Clave"));
        return new Object[]{"u-1", "e-1", "clientes-key", "clientes", "elemento-1", "Clientes",
                new JSONArray().put("nombre").put("ciudad").put("fecha"), definition,
                new JSONArray().put("nombre").put("ciudad").put("monto").put("fecha").put("foto"), new JSONArray(),
                "nombre", new JSONArray(), new JSONArray().put("nombre").put("ciudad"), new JSONArray(), new JSONArray(),
                true};
    }

    /** Calls ListPlugin getItem from MainActivity and opens the list that it starts. */
    public static ActivityController<ListActivity> open(MainActivity main, App.Callback callback, Object[] args) throws Exception {
        // Calls execute directly rather than App.call, so the caller's own callback receives the
        // list's final answer.
        App.plugin(main, "ListPlugin").execute("getItem", new JSONArray(args), callback);
        ActivityController<ListActivity> list = App.startedForResult(main, ListActivity.class);
        // Idling lets the work the new list posts to the main looper run before the test reads its
        // views.
        App.idle();
        return list;
    }
}
