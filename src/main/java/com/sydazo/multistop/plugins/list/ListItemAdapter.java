/*
 * Shows rows of one local SQLite table, built from the user, space and list ids, as list items,
 * reading each row from the database when its view is drawn. The JSON field definitions decide
 * which columns appear, which column is the title, and which ones produce a thumbnail or a
 * formatted date. Three WHERE fragments are kept apart and joined on every query: a static filter
 * built once from the list configuration, a record filter from setRecordFilter, and a text search
 * from setTextFilter. Each setter rebuilds its own fragment, then recounts the matching rows and
 * tells the ListView to redraw. createRecordFilters produces entries in the same shape that
 * setRecordFilter reads.
 */
package com.sydazo.multistop.plugins.list;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydazo.multistop.Global;
import com.sydazo.multistop.Item;
import com.sydazo.multistop.R;
import com.sydazo.multistop.Util;
import com.sydazo.multistop.db.MultiStopDBHandler;
import com.github.belvetix.images.FileAsyncLoader;
import com.github.belvetix.images.LoaderAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListItemAdapter extends ArrayAdapter<JSONObject> {
    /**
     * Every record and count goes through this handler, so getView makes one database query for
     * each position it draws.
     */
    private MultiStopDBHandler dbHandler;
    /**
     * Used only to check whether a row is still on screen when a thumbnail finishes loading.
     */
    private ListView listView;
    
    private String tableName;
    private String imgsPath;
    private JSONArray fields;
    private JSONObject fieldsDefinition;
    /**
     * Ids of every defined field; static, record, text and sort filters skip or reject any column
     * not in this list.
     */
    private List<String> fieldsId = new ArrayList<String>();
    private String sorterField;
    private JSONArray listFilters;
    private JSONArray filters;
    private String currSorter;
    private String currRecordFilters;
    /**
     * WHERE fragment from listFilters, built once in the constructor; null when no entry applies.
     */
    private String staticFilter;
    private String currTextFilters;
    private final int thumbnailSize;
    /**
     * Row count with only the static filter, since the record and text filters are still null when
     * the constructor counts.
     */
    private int recordsCount;
    /**
     * Row count with all current filters; getCount returns it, so the ListView asks only for
     * positions below it.
     */
    private int currRecordsCount;
    private boolean externalStorageMounted;
    
    public ListItemAdapter(Context context, int resource, String usuarioKey, String espacioKey, String listaKey, String listaId, JSONArray campos, JSONObject camposDatosObjetos, String campoOrden, JSONArray filtros, JSONArray filtrosBusqueda, ListView lista) {
        super(context, resource);

        // Hyphens are not allowed in an unquoted SQL name, so keys "ab-c" and "x-y" with list id
        // "5" give the table "ab_c_x_y_5".
        tableName = usuarioKey.replace("-", "_") + "_" + espacioKey.replace("-", "_") + "_" + listaId;

        dbHandler = new MultiStopDBHandler(context);
        this.listView = lista;
        this.imgsPath = Global.getImagesDirectory(getContext()) + listaKey + "/";
        this.fields = campos;
        this.fieldsDefinition = camposDatosObjetos;
        this.sorterField = campoOrden;
        this.listFilters = filtros;
        this.filters = filtrosBusqueda;

        // fieldsId must be filled before the sort check and setStaticFilter below, because both
        // look columns up in it.
        Iterator<String> it = fieldsDefinition.keys();
        while(it.hasNext())
            fieldsId.add(it.next());

        // A sort field that is not defined is dropped, so getCurrentSorter falls back to no ORDER
        // BY instead of naming a missing column.
        if (!fieldsId.contains(campoOrden)) {
            sorterField = null;
            Toast.makeText(getContext(), "El campo de ordenamiento \"" + campoOrden + "\" no existe en la lista", Toast.LENGTH_LONG).show();
        }

        // Runs before the first count so that recordsCount already applies the static filter.
        setStaticFilter();
        
        thumbnailSize = getContext().getResources().getInteger(R.integer.list_item_thumbnail_width);
        externalStorageMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        recordsCount = dbHandler.getRecordsCount(tableName, getCurrentFilters());
        currRecordsCount = recordsCount;
    }

    @Override
    public View getView(final int itemPosition, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled view keeps its old summary rows and thumbnail size, and both are reset
        // further down.
        if(view == null)
            view = inflater.inflate(R.layout.list_item, null);

        final JSONObject record = getRecord(itemPosition);
        if (record != null) {
            view.setTag(record);

            final TextView titleTV = view.findViewById(R.id.title);

            try {
                CharSequence title = null;
                List<Item> items = new ArrayList<Item>();

                List<String> thumbnailPaths = new ArrayList<String>();

                // Walks the columns in display order: the first column that is not skipped becomes
                // the title and every later one becomes a label and value row in the summary.
                for (int i = 0; i < fields.length(); i++) {
                    String fieldId = fields.getString(i);
                    String text = "";
                    if (record.has(fieldId) && !record.isNull(fieldId)) {
                        text = record.getString(fieldId);

                        JSONObject field = fieldsDefinition.getJSONObject(fieldId);
                        
                        int fieldType = field.getInt("tipo");
                        // An image with a non-empty path is never shown as text; it is only a
                        // thumbnail candidate when images are downloaded, and an empty path falls
                        // through as empty text.
                        if (fieldType == Global.CAMPO_TIPO_IMAGEN) { // Image
                            if (text.length() > 0) {
                                if (field.getBoolean("descargarImagenes"))
                                    thumbnailPaths.add(imgsPath + Util.getFileName(text));
                                continue;
                            }
                        } else if (fieldType == Global.CAMPO_TIPO_FECHA && text.length() > 0) { // Date
                            // The column holds epoch milliseconds as text, for example "0" becomes
                            // the first day of 1970; if it does not parse, the raw text is shown.
                            try {
                                text = Util.formatDate(new Date(Long.parseLong(record.getString(fieldId))), "dd/MM/yyyy hh:mm:ss a");
                            } catch(Exception e) {}
                        }
                    }

                    // The title gets a 1-based number, so position 0 shows "1." before the text.
                    if (title == null)
                        title = Html.fromHtml("<font color=\"#4ea6ea\">" + (itemPosition + 1) + ".</font> " + text);
                    else
                        items.add(new Item(fieldsDefinition.getJSONObject(fieldId).getString("descripcion"), text));
                }

                final ImageView thumbnail = view.findViewById(R.id.thumbnail);
                boolean removeThumbnail = true;
                // Only the first image column is loaded, and only while external storage is
                // mounted, since the files sit under the images directory.
                if (thumbnailPaths.size() > 0 && externalStorageMounted) {
                    removeThumbnail = false;
                    String thumbnailPath = thumbnailPaths.get(0);
                    new FileAsyncLoader(thumbnailPath).setSize(thumbnailSize).setLoaderListener(new LoaderAdapter() {
                        @Override
                        public void onLoadingImageError() {
                            // Recycled views may now show another row, so the callback changes the
                            // view only while its position is still between the first and last
                            // visible positions.
                            if (isPositionVisible(itemPosition)) {
                                // Zero width with zero weight collapses the thumbnail so the text
                                // takes the whole row.
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
                                thumbnail.setLayoutParams(lp);
                                thumbnail.setImageDrawable(null);
                            }
                        }

                        @Override
                        public void onImageLoadedTo(ImageView[] imageViews, Bitmap b) {
                            if (isPositionVisible(itemPosition)) {
                                // On success the image gets weight 9 in the row's LinearLayout.
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 9);
                                imageViews[0].setLayoutParams(lp);
                            }
                        }
                    }).loadTo(thumbnail);
                }
                // Covers both no image column and unmounted storage, so a reused view does not
                // show the last row's picture.
                if (removeThumbnail) {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
                    thumbnail.setLayoutParams(lp);
                    thumbnail.setImageDrawable(null);
                }

                LinearLayout summary = view.findViewById(R.id.summary);

                // Summary rows are rebuilt on each call; without clearing, a recycled view would
                // add to the rows of its last record.
                summary.removeAllViews();

                titleTV.setText(title != null? title: "No definido");
                for (Item item: items) {
                    LinearLayout summaryItem = (LinearLayout) inflater.inflate(R.layout.summary_item, null);
                    TextView text = (TextView) inflater.inflate(R.layout.summary_item_text, null);
                    TextView value = (TextView) inflater.inflate(R.layout.summary_item_value, null);

                    text.setText(item.text + ":");
                    value.setText((String) item.value);

                    summaryItem.addView(text);
                    summaryItem.addView(value);
                    summary.addView(summaryItem);
                }

            } catch (Exception e) {
                titleTV.setText("Error!");
            }
        }

        return view;
    }

    /**
     * Turns each config entry into one filter option per distinct value of its column, each one a
     * record filter with "=" on that value that can be handed to setRecordFilter.
     */
    public JSONArray createRecordFilters(JSONArray config) {
        JSONArray newConfig = new JSONArray();

        // An empty config returns an empty array without opening the database.
        if (config.length() > 0) {
            SQLiteDatabase db = dbHandler.getReadableDatabase();
            
            for (int i = 0; i < config.length(); i++) {
                try {
                    JSONObject configItem = config.getJSONObject(i);
                    String recordFilterName = configItem.getString("campoFiltrar");

                    if (fieldsId.contains(recordFilterName)) {

                        boolean useViewList = false;

                        // The names table is used only if it exists and its stored CREATE
                        // statement text contains both the link and name column names; otherwise
                        // the raw values serve as names.
                        if (configItem.getBoolean("usarListaNombres") && !configItem.isNull("listaNombres")) {
                            Cursor cursor = db.query("sqlite_master", new String[] {"sql"}, "type = ? AND name = ?",
                                new String[] {"table", configItem.getString("listaNombres")}, null, null, null);

                            try {
                                if (cursor.moveToFirst()) {
                                    String cols = cursor.getString(0);

                                    useViewList = cols.contains(configItem.getString("campoLigado")) && cols.contains(configItem.getString("campoNombre"));
                                }
                            } finally {
                                cursor.close();
                            }
                        }

                        String sql =
                            "SELECT DISTINCT " + tableName + "." + recordFilterName + " AS id";
                        
                        if (useViewList) {
                            String nameTableName = configItem.getString("listaNombres");
                            
                            // The LEFT OUTER JOIN keeps values with no match in the names table,
                            // and COALESCE shows the raw value for them, so a value of 7 with no
                            // name row is listed as "7".
                            sql +=
                            ",COALESCE(" + nameTableName + "." + configItem.getString("campoNombre") + ", " + tableName + "." + recordFilterName + ") AS name" +
                            " FROM " + tableName +
                            " LEFT OUTER JOIN " + nameTableName + " ON " +
                                nameTableName + "." + configItem.getString("campoLigado") + "=" + tableName + "." + recordFilterName;
                        } else {
                            sql +=
                            ", " + tableName + "." + recordFilterName + " AS name" +
                            " FROM " + tableName;
                        }
                        
                        // DISTINCT gives one option for each value, or each value and name pair
                        // when names are joined.
                        Cursor cursor = db.rawQuery(sql, null);
                        
                        try {
                            if (cursor.moveToFirst()) {
                                do {
                                    // A null name would drop the key, and the filter list needs every name.
                                    newConfig.put(new JSONObject().put("nombre", String.valueOf(cursor.getString(1)))
                                        .put("campoOrden", configItem.get("campoOrden"))
                                        .put("ordenamiento", configItem.getString("ordenamiento"))
                                        .put("filtros", new JSONArray()
                                        .put(new JSONObject()
                                            .put("idCampo", recordFilterName) 
                                            .put("operadorLogico", "0")
                                            .put("valorOperador2", cursor.getString(0))
                                         )));

                                } while (cursor.moveToNext());
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                } catch (JSONException ex) {
                    // A bad entry is logged and skipped, and the other entries are still built.
                    ex.printStackTrace();
                }
            }
        }

        return newConfig;
    }
    
    private void setStaticFilter() {
        if (listFilters != null && listFilters.length() > 0) {
            StringBuilder sb = new StringBuilder();
            
            for (int i = 0; i < listFilters.length(); i++) {
                try {
                    JSONObject stFilter = listFilters.getJSONObject(i);

                    String value = null;
                    if (!stFilter.isNull("valor"))
                        value = stFilter.getString("valor");

                    // For a null value, "=" becomes IS and "<>" becomes IS NOT; code 7 gives IN.
                    String oper = getOperator(Integer.parseInt(stFilter.getString("operador")), value == null);
                    String filterField = stFilter.getString("idCampo");

                    // Entries whose column is not defined are skipped, and only the entries that
                    // apply are joined with AND.
                    if (fieldsId.contains(filterField)) {
                        sb.append(sb.length() > 0? " AND ": "");

                        int fieldType = fieldsDefinition.getJSONObject(filterField).getInt("tipo");

                        if (oper.equals("IN")) {
                            // With no value, an IN filter means the column must be NULL.
                            if (value == null)
                                sb.append(filterField).append(" IS ").append("NULL");
                            else {
                                sb.append(filterField).append(" IN(");

                                // The value is a comma list: "a, b" becomes field IN('a','b'),
                                // with each item trimmed and its quotes doubled.
                                String[] values = value.split(",");

                                for (int j = 0; j < values.length; j++)
                                    sb.append(j == 0? "": ",").append("'").append(values[j].trim().replace("'", "''")).append("'");

                               sb.append(")");
                            }
                        } else {
                            if (fieldType == Global.CAMPO_TIPO_NUMERICO || fieldType == Global.CAMPO_TIPO_MONETARIO) { // Integer and double
                                // Numeric columns are compared as REAL, so "10" > "9" is true,
                                // while the same text comparison would be false.
                                sb.append("CAST(").append(filterField).append(" AS REAL)").append(oper).append(value == null? "NULL": ("CAST('" + value.replace("'", "''") + "' AS REAL)"));
                            } else if (fieldType == Global.CAMPO_TIPO_FECHA) { // Date
                                // Dates are compared as numbers, matching the millisecond values
                                // that getView formats.
                                sb.append("CAST(").append(filterField).append(" AS NUMBER)").append(oper).append(value == null? "NULL": ("CAST('" + value.replace("'", "''") + "' AS NUMBER)"));
                            } else {
                                sb.append(filterField).append(oper);
                                if (value == null)
                                    sb.append("NULL");
                                else
                                    sb.append("'").append(value.replace("'", "''")).append("'");
                            }
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            // Stays null when no entry applied, so getCurrentFilters adds no WHERE text.
            staticFilter = sb.length() > 0? sb.toString(): null;
        }
    }

    private JSONObject getRecord(int pos) {
        // Each position is read with the current filters and sort order, so the data always
        // follows the latest setter call.
        return dbHandler.getRecordAt(pos, tableName, getCurrentFilters(), getCurrentSorter());
    }
    
    /**
     * Get the number of records without record or text filters
     */
    public int getUnfilteredRecordsCount() {
        return recordsCount;
    }

    /**
     * Get the number of records filtered
     */
    @Override
    public int getCount() {
        return currRecordsCount;
    }

    @Override
    public long getItemId(int pos) {
        // The position is the id, so ids change whenever the filters or sort order change.
        return pos;
    }

    private boolean isPositionVisible(int position) {
        return position >= listView.getFirstVisiblePosition() && position <= listView.getLastVisiblePosition();
    }

    /**
     * Joins the fragments with AND and puts parentheses around the later ones, since the text
     * search uses OR. With all three set: "a='1' AND (b='2') AND (c LIKE '%x%' OR d LIKE '%x%')".
     */
    private String getCurrentFilters() {
        String f = null;
        
        if (staticFilter != null)
            f = staticFilter;
        
        if (currRecordFilters != null) {
            if (f != null)
                f += " AND (" + currRecordFilters + ")";
            else
                f = currRecordFilters;
        }
        
        if (currTextFilters != null) {
            if (f != null)
                f += " AND (" + currTextFilters + ")";
            else
                f = currTextFilters;
        }

        return f;
    }

    /**
     * A sort from the last record filter wins; otherwise the sort field from the constructor is
     * used in ascending order, and null means no order.
     */
    private String getCurrentSorter() {
        if (currSorter != null)
            return currSorter;
        else if (sorterField != null)
            return sorterField + " ASC";

        return null;
    }

    /**
     * Searches each configured search column for the text anywhere in it, joining the columns with
     * OR. SQLite's LIKE ignores ASCII case by default.
     */
    public void setTextFilter(String filterString) {
        filterString = filterString.trim();
        filterString = filterString.toLowerCase(Locale.getDefault());
        
        // Empty text or no search columns clears the search, so every row that passes the other
        // filters is shown.
        if (filterString.length() == 0 || filters.length() == 0) {
            currTextFilters = null;
        } else {
            // Quotes are doubled so the text stays inside the SQL literal
            String escaped = filterString.replace("'", "''");
            StringBuilder sb = new StringBuilder();
             for (int i = 0; i < filters.length(); i++) {
                try {
                    String filter = filters.getString(i);
                    if (fieldsId.contains(filter))
                        sb.append(sb.length() > 0? " OR ": "").append(filter).append(" LIKE '%").append(escaped).append("%'");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
             }


            // If no search column is defined, the search is cleared instead of matching nothing.
            currTextFilters = sb.length() > 0? sb.toString(): null;
        }

        update();
    }

    private void update() {
        // The count must be refreshed before notifyDataSetChanged, because the ListView asks
        // getCount for the new size.
        currRecordsCount = dbHandler.getRecordsCount(tableName, getCurrentFilters());
        this.notifyDataSetChanged();
    }

    /**
     * Applies one entry from createRecordFilters: its conditions are joined with AND and it brings
     * its own sort order. Passing null clears the filter and the sort.
     */
    public void setRecordFilter(JSONObject field) {
        if (field != null) {
            StringBuilder sb = new StringBuilder();

            // Cleared first, so a sort field that is not defined leaves the default sort from
            // getCurrentSorter.
            currSorter = null;

            try {
                JSONArray filters = field.getJSONArray("filtros");
                for (int i = 0; i < filters.length(); i++) {
                    JSONObject filter = filters.getJSONObject(i);

                    String filterField = filter.getString("idCampo");

                    sb.append(sb.length() > 0? " AND ": "");

                    int fieldType = fieldsDefinition.getJSONObject(filterField).getInt("tipo");

                    // Same type casting as setStaticFilter, except that IN is not expanded here.
                    if (fieldType == Global.CAMPO_TIPO_NUMERICO || fieldType == Global.CAMPO_TIPO_MONETARIO) { // Integer and double
                        sb.append("CAST(" + filterField + " AS REAL)")
                            .append(getOperator(Integer.parseInt(filter.getString("operadorLogico")), filter.isNull("valorOperador2")))
                            .append(filter.isNull("valorOperador2")? "NULL": ("CAST('" + filter.getString("valorOperador2").replace("'", "''") + "' AS REAL)"));
                    } else if (fieldType == Global.CAMPO_TIPO_FECHA) { // Date
                        sb.append("CAST(" + filterField + " AS NUMBER)")
                            .append(getOperator(Integer.parseInt(filter.getString("operadorLogico")), filter.isNull("valorOperador2")))
                            .append(filter.isNull("valorOperador2")? "NULL": ("CAST('" + filter.getString("valorOperador2").replace("'", "''") + "' AS NUMBER)"));
                    } else {
                        sb.append(filterField)
                            .append(getOperator(Integer.parseInt(filter.getString("operadorLogico")), filter.isNull("valorOperador2")))
                            .append(filter.isNull("valorOperador2")? "NULL": ("'" + filter.getString("valorOperador2").replace("'", "''") + "'"));
                    }
                }

                String sort = field.getString("campoOrden");
                // An undefined sort field is reported, but its filter conditions are still
                // applied.
                if (!fieldsId.contains(sort))
                    Toast.makeText(getContext(), "El campo de ordenamiento \"" + sort + "\" no existe en la lista", Toast.LENGTH_LONG).show();
                else
                    currSorter = sort + " " + field.getString("ordenamiento");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            currRecordFilters = sb.length() > 0? sb.toString(): null;
        } else {
            currRecordFilters = null;
            currSorter = null;
        }

        update();
    }

    /**
     * Maps the stored operator codes to SQL; 0, 6 and any unknown code give "=".
     */
    private String getOperator(int oper) {
        switch (oper) {
            case 1: return "<>";
            case 2: return ">";
            case 3: return ">=";
            case 4: return "<";
            case 5: return "<=";
            case 7: return "IN";
            default: return "=";
        }
    }

    /**
     * SQL's = and <> never match NULL, so a null value is compared with IS and IS NOT.
     */
    private String getOperator(int oper, boolean nullValue) {
        String operator = getOperator(oper);
        // Any other operator is returned unchanged even when the value is null, and code 7 gives
        // IN.
        if (nullValue && operator.equals("=")) return " IS ";
        if (nullValue && operator.equals("<>")) return " IS NOT ";
        return operator;
    }
}
