/*
 * Turns text marked up with bracket tags ([SIZEWIDTH,n], [ALIGN,name], [FONT,n,space],
 * [ADDSPACE,X|Y,n], [COMMANDXY,...]) into a TSPL label program and sends it to a paired Bluetooth
 * printer. The device list and permission flow match the raw-print screen: refreshDevices fills
 * the spinner, and print passes the chosen address to printRawBluetooth on a worker thread.
 * compilar first splits the input into a JSON list of tag and text blocks. It then walks that
 * list, keeping a cursor (posX, posY), the current font, alignment and line spacing, and emits one
 * TEXT line per wrapped line. normalizar strips accents from each line, and addLinebreaks wraps it
 * to the width. After sending, the activity waits and then finishes itself.
 */
package com.sydazo.multistop.plugins.printtspl;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.sydazo.multistop.BluetoothPermissions;
import com.sydazo.multistop.Item;
import com.sydazo.multistop.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class TsplActivity extends Activity {
    Spinner pairedBTSpinner;
    Button printButton;
    ImageButton refreshButton;

    /**
     * Label width in dots, used when the input has no usable [SIZEWIDTH,n] tag.
     */
    private int defaultSizeWidth = 685;
    private int defaultGapM = 0;
    private int defaultGapN = 0;
    /**
     * REFERENCE origin. compilar also uses this M value as the left margin for wrapping and as the
     * bottom margin added to the label height.
     */
    private int defaultReferenceM = 10;
    private int defaultReferenceN = 10;
    /**
     * Font numbers run from 1 to 8, and every per-font array below is indexed by font - 1.
     */
    private int defaultFont = 2;
    /**
     * compilar maps 1, 2 and 3 to LEFT, CENTER and RIGHT.
     */
    private int defaultAlign = 1;
    private int defaultDirection = 0;


    /**
     * Width plus space gives how many characters fit on a line. Height plus the current extra
     * spacing gives how far each printed line moves the cursor down.
     */
    private int[] fontWidth = { 8, 12, 20, 24, 32, 14, 21, 14 };
    private int[] fontHeight = { 12, 20, 24, 32, 48, 19, 27, 25 };
    private int[] fontSpace = { 2, 2, 2, 0, 1, 1, 0, 1 };
    /**
     * The extra line spacing each font starts with, and the value a non-numeric FONT spacing falls
     * back to.
     */
    private int[] defaultFontSpace = { 2, 3, 4, 6, 7, 0, 0, 0 };

    /**
     * Only a bracket block whose first comma-separated part is one of these becomes a command. Any
     * other block, brackets included, is printed as text.
     */
    private String[] validCommands = { "SIZEWIDTH", "ALIGN", "FONT", "ADDSPACE", "COMMANDXY" };

    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.expcl);

        pairedBTSpinner = findViewById(R.id.devices_spinner);
        printButton = findViewById(R.id.print_button);
        refreshButton = findViewById(R.id.refresh_button);

        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                print();
            }
        });
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshDevices();
            }
        });

        refreshDevices();
    }

    private int getSizeWidth(String tsplData) {
        // Only the first tag counts, and 11 is the length of "[SIZEWIDTH,". For example,
        // "[SIZEWIDTH,800]abc" leaves "800]abc", j = 3, and the result is 800. An empty or
        // non-numeric value falls back to the default.
        int i = tsplData.indexOf("[SIZEWIDTH,");
        if (i != -1) {
            String tmp = tsplData.substring(i + 11);
            int j = tmp.indexOf("]");

            if (j > 0) {
                tmp = tmp.substring(0, j);
                try {
                    return Integer.parseInt(tmp);
                } catch (Exception e) {
                }
            }
        }
        return defaultSizeWidth;
    }

    /**
     * JSON errors propagate to printRawBluetooth, which then sends a fixed fallback program
     * instead.
     */
    private String compilar(String tsplData) throws Exception {
        //Defaults
        int font = defaultFont;
        int align = defaultAlign;
        // The width is read before the walk, so a SIZEWIDTH tag applies to the whole label
        // wherever it appears. The walk itself skips that tag.
        int sizeWidth = getSizeWidth(tsplData);
        int direction = defaultDirection;
        int startX = defaultReferenceM;
        int startY = defaultReferenceN;
        int gapHeight = defaultGapM;
        int gapHeight2 = defaultGapN;
        // With the default font 2, this starts at defaultFontSpace[1] = 3.
        int addspace = defaultFontSpace[font - 1];

        // The SIZE line needs the final height, so it is prepended only after all the text is laid
        // out.
        String ret = "GAP "+gapHeight+","+gapHeight2+"\n";
        ret += "DIRECTION "+direction+"\n";
        ret += "REFERENCE "+startX+","+startY+"\n";
        ret += "CLS\n";

        JSONArray tspl = new JSONArray();
        // The lookahead keeps each '[' at the start of its block. For example, "Hi[FONT,3]Yo"
        // gives "Hi" and "[FONT,3]Yo".
        for (String block : tsplData.split("(?=\\[)")) {
            JSONObject command = new JSONObject();
            int i = block.indexOf("[");
            int j = block.indexOf("]");

            if (i != -1 && j != -1) {
                String txt = block.substring(block.indexOf("]") + 1, block.length());
                // The command is whatever lies between the block's first '[' and its first ']'.
                String cmd = block.substring(1, block.indexOf("]"));
                String[] parts = cmd.split(",");
                if (parts.length > 0 && Arrays.asList(validCommands).indexOf(parts[0]) > -1) {
                    command.put("cmd", parts[0]);
                    if (parts.length > 1) {
                        // For example, "[ADDSPACE,Y,30]" gives the params ["Y","30"].
                        String params = block.substring(block.indexOf(",") + 1, block.indexOf("]"));
                        JSONArray arr = new JSONArray();
                        for (String p : params.split(",")) arr.put(p);
                        command.put("params", arr);
                    } else command.put("params", new JSONArray());
                    // Text after the tag is printed after the tag's settings are applied.
                    command.put("text", txt);
                } else {
                    command.put("text", block);
                }
            } else {
                command.put("text", block);
            }
            tspl.put(command);
        }

        // The cursor is in dots from the REFERENCE origin. posY only ever grows.
        int posX = 0;
        int posY = 0;
        for (int i = 0; i < tspl.length(); i++) {
            JSONObject command = tspl.getJSONObject(i);
            if (!command.isNull("cmd") && command.getString("cmd").length() > 0) {
                String cmd = command.getString("cmd");
                JSONArray args = command.getJSONArray("params");
                // ALIGN moves the anchor and drops any earlier X offset, and an unknown name
                // changes nothing. For example, CENTER with width 685 puts posX at 342.
                if (cmd.equals("ALIGN")) {
                    if (args.length() > 0) {
                        String alignName = args.getString(0);
                        if (alignName.equals("LEFT")) {
                            align = 1;
                            posX = 0;
                        } else if (alignName.equals("CENTER")) {
                            align = 2;
                            posX = sizeWidth / 2;
                        } else if (alignName.equals("RIGHT")) {
                            align = 3;
                            posX = sizeWidth;
                        }
                    }
                } else if (cmd.equals("FONT")) {
                    if (args.length() > 0) {
                        try {
                            int fontNumber = Integer.parseInt(args.getString(0));
                            // A font outside 1..8, or one that is not a number, leaves the current
                            // font in place.
                            if (fontNumber >= 1 && fontNumber <= 8) {
                                font = fontNumber;
                            }
                        } catch (Exception e) {
                        }
                    }
                    // Without a second parameter, the spacing from the previous font stays. A
                    // spacing that is not a number resets it to the new font's default.
                    if (args.length() > 1) {
                        try {
                            addspace = Integer.parseInt(args.getString(1));
                        } catch (Exception e) {
                            addspace = defaultFontSpace[font - 1];
                        }
                    }
                } else if (cmd.equals("COMMANDXY")) {
                    // Emits a raw TSPL command at the cursor without moving it. For example,
                    // "[COMMANDXY,BAR,100,4]" at the origin gives "BAR 0,0,100,4".
                    if (args.length() > 0) ret += args.getString(0) + " " + posX + "," + posY;
                    for (int j = 1; j < args.length(); j++) ret += "," + args.getString(j);
                    ret += "\n";
                } else if (cmd.equals("ADDSPACE")) {
                    // Both a direction and an amount are required. An amount that is not a number
                    // adds 0, and any direction other than X or Y is ignored.
                    if (args.length() > 1) {
                        String dir = args.getString(0);
                        int spaceSize = 0;
                        try {
                            spaceSize = Integer.parseInt(args.getString(1));
                        } catch (Exception e) {
                        }

                        if (dir.equals("X")) {
                            posX += spaceSize;
                        } else if (dir.equals("Y")) {
                            posY += spaceSize;
                        }
                    }
                }
            }
            if (!command.isNull("text") && command.getString("text").length() > 0) {
                String text = command.getString("text");
                // Characters per line. For example, with width 685, margin 10 and font 2, (685 -
                // 10) / (12 + 2) = 48.
                int textLen = (sizeWidth - startX) / (fontWidth[font - 1] + fontSpace[font - 1]);
                String[] lines = text.split("\n");
                for (String linea : lines) {
                    // The TSPL TEXT fields are x, y, font name, rotation 0, x and y scale 1, and
                    // the current alignment.
                    for (String t : addLinebreaks(linea, textLen)) {
                        // TSPL writes a double quote inside the text as \["].
                        ret += "TEXT " + posX + "," + posY + ",\"" + font + "\",0,1,1," + align + ",\"" + normalizar(t).replace("\"", "\\[\"]") + "\"\n";
                        // For example, with font 2 and spacing 3, each line moves down 20 + 3 = 23
                        // dots.
                        posY += fontHeight[font - 1] + addspace;
                    }
                }
            }
        }
        // The height is the last cursor Y plus the margin. For example, two font-2 lines from 0
        // give 46 + 10 = 56 dots.
        ret = "SIZE " + sizeWidth + " dot," + (posY + startX) + " dot\n" + ret;
        ret += "PRINT 1\n";

        return ret;
    }

    /**
     * Replaces each accented Latin letter with the plain letter at the same index (for example,
     * "Ñandú" becomes "Nandu") and leaves every other character as it is. Both strings must stay
     * the same length and in the same order.
     */
    public String normalizar(String data) {
        final String ORIGINAL = "ÀÁÂÃÄÅÆÇÈÉÊËÌÍÎÏÐÑÒÓÔÕÖØÙÚÛÜÝß"
                + "àáâãäåæçèéêëìíîïðñòóôõöøùúûüýÿ";
        final String REPLACEMENT = "AAAAAAACEEEEIIIIDNOOOOOOUUUUYB"
                + "aaaaaaaceeeeiiiionoooooouuuuyy";

        for (int i = 0; i < ORIGINAL.length(); i++) {
            data = data.replace(ORIGINAL.charAt(i), REPLACEMENT.charAt(i));
        }
        return data;
    }

    public String[] addLinebreaks(String input, int charLineLen) {
        String nonBreakable = "<-s->";
        // StringTokenizer drops empty tokens. The marker before each space makes every extra space
        // in a run its own token, which becomes an empty word after stripping, so runs of spaces
        // survive.
        input = input.replaceAll(" ", nonBreakable + " ");
        StringTokenizer tok = new StringTokenizer(input, " ");
        StringBuilder output = new StringBuilder(input.length());
        int lineLen = 0;
        while (tok.hasMoreTokens()) {
            String word = tok.nextToken().replaceAll(nonBreakable, "");
            // A word longer than a line is cut into line-sized pieces, each ending with " \n".
            while (word.length() > charLineLen) {
                if (lineLen > charLineLen) {
                    output.append("\n");
                    lineLen=0;
                }
                output.append(word.substring(0, charLineLen - lineLen) ).append(" \n");
                word = word.substring(charLineLen-lineLen);
                lineLen=0;
            }
            // Each word is written with a trailing space, and lineLen counts it. For example, with
            // 10 columns, "hello world" yields "hello \nworld ", because 6 + 5 exceeds 10.
            if (lineLen + word.length() > charLineLen) {
                output.append("\n");
                lineLen=0;
            }
            output.append(word).append(" ");
            lineLen += word.length()+1;

        }
        // " \n" is what separates lines, so splitting on it gives the lines. The last one keeps
        // its trailing space.
        return output.toString().split(" \n");
    }

    /**
     * Tries a standard secure RFCOMM socket first. If that fails, it opens a socket on channel 1
     * through createRfcommSocket, looked up by reflection. Only a successful send finishes the
     * activity.
     */
    private void printRawBluetooth(String targetAddress, String targetName, String printMsg) throws InterruptedException {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice blDevice = mBluetoothAdapter.getRemoteDevice(targetAddress);
        //Standard SerialPortService ID
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        BluetoothSocket btSocket = null;

        try {
            try {
                btSocket = blDevice.createRfcommSocketToServiceRecord(uuid);
            } catch (Exception e) {
            }

            try {
                btSocket.connect();
            } catch (Exception cne) {
                // Fall back to the hidden createRfcommSocket method on channel 1, also when the
                // first socket could not be created
                try {
                    if (btSocket != null) btSocket.close();
                    Method m = blDevice.getClass().getMethod(
                        "createRfcommSocket", new Class[] {int.class } );
                    btSocket = (BluetoothSocket)m.invoke(blDevice, Integer.valueOf(1) );
                    btSocket.connect();

                    // Waits two seconds after a fallback connection before writing.
                    Thread.sleep(2000);
                } catch (Exception e) {
                    toast("Could not establish the connection");
                    return;
                }
            }

            InputStream inputStream = btSocket.getInputStream();
            OutputStream outputStream = btSocket.getOutputStream();
            String comanda_normalizada;
            try {
                comanda_normalizada = compilar(printMsg);
            } catch (Exception e) {
                // If compiling fails, sends a fixed program of SOUND commands and PRINT instead of
                // the label.
                comanda_normalizada = "SIZE 0,0\nSOUND 3,200\nSOUND 4,20\nSOUND 3,200\nPRINT 1\n";
                e.printStackTrace();
            }
            // normalizar has already replaced the accented letters before the default-charset
            // encoding.
            outputStream.write(comanda_normalizada.getBytes());
            // Waits five seconds after writing before closing and leaving the screen.
            Thread.sleep(5000);
            inputStream.close();
            outputStream.close();
            finish();
        }catch (IOException e){
            // Connection failures return earlier with their own toast. This one covers stream and
            // write errors.
            toast(e.getMessage());
        }finally {
            try {if(btSocket!=null)btSocket.close();} catch (IOException e) {e.printStackTrace();}
        }
    }

    /**
     * printRawBluetooth runs on its own thread, so its messages are shown from the UI thread.
     */
    private void toast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(TsplActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void print() {
        Item item = (Item)pairedBTSpinner.getSelectedItem();
        // With no printer listed there is nothing to print to.
        if (item == null) return;
        // The address string stored by refreshDevices.
        final String targetAddress = (String)item.value;
        final String targetName = item.text;

        Intent in = getIntent();
        final String printMsg = in.getStringExtra("textToPrint");

        // Connecting and the pauses after it would hold the screen, so they run on a thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    printRawBluetooth(targetAddress, targetName, printMsg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        // Repeats the refresh only after the Bluetooth request has actually granted the
        // permissions.
        if(requestCode==BluetoothPermissions.BLUETOOTH_REQUEST_PERMISSIONS && !BluetoothPermissions.needsBluetoothPermissions(this))
            refreshDevices();
    }

    private void refreshDevices() {
        // Asks for permissions and stops here. The list is filled by onRequestPermissionsResult.
        if(BluetoothPermissions.needsBluetoothPermissions(this)) {
            BluetoothPermissions.requestBluetoothPermissions(this);
            return;
        }

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Toast.makeText(TsplActivity.this, R.string.bluetooth_unavailable_message, Toast.LENGTH_LONG).show();
            return;
        }

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        // Stops any discovery in progress, since it would slow the later connect.
        mBluetoothAdapter.cancelDiscovery();
        List<Item> items = new ArrayList<>();
        for(BluetoothDevice device: pairedDevices)
            items.add(new Item(device.getName(), device.getAddress()));
        ArrayAdapter<Item> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pairedBTSpinner.setAdapter(adapter);
    }
}
