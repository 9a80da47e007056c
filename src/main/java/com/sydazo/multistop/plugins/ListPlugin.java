/*
 * For "getItem", builds the intent for ListActivity and puts the call's arguments into the shared
 * Global.data rather than into the intent. The base Plugin then starts the activity and returns
 * its result to the caller.
 */
package com.sydazo.multistop.plugins;

import android.content.Intent;

import com.sydazo.multistop.Global;
import com.sydazo.multistop.plugins.list.ListActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListPlugin extends Plugin {
    @Override
    protected Intent initialize(String action, JSONArray args) {
        Intent intent = null;
        if (action.equals("getItem")) {
            try {
                intent = new Intent(this.cordova.getActivity(), ListActivity.class);
            } catch (Exception e) {
                // Returning null makes Plugin.execute report the action as unhandled.
                return intent;
            }
            try {
                // A fresh object each call, so keys from an earlier call never linger; indices 0
                // to 14 map to fixed keys, and if one is missing or of the wrong type, every later
                // key stays unset while the activity still opens.
                Global.data = new JSONObject();
                Global.data.put("usuarioKey", args.getString(0));
                Global.data.put("espacioKey", args.getString(1));
                Global.data.put("listaKey", args.getString(2));
                Global.data.put("listaId", args.getString(3));
                Global.data.put("elementoKey", args.getString(4));
                Global.data.put("title", args.getString(5));
                Global.data.put("fields", args.getJSONArray(6));
                Global.data.put("fieldsDefinition", args.getJSONObject(7));
                Global.data.put("fieldsOrder", args.getJSONArray(8));
                Global.data.put("fieldsToShow", args.getJSONArray(9));
                Global.data.put("sorterField", args.getString(10));
                Global.data.put("listFilters", args.getJSONArray(11));
                Global.data.put("filters", args.getJSONArray(12));
                Global.data.put("recordFilters", args.getJSONArray(13));
                Global.data.put("autoFilters", args.getJSONArray(14));

                // Argument 15 set to true empties Global.lastFilters; false keeps the previous
                // ones.
                if(args.getBoolean(15)) Global.lastFilters = new JSONObject();
            } catch (Exception e) {
                // Missing or malformed arguments are ignored; the activity still opens
            }
        }
        return intent;
    }
}
