/*
 * Walks from the list to a row's detail screen and back. A long press opens DetailViewActivity,
 * which shows one line per field and loads the row's stored image into a slide. Tapping the slide
 * opens ImageActivity. The select button's result passes through ListActivity to the callback of
 * MainActivity's getItem call.
 */
package com.sydazo.multistop.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.sydazo.multistop.App;
import com.sydazo.multistop.Global;
import com.sydazo.multistop.MainActivity;
import com.sydazo.multistop.R;
import com.sydazo.multistop.plugins.list.DetailViewActivity;
import com.sydazo.multistop.plugins.list.ImageActivity;
import com.sydazo.multistop.plugins.list.ListActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DetailViewTest {

    /**
     * Creates the folders first, since the images directory tree may not exist yet, then writes a
     * blank PNG.
     */
    static void writeImage(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Polls up to 250 times with 20 ms waits, idling the main looper so a load that finished
     * elsewhere can post its bitmap. It returns once the view exists and shows a BitmapDrawable.
     */
    static ImageView waitForImage(Activity activity, int id) throws Exception {
        for (int i = 0; i < 250; i++) {
            App.idle();
            ImageView view = activity.findViewById(id);
            if (view != null && view.getDrawable() instanceof BitmapDrawable) return view;
            Thread.sleep(20);
        }
        throw new AssertionError("no image shown");
    }

    @Test
    public void detailShowsFieldsAndImagesAndSelectReturnsTheRow() throws Exception {
        MainActivity main = App.start();
        ListData.write(main);
        // The row's photo URL ends in carla.png. The file goes under the images directory, in the
        // folder named by getItem's third argument. The slide assertion below shows the detail
        // screen finds it there.
        writeImage(new File(Global.getImagesDirectory(main) + "clientes-key/carla.png"), 64, 48);
        App.Callback picked = new App.Callback();
        ListActivity list = ListData.open(main, picked, ListData.args()).get();

        ListView rows = list.findViewById(R.id.main_list);
        // The list is sorted by nombre, so the rows are Ana, Beto, Carla, Dora. Position 2 is
        // Carla, whose key is k1.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(2), 2, 2);
        Intent detailIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        // The image slides come back when Android rebuilds the screen.
        DetailViewActivity detail = Robolectric.buildActivity(DetailViewActivity.class, detailIntent).setup().recreate().get();

        LinearLayout content = detail.findViewById(R.id.detail_content);
        // There are five detail columns in args[8], but only four field rows: nombre, ciudad,
        // monto and fecha. The image column foto is not among them.
        assertEquals(4, content.getChildCount());
        assertEquals("Nombre:", App.text(content.getChildAt(0), R.id.field_name));
        assertEquals("Carla", App.text(content.getChildAt(0), R.id.field_value));
        assertEquals("Monto:", App.text(content.getChildAt(2), R.id.field_name));
        // Fecha is stored as epoch milliseconds. The expectation is formatted with the same
        // pattern in the default time zone rather than hard-coded.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a").format(new Date(1700000000000L)),
                App.text(content.getChildAt(3), R.id.field_value));

        ImageView slide = waitForImage(detail, R.id.image_slide_view);
        // Tapping the slide starts ImageActivity as a plain start, not for a result.
        slide.performClick();
        Intent full = shadowOf(detail).getNextStartedActivity();
        ImageActivity image = Robolectric.buildActivity(ImageActivity.class, full).setup().get();
        assertNotNull(((ImageView) image.findViewById(R.id.image_to_display)).getDrawable());

        // Finds the select button by its label among the touchable views of the detail screen.
        for (View button : detail.getWindow().getDecorView().getTouchables()) {
            if (button instanceof Button && "Seleccionar".contentEquals(((Button) button).getText())) button.performClick();
        }
        assertTrue(detail.isFinishing());
        // The result takes two hops: from the detail screen to the list, then from the list to
        // MainActivity.
        shadowOf(list).receiveResult(detailIntent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        App.returnResult(main, list);
        JSONObject answer = new JSONObject(picked.last().getMessage());
        assertTrue(answer.getBoolean("satisfactorio"));
        // The selected row comes back whole under "registro". Its key shows it is Carla's row.
        assertEquals("k1", answer.getJSONObject("registro").getString("Registro_Key"));
    }
}
