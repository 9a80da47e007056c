/*
 * Lists the phone's paired Bluetooth devices in a spinner and sends the text passed in the
 * launching intent's "textToPrint" extra to the chosen one as raw bytes. refreshDevices fills the
 * spinner at start and on the refresh button. If Bluetooth permissions are missing, it requests
 * them and stops, and onRequestPermissionsResult calls it again once they are granted. print reads
 * the selected Item's address and hands the sending to printRawBluetooth on a new thread, which
 * opens an RFCOMM socket, writes toPrinterBytes once and closes.
 */
package com.sydazo.multistop.plugins.printexpcl;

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
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class ExpclActivity extends Activity {
    /**
     * Holds the Item entries built by refreshDevices, with the device name as text and the address
     * string as value.
     */
    Spinner pairedBTSpinner;
    Button printButton;
    ImageButton refreshButton;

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

        // Fills the list straight away, or only asks for permissions if they are still missing.
        refreshDevices();
    }

    /**
     * connect() blocks the calling thread until the link is made or fails, so print() runs this on
     * a thread of its own. Any IOException is shown as a toast with its message.
     */
    private void printRawBluetooth(String targetAddress, String targetName, String printMsg)
    {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice blDevice = mBluetoothAdapter.getRemoteDevice(targetAddress);
        //Standard SerialPortService ID
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        BluetoothSocket btSocket = null;
        try {
            // The insecure variant connects without requiring an authenticated, encrypted link.
            btSocket = blDevice.createInsecureRfcommSocketToServiceRecord(uuid);
            btSocket.connect();
            InputStream inputStream = btSocket.getInputStream();
            OutputStream outputStream = btSocket.getOutputStream();
            // The whole payload goes out in one write, and nothing is read back from the input
            // stream.
            outputStream.write(toPrinterBytes(printMsg));
            inputStream.close();
            outputStream.close();
            btSocket.close();
        }catch (final IOException e){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ExpclActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }finally {
            // Also runs when connect or write throws, so the socket is closed on the failure path
            // too.
            try {if(btSocket!=null)btSocket.close();} catch (IOException e) {e.printStackTrace();}
        }
    }

    /**
     * What the printer receives for the text: here the text and three line breaks.
     */
    protected byte[] toPrinterBytes(String printMsg) {
        // getBytes uses the platform default charset, so for example "Hi" becomes "Hi\n\n\n", five
        // bytes.
        return (printMsg + "\n\n\n").getBytes();
    }

    private void print() {
        Item item = (Item)pairedBTSpinner.getSelectedItem();
        // With no printer listed there is nothing to print to.
        if (item == null) return;
        // The value set by refreshDevices is the device address.
        final String targetAddress = (String)item.value;
        final String targetName = item.text;

        Intent in = getIntent();
        final String printMsg = in.getStringExtra("textToPrint");

        // Each click starts a fresh thread, and none is kept or joined.
        new Thread(new Runnable() {
            @Override
            public void run() {
                printRawBluetooth(targetAddress, targetName, printMsg);
            }
        }).start();
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        // Rebuilds the list only for the Bluetooth request, and only once the permissions are
        // actually held.
        if(requestCode==BluetoothPermissions.BLUETOOTH_REQUEST_PERMISSIONS && !BluetoothPermissions.needsBluetoothPermissions(this))
            refreshDevices();
    }

    private void refreshDevices() {
        if(BluetoothPermissions.needsBluetoothPermissions(this)) {
            BluetoothPermissions.requestBluetoothPermissions(this);
            return;
        }

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means the device has no Bluetooth at all. In both cases the spinner keeps
        // its previous contents.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Toast.makeText(ExpclActivity.this, R.string.bluetooth_unavailable_message, Toast.LENGTH_LONG).show();
            return;
        }

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        // Stops any discovery in progress, which would otherwise slow the later connect.
        mBluetoothAdapter.cancelDiscovery();
        List<Item> items = new ArrayList<>();
        for(BluetoothDevice device: pairedDevices)
            items.add(new Item(device.getName(), device.getAddress()));
        ArrayAdapter<Item> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pairedBTSpinner.setAdapter(adapter);
    }
}
