/*
 * Opens each kind of dialog the notification plugin offers, taps its buttons and checks the text
 * each tap sends to the callback. Alert OK gives "1", and confirm gives "1" for OK and "0" for
 * cancel. Options gives the 1-based position of the tapped option. An empty option list and an
 * unknown action both answer "0" without any tap.
 */
package com.sydazo.multistop.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;

import com.sydazo.multistop.App;
import com.sydazo.multistop.MainActivity;
import com.sydazo.multistop.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NotificationPluginTest {

    /**
     * Idles the main looper so the plugin's dialog gets shown, then checks the latest dialog's
     * title and message. It also checks that the dialog is not cancelable, and returns it so the
     * caller can tap a button.
     */
    static Dialog shown(String title, String message, int titleId, int messageId) {
        App.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title, App.text(dialog.getWindow().getDecorView(), titleId));
        assertEquals(message, App.text(dialog.getWindow().getDecorView(), messageId));
        assertFalse(shadowOf(dialog).isCancelable());
        return dialog;
    }

    @Test
    public void dialogsAnswerTheButtonTapped() throws Exception {
        MainActivity main = App.start();

        App.Callback alert = App.call(main, "NotificationPlugin", "alert", "Guardado", "Aviso");
        shown("Aviso", "Guardado", R.id.dialog_alert_title, R.id.dialog_alert_message).findViewById(R.id.dialog_alert_ok).performClick();
        assertEquals("1", alert.last().getMessage());

        App.Callback confirm = App.call(main, "NotificationPlugin", "confirm", "¿Borrar?", "Confirmar");
        shown("Confirmar", "¿Borrar?", R.id.dialog_confirm_title, R.id.dialog_confirm_message).findViewById(R.id.dialog_confirm_cancel).performClick();
        assertEquals("0", confirm.last().getMessage());
        App.Callback ok = App.call(main, "NotificationPlugin", "confirm", "¿Borrar?", "Confirmar");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_ok).performClick();
        assertEquals("1", ok.last().getMessage());

        App.Callback options = App.call(main, "NotificationPlugin", "options", "Elija", "Opciones",
                new JSONArray().put("Uno").put("Dos").put("Tres"));
        ViewGroup row = shown("Opciones", "Elija", R.id.dialog_options_title, R.id.dialog_options_message)
                .findViewById(R.id.dialog_options_options);
        assertEquals(3, row.getChildCount());
        assertEquals("Dos", App.text(row.getChildAt(1), R.id.dialog_options_option_text));
        assertNull(row.getChildAt(2).findViewById(R.id.dialog_options_option_separator));
        // Options count from 1, so the second row answers "2". That leaves "0" for no choice, as
        // the empty list below shows.
        row.getChildAt(1).performClick();
        assertEquals("2", options.last().getMessage());

        assertEquals("0", App.call(main, "NotificationPlugin", "options", "Elija", "Opciones", new JSONArray()).last().getMessage());
        assertEquals("0", App.call(main, "NotificationPlugin", "otra").last().getMessage());
    }
}
