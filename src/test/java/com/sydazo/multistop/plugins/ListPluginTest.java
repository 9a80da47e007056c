/*
 * Drives the list screen through its plugin twice on one main activity. The first time it checks
 * the header, the item count and how the first row renders, then taps a row and reads the record
 * handed back to the plugin callback. The second time it reopens the screen and presses back to
 * get a cancel answer. Each opening has its own callback, and the screen's result reaches that
 * callback only once App.returnResult feeds it to the main activity.
 */
package com.sydazo.multistop.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sydazo.multistop.App;
import com.sydazo.multistop.MainActivity;
import com.sydazo.multistop.R;
import com.sydazo.multistop.plugins.list.ListActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListPluginTest {

    @Test
    public void tappedRowComesBackAndBackCancels() throws Exception {
        MainActivity main = App.start();
        ListData.write(main);

        App.Callback picked = new App.Callback();
        ListActivity list = ListData.open(main, picked, ListData.args()).get();
        ListView rows = list.findViewById(R.id.main_list);
        assertEquals("Clientes", App.text(list, R.id.header_title));
        assertEquals("Mostrando 4 de 4 elementos", App.text(list, R.id.items_count));
        // The row view is built straight from the adapter, so its rendering can be checked without
        // the list being laid out.
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("1. Ana", App.text(first, R.id.title));
        // The summary's first child is a label and value pair, with the label first.
        ViewGroup city = (ViewGroup) ((ViewGroup) first.findViewById(R.id.summary)).getChildAt(0);
        assertEquals("Ciudad:", ((TextView) city.getChildAt(0)).getText().toString());
        assertEquals("UIO", ((TextView) city.getChildAt(1)).getText().toString());
        // The tap finishes the screen at once, and the record at position 2 comes back with the
        // key k1.
        shadowOf(rows).performItemClick(2);
        assertTrue(list.isFinishing());
        App.returnResult(main, list);
        PluginResult result = picked.last();
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        JSONObject answer = new JSONObject(result.getMessage());
        assertTrue(answer.getBoolean("satisfactorio"));
        assertEquals("k1", answer.getJSONObject("registro").getString("Registro_Key"));

        App.Callback cancelled = new App.Callback();
        list = ListData.open(main, cancelled, ListData.args()).get();
        // Back reaches the screen as a key event and ends it with a cancel answer, where
        // satisfactorio is false.
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        App.returnResult(main, list);
        assertFalse(new JSONObject(cancelled.last().getMessage()).getBoolean("satisfactorio"));
    }
}
