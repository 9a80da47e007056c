/*
 * Tests the three printer screens. Each is started by its plugin's print action and sends to a
 * bonded Bluetooth device simulated by Robolectric. A shadow makes the screens' insecure socket
 * the same one the test reads, so print() collects every byte a screen writes until it closes the
 * link. The tests cover the permission prompt, Bluetooth switched off, an empty device list and
 * the EscPos prefix. They also cover the TSPL label compiler, which is called directly through
 * reflection to check wrapping, alignment, fonts, offsets and escaping.
 */
package com.sydazo.multistop.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Spinner;

import com.sydazo.multistop.App;
import com.sydazo.multistop.MainActivity;
import com.sydazo.multistop.R;
import com.sydazo.multistop.plugins.printescpos.EscPosActivity;
import com.sydazo.multistop.plugins.printexpcl.ExpclActivity;
import com.sydazo.multistop.plugins.printtspl.TsplActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterTest.Printer.class)
public class PrinterTest {
    /**
     * print() can read only what is written to the socket looked up with this UUID.
     */
    static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Robolectric's device, whose insecure serial socket is the shared one that a test reads. */
    @Implements(BluetoothDevice.class)
    public static class Printer extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return createRfcommSocketToServiceRecord(uuid);
        }
    }

    MainActivity main;
    BluetoothAdapter adapter;

    /** Starts the app with a Bluetooth printer bonded, and the Bluetooth permissions granted or not. */
    void start(boolean granted) {
        main = App.start();
        adapter = ((BluetoothManager) main.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter is enabled and one device bonded before any screen opens, so each screen's
        // device list holds this printer.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Impresora");
        shadowOf(adapter).setBondedDevices(Set.of(printer));
        // Without the grant, ExpclActivity asks for the Bluetooth permissions, and the first test
        // relies on that prompt.
        if (granted) grant();
    }

    void grant() {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    /** Calls the plugin's print and opens the screen it starts. */
    <T extends Activity> T open(String feature, Class<T> type, String text) throws Exception {
        App.call(main, feature, "print", text);
        // The plugin starts the screen through the main activity, so the intent is taken from
        // there and must name the expected class.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup takes the screen through create, start and resume using the plugin's intent, so
        // the extras in that intent reach the screen.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps print with the bonded printer chosen and returns the bytes the printer received. */
    byte[] print(Activity screen) throws Exception {
        Spinner devices = screen.findViewById(R.id.devices_spinner);
        assertEquals("Impresora", devices.getSelectedItem().toString());
        // Asking for the same address and UUID returns, through the Printer shadow, the socket the
        // screen writes to. The sink is taken before the tap.
        InputStream sink = shadowOf(adapter.getRemoteDevice("00:11:22:33:44:55").createRfcommSocketToServiceRecord(SERIAL_PORT)).getOutputStreamSink();
        CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                // The loop ends only at end of stream, that is, when the screen closes the link. A
                // link left open makes get below time out after 20 seconds.
                for (int b; (b = sink.read()) != -1; ) bytes.write(b);
            } catch (IOException ignored) {
            }
            return bytes.toByteArray();
        });
        long tapped = System.nanoTime();
        screen.findViewById(R.id.print_button).performClick();
        // The link is made on a thread of its own, so the screen answers at once.
        assertTrue(System.nanoTime() - tapped < TimeUnit.SECONDS.toNanos(2));
        return received.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void expclPrintsTextAfterBluetoothPermissions() throws Exception {
        start(false);
        ExpclActivity screen = open("ExpclPlugin", ExpclActivity.class, "Hola ñandú");
        // Without the grant the screen asks for the permissions as soon as it opens, and
        // BLUETOOTH_CONNECT must be among them.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertTrue(Set.of(asked).contains(Manifest.permission.BLUETOOTH_CONNECT));
        grant();
        // Robolectric does not answer the prompt, so the grant is applied and the result is
        // delivered by hand, with both permissions granted.
        screen.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The text goes out as UTF-8, followed by three newlines.
        assertEquals("Hola ñandú\n\n\n", new String(print(screen), StandardCharsets.UTF_8));

        shadowOf(adapter).setEnabled(false);
        screen.findViewById(R.id.refresh_button).performClick();
        assertEquals(main.getString(R.string.bluetooth_unavailable_message), ShadowToast.getTextOfLatestToast());

        // With no printer bonded the list is empty, and print does nothing.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Set.of());
        screen.findViewById(R.id.refresh_button).performClick();
        screen.findViewById(R.id.print_button).performClick();
        // With no device to choose, print neither makes a link nor finishes the screen.
        assertTrue(!screen.isFinishing());
    }

    @Test
    public void escPosInitialisesThePrinterBeforeTheText() throws Exception {
        start(true);
        byte[] sent = print(open("EscPosPlugin", EscPosActivity.class, "Ticket 1"));
        // The expected bytes are a two-byte prefix, then the text as UTF-8, then three newlines,
        // and the prefix must come first.
        assertArrayEquals("\u001b@Ticket 1\n\n\n".getBytes(StandardCharsets.UTF_8), sent);
    }

    @Test
    public void tsplPrintsTheCompiledLabelAndCloses() throws Exception {
        start(true);
        TsplActivity screen = open("TsplPlugin", TsplActivity.class, "[SIZEWIDTH,400][ALIGN,CENTER]Total");
        // CENTER puts the text at x 200, half of the width of 400, with alignment code 2. The
        // paragraph ends with a trailing space, and a single font-2 line gives the 33 dot height.
        assertEquals("SIZE 400 dot,33 dot\nGAP 0,0\nDIRECTION 0\nREFERENCE 10,10\nCLS\n"
                + "TEXT 200,0,\"2\",0,1,1,2,\"Total \"\nPRINT 1\n", new String(print(screen), StandardCharsets.UTF_8));
        // The screen finishes on its own after sending, and this loop polls up to 100 times every
        // 20 ms, which is two seconds.
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) Thread.sleep(20);
        assertTrue(screen.isFinishing());

        // Bluetooth turned off after the list was made: no link, a message, and the screen stays.
        screen = open("TsplPlugin", TsplActivity.class, "Total");
        // Bluetooth is disabled after the screen built its list, so the device is still listed and
        // print goes on to try the link.
        shadowOf(adapter).setEnabled(false);
        screen.findViewById(R.id.print_button).performClick();
        // The failure message reaches the main looper only after the link attempt gives up, so
        // each 20 ms wait is followed by idling. There are up to 250 rounds, which is five
        // seconds.
        for (int i = 0; i < 250 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            App.idle();
        }
        assertEquals("Could not establish the connection", ShadowToast.getTextOfLatestToast());
        assertTrue(!screen.isFinishing());
    }

    static String compile(TsplActivity screen, String markup) throws Exception {
        // compilar is private, takes the markup and returns the whole TSPL program as text.
        // Reflection reaches it without any printing.
        Method compilar = TsplActivity.class.getDeclaredMethod("compilar", String.class);
        compilar.setAccessible(true);
        return (String) compilar.invoke(screen, markup);
    }

    @Test
    public void tsplRules() throws Exception {
        start(true);
        TsplActivity screen = open("TsplPlugin", TsplActivity.class, "");

        // Width 130 - 10 leaves 120 dots: 8 characters of font 2 (12 + 2), 5 of font 3 (20 + 2).
        String label = compile(screen, "[SIZEWIDTH,130]uno dos tres[FONT,3]cuatro cinco");
        assertTrue(label, label.startsWith("SIZE 130 dot,"));
        // "uno dos" is 7 characters, and adding " tres" would make 12, past the limit of 8. So
        // "tres" starts the next line, 23 dots lower in font 2.
        assertTrue(label, label.contains("TEXT 0,0,\"2\",0,1,1,1,\"uno dos\"\nTEXT 0,23,\"2\",0,1,1,1,\"tres \"\n"));
        // "cuatro" has 6 characters, more than the 5 a font-3 line holds, so it is cut into
        // "cuatr" and "o". Font-3 lines are 27 dots apart.
        assertTrue(label, label.contains("TEXT 0,46,\"3\",0,1,1,1,\"cuatr\"\nTEXT 0,73,\"3\",0,1,1,1,\"o\"\nTEXT 0,100,\"3\",0,1,1,1,\"cinco \"\n"));

        label = compile(screen, "[SIZEWIDTH,300][ALIGN,RIGHT]a[ALIGN,CENTER]b[ALIGN,LEFT]c[ALIGN,ARRIBA]d");
        // RIGHT puts x at the width, 300, with code 3, and CENTER puts it at half, 150, with code
        // 2. LEFT and the unknown ARRIBA both put it at 0 with code 1.
        assertTrue(label, label.contains("TEXT 300,0,\"2\",0,1,1,3,\"a \"\nTEXT 150,23,\"2\",0,1,1,2,\"b \"\n"
                + "TEXT 0,46,\"2\",0,1,1,1,\"c \"\nTEXT 0,69,\"2\",0,1,1,1,\"d \"\n"));

        // Line advance: font height plus the spacing, which a FONT without one keeps.
        label = compile(screen, "[FONT,5,10]a[FONT,1]b[FONT,9]c[FONT,2,x]d");
        assertTrue(label, label.startsWith("SIZE 685 dot,135 dot\n"));
        // b sits 58 dots below a, which is font 5's height plus 10. FONT,1 keeps that 10, so b to
        // c is 22 dots. FONT,9 is not applied, since c still prints in font 1, while FONT,2,x does
        // switch to font 2.
        assertTrue(label, label.contains("TEXT 0,0,\"5\",0,1,1,1,\"a \"\nTEXT 0,58,\"1\",0,1,1,1,\"b \"\n"
                + "TEXT 0,80,\"1\",0,1,1,1,\"c \"\nTEXT 0,102,\"2\",0,1,1,1,\"d \"\nPRINT 1\n"));

        label = compile(screen, "[ADDSPACE,Y,40][ADDSPACE,X,15][COMMANDXY,BAR,100,2][ADDSPACE,Z,9]Línea Ñandú");
        // ADDSPACE Y and X move the origin to 15,40 for both the BAR command and the text. The
        // unknown axis Z changes nothing, and accented letters lose their accents.
        assertTrue(label, label.contains("CLS\nBAR 15,40,100,2\nTEXT 15,40,\"2\",0,1,1,1,\"Linea Nandu \"\n"));

        // A word longer than a line is cut; an unknown command is text.
        label = compile(screen, "[SIZEWIDTH,130]ab ------------ [OTRO,1]");
        // Width 130 holds 8 characters, so "ab -----" fills the first line and the 7 remaining
        // dashes plus a space fill the second. [OTRO,1] is printed literally on the next line.
        assertTrue(label, label.contains("TEXT 0,0,\"2\",0,1,1,1,\"ab -----\"\nTEXT 0,23,\"2\",0,1,1,1,\"------- \"\n"
                + "TEXT 0,46,\"2\",0,1,1,1,\"[OTRO,1] \"\n"));

        label = compile(screen, "Caja \"A\"");
        // Each double quote inside the text is written as \["], so the TEXT string stays quoted.
        assertTrue(label, label.contains("TEXT 0,0,\"2\",0,1,1,1,\"Caja \\[\"]A\\[\"] \"\n"));

        // A line filled to the width, then a word longer than a line: the word starts the next line.
        label = compile(screen, "[SIZEWIDTH,300]TRANSPORTISTA-NORTE1 ELECTRODOMESTICOS-GRANDES");
        // Width 300 holds 20 font-2 characters. TRANSPORTISTA-NORTE1 is exactly 20, so its line
        // has no trailing space, and the 25-character word is cut after its first 20.
        assertTrue(label, label.contains("TEXT 0,0,\"2\",0,1,1,1,\"TRANSPORTISTA-NORTE1\"\n"
                + "TEXT 0,23,\"2\",0,1,1,1,\"ELECTRODOMESTICOS-GR\"\nTEXT 0,46,\"2\",0,1,1,1,\"ANDES \"\n"));
    }
}
