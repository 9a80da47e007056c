/*
 * Shows a searchable, filterable list of JSON records described by Global.data and returns the
 * record the user picks to the calling activity. onCreate reads keys, field definitions and
 * filters from Global.data, passes them to a ListItemAdapter, then wires a text filter, a named
 * record-filter dialog and row taps. Text and record filter choices are kept per elementoKey in
 * Global.lastFilters and reapplied when the list is opened again. Every exit goes through
 * createResult and close, which put a JSON "resultado" extra on the result and clear Global.data.
 */
package com.sydazo.multistop.plugins.list;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.sydazo.multistop.Global;
import com.sydazo.multistop.R;
import com.sydazo.multistop.fragments.ListDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListActivity extends FragmentActivity {
	
	private final String TAG = "MultiStop LOG";
	
	/**
	 * Keys read from Global.data; elementoKey also names this list's entry in Global.lastFilters.
	 */
	String usuarioKey, espacioKey, listaKey, elementoKey, listaId;
	Intent result = null;

	/**
	 * Record last long-pressed; onActivityResult returns it because the detail screen's result
	 * data is not read.
	 */
	JSONObject selectedRecord;
	JSONArray listFilters;

	/**
	 * Sorted by "nombre"; element i appears at dialog position i + 1, after "Sin filtro".
	 */
	List<JSONObject> recordFilters;
    ListDialogFragment filtersFragment;

    TextView itemsCount;
	EditText filterText;
	ListItemAdapter adapter;

	// Called when Activity is started, set a layout.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        // Read data -----------------------------------------------------------------
        String title = "";
        // Defaults so these stay non-null when reading Global.data fails partway.
        listaKey = "";
        listaId = "";
        elementoKey = "";
        espacioKey = "";
        ListView view = findViewById(R.id.main_list);
        // Any missing key in Global.data stops setup here, so adapter may remain null. The error
        // is shown, and the filters button is hidden as filtersFragment is then not built.
        try {
            JSONObject data = Global.data;
            usuarioKey = data.getString("usuarioKey");
            espacioKey = data.getString("espacioKey");
            listaKey = data.getString("listaKey");
            listaId = data.getString("listaId");
            elementoKey = data.getString("elementoKey");
            title = data.getString("title");
            JSONArray fields = data.getJSONArray("fields");
            JSONObject fieldsData = data.getJSONObject("fieldsDefinition");
            String sorterField = data.getString("sorterField");
            JSONArray listFilters = data.getJSONArray("listFilters");
            JSONArray filters = data.getJSONArray("filters");
            view.setAdapter(adapter = new ListItemAdapter(this, R.layout.list_item, usuarioKey, espacioKey, listaKey, listaId, fields, fieldsData, sorterField, listFilters, filters, view));
            // A copy, so that a rebuilt screen does not find the auto filters already in Global.data.
            JSONArray filterList = new JSONArray(data.getJSONArray("recordFilters").toString());
            JSONArray autoFilters = data.getJSONArray("autoFilters");
            // The adapter turns the auto filter definitions into record filters, which are
            // appended after the stored ones and sorted together in setRecordFilters.
            autoFilters = adapter.createRecordFilters(autoFilters);
            for(int i = 0; i < autoFilters.length(); i ++)
                filterList.put(autoFilters.getJSONObject(i));
            if(filterList.length() > 0)
                setRecordFilters(filterList);
            else
                findViewById(R.id.filters_button).setVisibility(View.INVISIBLE);
        }
        catch(Exception ex) {
            Log.d(TAG, ex.getMessage());
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
            findViewById(R.id.filters_button).setVisibility(View.INVISIBLE);
        }

        // The groups button is hidden whatever data was read.
        findViewById(R.id.groups_button).setVisibility(View.INVISIBLE);

        // Initialize Views -----------------------------------------------------------------
        ((TextView)findViewById(R.id.header_title)).setText(title);
        itemsCount = findViewById(R.id.items_count);
        
        view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        view.setScrollingCacheEnabled(false);
        view.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        view.setDrawSelectorOnTop(true);
        view.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The record comes from the tapped row view's tag, not from the position.
				JSONObject record = (JSONObject)view.getTag();
				sendResult(record);
			}
		});
        view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long press, so no item click and no immediate result
				// follows.
				showDetail((JSONObject)view.getTag());
				return true;
			}
		});

		filterText = findViewById(R.id.filter_text);
		filterText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// abstract method implementation
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// abstract method implementation
				
			}
			
			// Only this callback acts, so filtering runs once per edit with the final text.
			@Override
			public void afterTextChanged(Editable s) {
				// Abstract method implementation
				onSearchTextChanged(s.toString());
			}
		});

		ImageButton clearButton = findViewById(R.id.clear_filter_button);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing goes through the text watcher, so the stored text filter is reset as
				// well.
				filterText.setText("");
			}
		});

		ImageButton filtersButton = findViewById(R.id.filters_button);
		filtersButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showFilterSelector();

			}

		});

		try {
            if(!Global.lastFilters.has(elementoKey)) // The list is being open for the first time and no filters have been set.
                Global.lastFilters.put(elementoKey, new JSONObject()); // So, set an empty filter object as last filter.
            else {
                JSONObject lastFilters = Global.lastFilters.getJSONObject(elementoKey);
                if(lastFilters.has("recordFilter")) {
                    // The stored value indexes the sorted recordFilters, so the dialog position is
                    // one higher because of the leading "Sin filtro" entry.
                    int selected = lastFilters.getInt("recordFilter");
                    adapter.setRecordFilter(recordFilters.get(selected));
                    filtersFragment.setSelectedPosition(selected + 1);
                }
                // setText fires the text watcher, which applies the filter to the adapter and
                // writes the same value back into lastFilters.
                if(lastFilters.has("textFilter"))
                    filterText.setText(lastFilters.getString("textFilter"));
            }
		}
		catch(Exception ex) {
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
		}

        // Counted after any restored filters are applied, so the header matches what is shown.
        updateItemsCount();
    }

    private void showDetail(JSONObject record) {
		selectedRecord = record;
		Intent intent = new Intent(this, DetailViewActivity.class);
		intent.putExtra("row", record.toString());
		// The request code is not checked in onActivityResult; any RESULT_OK return sends
		// selectedRecord.
		startActivityForResult(intent, 1);
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK) {
			try {
				sendResult(selectedRecord);
			}
			catch(Exception ex) {
				Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}
    
	// Filter list after search
	private void onSearchTextChanged(String text) {
		try {
			// Relies on onCreate having created the elementoKey entry; without it getJSONObject
			// throws and only a toast is shown.
			JSONObject lastFilters = Global.lastFilters.getJSONObject(elementoKey);
			lastFilters.put("textFilter", text);
			adapter.setTextFilter(text);
			updateItemsCount();
		}
		catch(Exception ex) {
			Toast.makeText(filterText.getContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	private void setRecordFilters(JSONArray filters) throws Exception {
        recordFilters = new ArrayList<JSONObject>();
        List<String> names = new ArrayList<String>();
        for(int i = 0; i < filters.length(); i ++) {
            recordFilters.add(filters.getJSONObject(i));
        }
        // Case-insensitive by "nombre"; a filter without that key compares as equal here, though
        // the names loop below then throws.
        Collections.sort(recordFilters, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                try {
                    return lhs.getString("nombre").compareToIgnoreCase(rhs.getString("nombre"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    return 0;
                }
            }
        });
        // Example: filters "b" and "A" sort to [A, b] and names become [Sin filtro, A, b], so
        // tapping "b" (which = 2) selects recordFilters index 1.
        names.add(0, "Sin filtro");
        for(int j = 0; j < recordFilters.size(); j ++) {
            names.add(recordFilters.get(j).getString("nombre"));
        }
        // A filter dialog that was open when the screen was rebuilt is taken up again.
        ListDialogFragment shown = (ListDialogFragment) getSupportFragmentManager().findFragmentByTag("FilterList");
        filtersFragment = shown != null? shown: new ListDialogFragment(names.toArray(new String[0]));
        filtersFragment.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Shifts the dialog position back so "Sin filtro" becomes -1.
                setFilter(which - 1);
            }
        });
    }

    private void showFilterSelector() {
        filtersFragment.show(getSupportFragmentManager(), "FilterList");
    }

    private void setFilter(int filterPos) {
		try {
			// A negative position means no record filter: the stored choice is removed so it is
			// not restored next time.
			if(filterPos < 0) {
				Global.lastFilters.getJSONObject(elementoKey).remove("recordFilter");
				adapter.setRecordFilter(null);
			}
			else {
				JSONObject filter = recordFilters.get(filterPos);
				// The index into the sorted list is what gets stored and later restored in
				// onCreate.
				Global.lastFilters.getJSONObject(elementoKey).put("recordFilter", filterPos);
				adapter.setRecordFilter(filter);
			}
            updateItemsCount();
		}
		catch(Exception ex) {
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	private void updateItemsCount() {
        // With no adapter both counts stay 0, giving "Mostrando 0 de 0 elementos".
        int countRecords = 0, unfilteredRecords = 0;
        if(adapter != null) {
            countRecords = adapter.getCount();
            unfilteredRecords = adapter.getUnfilteredRecordsCount();
        }
        // Example: 3 records passing the filters out of 10 gives "Mostrando 3 de 10 elementos".
        itemsCount.setText("Mostrando " + Integer.toString(countRecords) + " de " + Integer.toString(unfilteredRecords) + " elementos");
    }

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back is treated as a cancelled selection; finishing is done by cancel rather than the
    	// default handling.
    	if(keyCode == KeyEvent.KEYCODE_BACK) {
    		cancel();
			return false;
    	}
    	return super.onKeyDown(keyCode, event);	
	}

	private void sendResult(JSONObject record) {
		// Picking a record ends the activity at once with satisfactorio true and the record under
		// "registro".
		setResult(RESULT_OK, result = createResult(true, "Se ha seleccionado un elemento.", record));
		close();		
	}
	
    private void cancel() {
		// Cancelling also reports RESULT_OK; the caller tells outcomes apart by "satisfactorio" in
		// the JSON, not by the result code.
		setResult(RESULT_OK, result = createResult(false, "Se ha cancelado la selecci\u00f3n del elemento.", null));
		close();
    }

	private void close() {
		// Global.data is cleared on every exit, so the next list screen only sees data that is set
		// up anew.
		Global.data = null;
		finish();
	}
	
	/**
	 * Builds the JSON payload and serializes it as a string extra; "registro" is added only for a
	 * non-null record, and put failures leave whatever fields were already set.
	 */
	private Intent createResult(boolean ok, String message, JSONObject record) {
		JSONObject resultado = new JSONObject();
		try {
			resultado.put("satisfactorio", ok);
			resultado.put("descripcion", message);
			if(record != null)
				resultado.put("registro", record);
		}
		catch(Exception ex) {
			// Do nothing
		}	
		Intent intent = new Intent();
		intent.putExtra("resultado", resultado.toString());
		return intent;
	}
}
