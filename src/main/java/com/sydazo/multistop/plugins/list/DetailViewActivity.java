/*
 * Shows one row of a list as label/value lines followed by a swipeable pager of the row's images.
 * onCreate reads the field definitions, order and visibility from Global.data and the row from the
 * "row" extra. setData then walks fieldsOrder, inflating a text item for each visible field and
 * collecting image fields into images, and finally builds the pager from them. select and cancel
 * only finish with OK or CANCELED and return no data. Any exception during setup shows its message
 * in a toast and leaves the screen partly filled.
 */
package com.sydazo.multistop.plugins.list;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sydazo.multistop.Global;
import com.sydazo.multistop.R;
import com.sydazo.multistop.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailViewActivity extends FragmentActivity {

    /**
     * Field names in display order. Only these fields are considered.
     */
    JSONArray fieldsOrder;
    /**
     * Names of the fields to display. An empty array means every field in fieldsOrder is shown.
     */
    JSONArray fieldsToShow;

    /**
     * Local folder for downloaded images, ending in "/" so a file name can be appended directly.
     */
    String imgsPath;
    JSONObject fieldsDefinition;

    PagerAdapter pagerAdapter;
    /**
     * Filled by generateItem for each image field while setData runs.
     */
    List<ImageInfo> images = new ArrayList<ImageInfo>();
    JSONObject row;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_view);

        try {
            // The folder is the images directory plus the list key plus "/".
            imgsPath = Global.getImagesDirectory(getApplicationContext()) + Global.data.getString("listaKey") + "/";
            fieldsDefinition = Global.data.getJSONObject("fieldsDefinition");
            fieldsOrder = Global.data.getJSONArray("fieldsOrder");
            fieldsToShow = Global.data.getJSONArray("fieldsToShow");
            // The row arrives as a JSON string in the "row" extra.
            row = new JSONObject(getIntent().getStringExtra("row"));

            setData();

        } catch (Exception e) {
            // Si hay un error lo muestro en un toast
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns OK with no data. The caller already has the row it passed in.
     */
    public void select(View button) {

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Returns CANCELED with no data.
     */
    public void cancel(View button) {

        setResult(RESULT_CANCELED);
        finish();
    }


    /***********
     * Items
     ***********/

    private void setData() throws Exception {

        LinearLayout rowContent = findViewById(R.id.detail_content);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        View item = null;
        for (int i = 0; i < fieldsOrder.length(); i++) {
            String field = fieldsOrder.getString(i);

            // Starts true only when fieldsToShow is empty, and otherwise becomes true on a name
            // match found by a linear scan.
            boolean shouldBeShown = fieldsToShow.length() == 0;
            for (int j = 0; j < fieldsToShow.length(); j++) {
                if (fieldsToShow.getString(j).equals(field)) {
                    shouldBeShown = true;
                    break;
                }
            }

            if (shouldBeShown) {
                item = generateItem(field, layoutInflater);
                // Image fields return null, so they add no line here.
                if (null != item) {
                    rowContent.addView(item);
                }
            }
        }

        // images is filled by generateItem inside the loop above, so the pager must be built after
        // it.
        pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(), images.toArray(new ImageInfo[0]));
        ViewPager pager = findViewById(R.id.images_pager);
        pager.setAdapter(pagerAdapter);
    }

    private View generateItem(String field, LayoutInflater layoutInflater) throws Exception {

        LinearLayout item = null;
        // A field in fieldsOrder without a definition throws here, which stops setData and skips
        // every later field and the pager.
        JSONObject definition = fieldsDefinition.getJSONObject(field);
        int fieldType = definition.getInt("tipo");
        // Image fields produce no view and only add an ImageInfo when the row has a non-null
        // value.
        if (fieldType == Global.CAMPO_TIPO_IMAGEN) { // Images
            if (row.has(field) && !row.isNull(field)) {
                // Downloaded images use the local folder plus the file name taken from the stored
                // value. Otherwise the stored value is appended to urlRelativa.
                String imageUrl = definition.getBoolean("descargarImagenes") ? imgsPath + Util.getFileName(row.getString(field)) : definition.getString("urlRelativa") + row.getString(field);
                images.add(new ImageInfo(imageUrl, definition.getBoolean("descargarImagenes")));
            }
        } else {
            String fieldValue = "";
            // A date is read as epoch milliseconds. An empty value stays empty, and a non-numeric
            // value is shown as stored.
            if (fieldType == Global.CAMPO_TIPO_FECHA) {
                if (row.has(field) && !row.isNull(field)) {
                    fieldValue = row.getString(field);
                    try {
                        if (fieldValue.length() > 0) {
                            // "hh" with "a" gives a 12-hour clock with an AM/PM marker.
                            fieldValue = Util.formatDate(new Date(Long.parseLong(fieldValue)), "dd/MM/yyyy hh:mm:ss a");
                        }
                    } catch (Exception e) {
                        // Se conserva el valor original
                    }
                }
            } else {
                if (row.has(field) && !row.isNull(field)) {
                    fieldValue = row.getString(field);
                }
            }
            // Inflated without a parent. The caller adds it to detail_content.
            item = (LinearLayout) layoutInflater.inflate(R.layout.detail_view_item_text, null);
            TextView valueView = item.findViewById(R.id.field_value);
            valueView.setText(fieldValue);
        }

        if (null != item) {
            TextView nameView = item.findViewById(R.id.field_name);
            // The label is the definition's "descripcion" followed by a colon.
            nameView.setText((fieldsDefinition.has(field) ? fieldsDefinition.getJSONObject(field).getString("descripcion") : field) + ":");
        }

        return item;
    }


    /***********
     * Classes
     ***********/

    class ImagePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * A snapshot taken when setData builds the adapter. Images added to the list later do not
         * appear.
         */
        ImageInfo[] images;

        ImagePagerAdapter(FragmentManager fragmentManager, ImageInfo[] data) {
            super(fragmentManager);
            this.images = data;
        }

        @Override
        public Fragment getItem(int position) {

            Bundle args = new Bundle();
            // The ImageInfo is passed as a Serializable under "image".
            // ImageSlideFragment.setArguments reads it back under the same key.
            args.putSerializable("image", images[position]);

            ImageSlideFragment fragment = new ImageSlideFragment();
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getCount() {
            // An empty array gives an empty pager.
            return images.length;
        }
    }
}
