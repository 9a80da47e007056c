/*
 * Checks how ListActivity narrows and orders the fixture rows. It covers free-text search with its
 * count line, static filters passed in getItem's arguments, and a filter menu built from record
 * filters and one entry per city value. That menu survives a rebuild of the screen and is restored
 * on a later open. Each test starts a fresh MainActivity with the fixture written. names reads
 * rows in the order the adapter gives them. The last test queries the database helper directly.
 */
package com.sydazo.multistop.plugins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sydazo.multistop.App;
import com.sydazo.multistop.MainActivity;
import com.sydazo.multistop.R;
import com.sydazo.multistop.db.MultiStopDBHandler;
import com.sydazo.multistop.plugins.list.ListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListFilterTest {
    MainActivity main;

    @Before
    public void start() {
        main = App.start();
        ListData.write(main);
    }

    ListActivity open(Object[] args) throws Exception {
        return ListData.open(main, new App.Callback(), args).get();
    }

    /** The rows' names, in the order the list shows them. */
    static List<String> names(ListActivity list) throws Exception {
        ListView view = list.findViewById(R.id.main_list);
        ListAdapter adapter = view.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row view carries its record JSON as its tag. Passing null asks the adapter for
            // a freshly built view.
            names.add(((JSONObject) adapter.getView(i, null, view).getTag()).getString("nombre"));
        }
        return names;
    }

    static JSONObject filter(String field, int operator, String value) throws Exception {
        // The operator goes in as a string, not a number.
        return new JSONObject().put("idCampo", field).put("operador", String.valueOf(operator)).put("valor", value);
    }

    @Test
    public void searchTextKeepsMatchingRowsAndCounts() throws Exception {
        ListActivity list = open(ListData.args());
        EditText search = list.findViewById(R.id.filter_text);
        // "li" matches the city LIM of Beto and Carla, ignoring case. Ana (UIO) and Dora (BOG)
        // drop out.
        search.setText("li");
        assertEquals(List.of("Beto", "Carla"), names(list));
        // The count shows visible rows out of the rows loaded.
        assertEquals("Mostrando 2 de 4 elementos", App.text(list, R.id.items_count));
        list.findViewById(R.id.clear_filter_button).performClick();
        assertEquals("", search.getText().toString());
        assertEquals("Mostrando 4 de 4 elementos", App.text(list, R.id.items_count));
    }

    @Test
    public void staticFiltersCompareByFieldTypeAndSort() throws Exception {
        Object[] args = ListData.args();
        // Only Ana, monto 20 and city UIO, is dropped. The others stay in name order.
        args[11] = new JSONArray().put(filter("monto", 2, "50")).put(filter("ciudad", 7, "LIM, BOG"));
        assertEquals(List.of("Beto", "Carla", "Dora"), names(open(args)));

        // Sorting switches to monto, so Ana (20) comes before Beto (99).
        args[10] = "monto";
        args[11] = new JSONArray().put(filter("fecha", 4, "1660000000000")).put(filter("ciudad", 1, "BOG"));
        assertEquals(List.of("Ana", "Beto"), names(open(args)));

        args[11] = new JSONArray().put(filter("monto", 5, "99")).put(filter("nombre", 0, "Ana"));
        ListActivity list = open(args);
        assertEquals(List.of("Ana"), names(list));
        // Static filters shrink the total itself: here 1 of 1, while the search above showed 2 of
        // 4.
        assertEquals("Mostrando 1 de 1 elementos", App.text(list, R.id.items_count));

        // An unknown sort field still shows all four rows, and a toast names the field.
        args[10] = "sinCampo";
        args[11] = new JSONArray();
        assertEquals(4, names(open(args)).size());
        assertEquals("El campo de ordenamiento \"sinCampo\" no existe en la lista", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Idles so the dialog is showing before the latest dialog is read.
     */
    AlertDialog openFilters(ListActivity list) {
        list.findViewById(R.id.filters_button).performClick();
        App.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void recordAndAutoFiltersFilterSortAndAreRestored() throws Exception {
        Object[] args = ListData.args();
        // The record filter "Grandes" sorts by name descending and has one monto condition. It
        // keeps Beto (99), Carla (150.5) and Dora (1000), and drops Ana (20).
        args[13] = new JSONArray().put(new JSONObject().put("nombre", "Grandes").put("campoOrden", "nombre")
                .put("ordenamiento", "DESC").put("filtros", new JSONArray().put(new JSONObject()
                        .put("idCampo", "monto").put("operadorLogico", "3").put("valorOperador2", "99"))));
        // The automatic filter makes one menu entry per distinct city. It shows the name from
        // ciudades where the code has one, and is sorted ascending by name.
        args[14] = new JSONArray().put(new JSONObject().put("campoFiltrar", "ciudad").put("usarListaNombres", true)
                .put("listaNombres", "ciudades").put("campoLigado", "codigo").put("campoNombre", "nombreCiudad")
                .put("campoOrden", "nombre").put("ordenamiento", "ASC"));
        ActivityController<ListActivity> screen = ListData.open(main, new App.Callback(), args);
        ListActivity list = screen.get();

        // The open filter dialog outlives a rebuild of the screen, and still filters it.
        openFilters(list);
        // After the rebuild, the latest dialog is the one shown again. Picking entry 2, Grandes,
        // filters the new screen.
        list = screen.recreate().get();
        App.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(2);
        assertEquals(List.of("Dora", "Carla", "Beto"), names(list));
        // Entry 0, "Sin filtro", clears the menu filter.
        shadowOf(openFilters(list)).clickOnItem(0);

        dialog = openFilters(list);
        ListAdapter items = dialog.getListView().getAdapter();
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) shown.add(items.getItem(i));
        // BOG has no name in ciudades, so its code is shown. The record filter takes its place
        // among the city entries in alphabetical order.
        assertEquals(List.of("Sin filtro", "BOG", "Grandes", "Lima", "Quito"), shown);
        shadowOf(dialog).clickOnItem(2);
        assertEquals(List.of("Dora", "Carla", "Beto"), names(list));

        shadowOf(openFilters(list)).clickOnItem(3);
        // Lima keeps Beto and Carla, in ascending name order.
        assertEquals(List.of("Beto", "Carla"), names(list));
        ((EditText) list.findViewById(R.id.filter_text)).setText("car");
        // A search on top of a menu filter counts against all four loaded rows.
        assertEquals("Mostrando 1 de 4 elementos", App.text(list, R.id.items_count));
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        // With the flag false, reopening brings back the earlier search text, and only Carla
        // matches it.
        args[15] = false;
        list = open(args);
        assertEquals("car", ((EditText) list.findViewById(R.id.filter_text)).getText().toString());
        assertEquals(List.of("Carla"), names(list));
        ((EditText) list.findViewById(R.id.filter_text)).setText("");
        shadowOf(openFilters(list)).clickOnItem(0);
        assertEquals(List.of("Ana", "Beto", "Carla", "Dora"), names(list));

        // After choosing Lima and reopening with the flag true, nothing is restored and all four
        // rows show.
        shadowOf(openFilters(list)).clickOnItem(3);
        args[15] = true;
        list = open(args);
        assertEquals(4, names(list).size());

        // Rows with no city get a filter of their own.
        new MultiStopDBHandler(main).getWritableDatabase().execSQL(
                "INSERT INTO " + ListData.TABLE + " (Registro_Key, nombre, monto) VALUES ('k5', 'Eva', '5')");
        // Eva has no city. Her row gets its own menu entry, shown as the text "null" at position
        // 4, and picking it shows only her.
        list = open(args);
        assertEquals("null", openFilters(list).getListView().getAdapter().getItem(4));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
        assertEquals(List.of("Eva"), names(list));

        // A record filter without "nombre" fails to parse. The org.json message is shown as a
        // toast, and the filters button is hidden.
        args[13] = new JSONArray().put(new JSONObject().put("filtros", new JSONArray()));
        assertEquals(View.INVISIBLE, open(args).findViewById(R.id.filters_button).getVisibility());
        assertEquals("No value for nombre", ShadowToast.getTextOfLatestToast());
        args[13] = new JSONArray();
        args[14] = new JSONArray();
        // With neither record nor automatic filters, there is nothing for the menu, so the button
        // stays hidden.
        assertEquals(View.INVISIBLE, open(args).findViewById(R.id.filters_button).getVisibility());
    }

    @Test
    public void dbHandlerReadsConfigAndRecords() throws Exception {
        MultiStopDBHandler db = new MultiStopDBHandler(main);
        // The config table holds key and value pairs.
        db.getWritableDatabase().execSQL("INSERT INTO __MultiStopConfig__ VALUES ('servidor', 'http://127.0.0.1')");
        assertEquals("http://127.0.0.1", db.getConfigValue("servidor"));
        // A key that is not there gives null.
        assertEquals(null, db.getConfigValue("otro"));
        assertEquals(4, db.getAllRecords(ListData.TABLE).size());
        assertEquals("Beto", db.getRecord("k3", ListData.TABLE).getString("nombre"));
        // A NULL column is read back as an empty string, not null.
        assertEquals("", db.getRecord("k2", ListData.TABLE).getString("foto"));
        // An unknown record key gives null rather than throwing.
        assertEquals(null, db.getRecord("k9", ListData.TABLE));
    }
}
