/*
 * Builds the rows of a car result list from a database cursor, optionally compared against a
 * second cursor that holds a reference car. The constructor reads the class and mileage type from
 * the first two columns of the cursor's current row. It then picks the matching entry from class
 * averages, which are parsed once from a plist resource into a static list shared by all
 * instances. getView chooses the row type by position: a header at 0, a name or index row at 1,
 * category result rows at 3 to 7, section rows at 2 and 8, and total rows after 8 only in value
 * mode. toggleView switches between rating symbols and numeric values.
 */
package com.allanex.maengelreport.helpers;

import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allanex.maengelreport.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import xmlwise.Plist;
import xmlwise.XmlParseException;

public class CarResultAdapter extends BaseAdapter {
    /**
     * Symbol mode (true) shows rating icons and limits the list to 8 rows; false shows numeric
     * values next to averages or reference values, with every text as a row.
     */
    private boolean isShowingSymbols = true;
    private Activity activity;
    private String[] texts;
    /**
     * Per-position row cache; only header and section rows are reused, while rows 1, 3 to 7 and
     * the totals are rebuilt on each request.
     */
    private View[] rows;
    /**
     * Indexed by row position; result rows use entries 3 to 7 and 9 to 11, and the zero entries
     * sit at positions that getView never renders as result rows.
     */
    int[] iconIDs = {
        0,
        R.drawable.icon_index2,
        0,
        R.drawable.icon_chassis,
        R.drawable.icon_engine,
        R.drawable.icon_body,
        R.drawable.icon_brake,
        R.drawable.icon_eletrics,
        0,
        R.drawable.icon_no_failures,
        R.drawable.icon_medium_failures,
        R.drawable.icon_big_failures
    };

    /**
     * Together with mileageType, it selects which entry of averages applies to this car.
     */
    private int classType;
    /**
     * The cursor must be positioned on the car's row and stay there, because columns are read by
     * fixed index whenever a row is built.
     */
    private Cursor cursor;
    private int mileageType;
    /**
     * Null when there is no reference car. This switches row 1 between names and index, and
     * switches the source of the reference values.
     */
    private Cursor referenceCursor;
    /**
     * Matching entry of averages, or null when none matches or parsing failed.
     */
    private HashMap<String, Object> average;
    /**
     * Static, so the resource is parsed once and shared by all adapters; if parsing fails it stays
     * null, and the next constructor tries again.
     */
    private static ArrayList<HashMap<String, Object>> averages = null;


    public CarResultAdapter(Activity activity, String[] texts, Cursor cursor, Cursor referenceCursor) {
        this.activity = activity;

        // Reading columns here requires the cursor to be on a valid row; otherwise getInt throws.
        this.classType = cursor.getInt(0);
        this.cursor = cursor;
        this.mileageType = cursor.getInt(1);
        this.referenceCursor = referenceCursor;

        this.rows = new View[texts.length];
        this.texts = texts;
        if (averages == null) {
            loadAverages();
        }
        // Runs on every construction, even when averages is already loaded, because class and
        // mileage type differ per car.
        loadAverage();
    }

    /**
     * Reads the raw plist resource as text and takes its "averages" array; on a parse error the
     * trace is printed and averages stays null.
     */
    private void loadAverages() {
        try {
            InputStream inputStream = activity.getResources().openRawResource(R.raw.averages);
            averages = (ArrayList<HashMap<String, Object>>) Plist.fromXml(convertStreamToString(inputStream)).get("averages");
        } catch (XmlParseException e) {
            e.printStackTrace();
        }
    }

    private void loadAverage() {
        average = null;
        // Without parsed averages there is nothing to match, so average stays null and reference
        // values fall back to 0.
        if (averages == null) return;
        // The loop variable shadows the field, hence the explicit this. on the comparison and on
        // the assignment; the first entry with both values equal wins.
        for (HashMap<String, Object> average : averages) {
            int classType = (Integer) average.get("classType");
            int mileageType = (Integer) average.get("mileageType");

            if (this.classType == classType && this.mileageType == mileageType) {
                this.average = average;
                return;
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Category rows are rebuilt on every call, so they reflect the current mode after a
        // toggle.
        if (position > 2 && position < 8) {
            rows[position] = getResultListItem(position, parent);
        }
        else if (!isShowingSymbols && position > 8) {
            rows[position] = getResultListItem(position, parent);
        }
        else if (position == 1) {
            if (referenceCursor != null)
                rows[position] = getNamesListItem(position, parent);
            else
                rows[position] = getIndexListItem(position, parent);


        } else {
            // Within getCount, only positions 0 and 2 reach this branch in symbol mode, plus 8 in
            // value mode; these are plain text rows built once.
            if (rows[position] == null) {
                switch (position) {
                    case 0:
                        rows[position] = getHeaderListItem(position, parent);
                        break;
                    default:

                        rows[position] = getSectionListItem(position, parent);
                        break;
                }
            }

        }
        return rows[position];
    }

    /**
     * Builds five cells, each colored by setIndexColor against the index symbol in column 17, so
     * the cell matching the car's index gets the strong color.
     */
    private View getIndexListItem(int position, ViewGroup parent) {
        ImageView imageView;
        LayoutInflater inflater = activity.getLayoutInflater();
        View row = inflater.inflate(R.layout.index_list_item, parent, false);
        // The switch maps the loop counter to the layout's five icon view ids.
        for (int i = 0; i < 5; i++) {

            int id = 0;
            switch (i) {
                case 0:
                    id = R.id.icon_view0;
                    break;
                case 1:
                    id = R.id.icon_view1;
                    break;
                case 2:
                    id = R.id.icon_view2;
                    break;
                case 3:
                    id = R.id.icon_view3;
                    break;
                case 4:
                    id = R.id.icon_view4;
                    break;
            }
            imageView = (ImageView) row.findViewById(id);

            setIndexColor(imageView, i, this.cursor.getString(17));

        }
        return row;
    }

    /**
     * Shows the car's name and the reference car's name from column 2 of each cursor, with their
     * index icons from column 17.
     */
    private View getNamesListItem(int position, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View row = inflater.inflate(R.layout.car_name_list_item, parent, false);
        TextView carNameLabel = (TextView)row.findViewById(R.id.car_name);
        carNameLabel.setText(this.cursor.getString(2));
        TextView refCarNameLabel = (TextView)row.findViewById(R.id.ref_car_name);
        refCarNameLabel.setText(this.referenceCursor.getString(2));

        ImageView carIndexIconView = (ImageView)row.findViewById(R.id.icon_index_car);
        this.setIndexIcon(carIndexIconView, this.cursor.getString(17));
        ImageView refCarIndexIconView = (ImageView)row.findViewById(R.id.icon_index_ref_car);
        this.setIndexIcon(refCarIndexIconView, this.referenceCursor.getString(17));
        return row;
    }

    /**
     * Builds a result row for a category or a total. Symbol mode sets the rating icons; value mode
     * fills the value and reference texts. The visibility lines then hide whichever pair the mode
     * does not use.
     */
    private View getResultListItem(int position, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View row = inflater.inflate(R.layout.result_list_item, parent, false);

        TextView textView = (TextView) row.findViewById(R.id.text);
        textView.setText((String) getItem(position));


        ImageView icon = (ImageView) row.findViewById(R.id.icon_view);
        // When the inflated row has no icon view, only the text is set.
        if (icon != null) {
            Resources res = activity.getResources();
            // The icon is taken from iconIDs at the same position as the row.
            icon.setImageDrawable(res.getDrawable(iconIDs[position]));

            TextView valueView = (TextView) row.findViewById(R.id.value);
            TextView averageView = (TextView) row.findViewById(R.id.ref_value);
            ImageView ratingImage = (ImageView) row.findViewById(R.id.result_icon_view);
            ImageView refRatingImage = (ImageView) row.findViewById(R.id.result_icon_ref_view);

            if (isShowingSymbols) {
                // The car's own rating is set only for category rows 3 to 7; the reference rating
                // is added only when a reference car exists.
                if (position < 8) this.setRatingIcon(ratingImage, position, false);
                if (this.referenceCursor != null) {
                    this.setRatingIcon(refRatingImage, position, true);
                }
            }
            else {
                // setResult fills the reference label and returns the car's own value. For
                // example, 2.46 is formatted as "2.5" (with a comma in locales that use one), with
                // "%" appended for total rows.
                float value = this.setResult(averageView, position);
                String resultValue = String.format(Locale.getDefault(), "%.1f", value);
                if (position >= 8) resultValue += "%";

                valueView.setText(resultValue);
            }

            averageView.setVisibility((isShowingSymbols) ? View.GONE : View.VISIBLE);
            valueView.setVisibility((isShowingSymbols) ? View.GONE : View.VISIBLE);
            ratingImage.setVisibility((isShowingSymbols) ? View.VISIBLE : View.GONE);
            refRatingImage.setVisibility((isShowingSymbols) && this.referenceCursor != null ? View.VISIBLE : View.GONE);

        }

        return row;

    }

    /**
     * Black header row whose text, from position 0, is set in italics.
     */
    private View getHeaderListItem(int position, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View row = inflater.inflate(R.layout.header_list_item, parent, false);
        row.setBackgroundColor(Color.BLACK);
        TextView textView = (TextView) row.findViewById(R.id.text);
        textView.setText((String) getItem(position));

        textView.setTypeface(null, android.graphics.Typeface.ITALIC);

        return row;
    }

    private View getSectionListItem(int position, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View row = inflater.inflate(R.layout.section_list_item, parent, false);
        TextView textView = (TextView) row.findViewById(R.id.text);
        textView.setText((String) getItem(position));

        return row;
    }

    /**
     * Colors cell pos of the index bar: the cell whose symbol equals indexType gets the strong
     * color, and the others get the light one of the same hue. For example, "+" makes cell 3 green
     * and cell 4 light green. A pos outside 0 to 4 stays black.
     */
    public void setIndexColor(ImageView imageView, int pos, String indexType) {
        int backgroundId = R.drawable.background_black;
        switch (pos) {
            case 0:
                backgroundId = (indexType.equalsIgnoreCase("--")) ? R.drawable.background_red : R.drawable.background_lightred;
                break;
            case 1:
                backgroundId = (indexType.equalsIgnoreCase("-")) ? R.drawable.background_red : R.drawable.background_lightred;
                break;
            case 2:
                backgroundId = (indexType.equalsIgnoreCase("+-")) ? R.drawable.background_black : R.drawable.background_lightgray;
                break;
            case 3:
                backgroundId = (indexType.equalsIgnoreCase("+")) ? R.drawable.background_green : R.drawable.background_lightgreen;
                break;
            case 4:
                backgroundId = (indexType.equalsIgnoreCase("++")) ? R.drawable.background_green : R.drawable.background_lightgreen;
                break;
        }

        imageView.setBackgroundDrawable(activity.getResources().getDrawable(backgroundId));
    }

    /**
     * Picks the background and the icon from the five index symbols; any other value keeps the
     * black background with the first index icon.
     */
    public void setIndexIcon(ImageView imageView, String indexType) {
        int backgroundId = R.drawable.background_black;
        int iconId = R.drawable.icon_index0;
        if (indexType.equalsIgnoreCase("--")) {
            backgroundId = R.drawable.background_red;
            iconId = R.drawable.icon_index0;
        }
        else if (indexType.equalsIgnoreCase("-")) {
            backgroundId = R.drawable.background_red;
            iconId = R.drawable.icon_index1;
        }
        else if (indexType.equalsIgnoreCase("+-")) {
            backgroundId = R.drawable.background_black;
            iconId = R.drawable.icon_index2;
        }
        else if (indexType.equalsIgnoreCase("+")) {
            backgroundId = R.drawable.background_green;
            iconId = R.drawable.icon_index3;
        }
        else if (indexType.equalsIgnoreCase("++")) {
            backgroundId = R.drawable.background_green;
            iconId = R.drawable.icon_index4;
        }


        imageView.setBackgroundDrawable(activity.getResources().getDrawable(backgroundId));
        imageView.setImageDrawable(activity.getResources().getDrawable(iconId));
    }

    /**
     * Maps the row position to a value column: categories 3 to 7 read columns 21 to 25, and totals
     * 9 to 11 read columns 18 to 20. The reference comes from the same column of the reference
     * car, or from the named key of the class average. It writes the reference into textView and
     * returns the car's own value; any other position returns 0.
     */
    private float setResult(TextView textView, int position) {
        float reference = 0;
        float value = 0;
        switch (position) {
            case 3:
                reference = this.getReferenceValue("chassisValue", 21);
                value = this.cursor.getFloat(21);
                break;
            case 4:
                reference = this.getReferenceValue("engineValue", 22);
                value = this.cursor.getFloat(22);
                break;
            case 5:
                reference = this.getReferenceValue("bodyValue", 23);
                value = this.cursor.getFloat(23);
                break;
            case 6:
                reference = this.getReferenceValue("brakeValue", 24);
                value = this.cursor.getFloat(24);
                break;
            case 7:
                reference = this.getReferenceValue("eletronicsValue", 25);
                value = this.cursor.getFloat(25);
                break;
            case 9:
                reference = this.getReferenceValue("total0Value", 18);
                value = this.cursor.getFloat(18);
                break;
            case 10:
                reference = this.getReferenceValue("total1Value", 19);
                value = this.cursor.getFloat(19);
                break;
            case 11:
                reference = this.getReferenceValue("total2Value", 20);
                value = this.cursor.getFloat(20);
                break;
                default: break;
        }

        // Without a reference car and a class average the label stays empty.
        if (textView != null && (this.referenceCursor != null || this.average != null)) {
            // The "Ø " prefix marks a class average, while a reference car's value is shown
            // without it; for example, an average of 12.5 on total row 9 gives "Ø 12.5%".
            String labelText = (this.referenceCursor == null) ? "\u00d8 " : "";
            labelText += reference;
            if (position > 8) labelText += "%";
            textView.setText(labelText);
        }
        return value;
    }

    private float getReferenceValue(String name, int pos) {
        // The average's key is used only without a reference car, and gives 0 when no average matches;
        // with a reference car, the same column of the reference cursor is read.
        return this.referenceCursor == null ? (this.average == null ? 0 : ((Double) this.average.get(name)).floatValue())
                : this.referenceCursor.getFloat(pos);
    }

    /**
     * Symbol mode shows only the first 8 rows: header, names or index, section and five
     * categories. Value mode shows every text.
     */
    public int getCount() {
        return (isShowingSymbols) ? 8 : texts.length;
    }

    public Object getItem(int position) {
        return texts[position];
    }

    /**
     * Ids are text hash codes, so equal texts share an id.
     */
    public long getItemId(int position) {
        return texts[position].hashCode();
    }

    //Plist helpers
    private static String convertStreamToString(InputStream is) {
        // Reads the stream line by line with the default charset, rejoining the lines with "\n". A
        // read error is printed and the text read so far is returned; the stream is closed in
        // finally either way.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 1024);
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Only stores the mode; getCount and the mode-dependent rows change on their next call.
     */
    public void toggleView(boolean isShowingSymbols) {
        this.isShowingSymbols = isShowingSymbols;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Rating columns start at 39 for position 3, so position p reads column p + 36 (position 7
     * reads 43) from the chosen cursor. Ratings 1 to 5 set a matching background and icon; any
     * other value leaves the image view as inflated.
     */
    private void setRatingIcon(ImageView ratingImage, int position, boolean isReferenceCar) {
        int rating;
        if (isReferenceCar) {
            rating = this.referenceCursor.getInt(position + 39 - 3);
        }
        else {
            rating = this.cursor.getInt(position + 39 - 3);
        }
        switch (rating ) {
            case 1:
                ratingImage.setBackgroundResource(R.drawable.icon_index_green_up);
                ratingImage.setImageResource(R.drawable.icon_rating_1);
                break;
            case 2:
                ratingImage.setBackgroundResource(R.drawable.icon_index_light_green_up);
                ratingImage.setImageResource(R.drawable.icon_rating_2);
                break;
            case 3:
                ratingImage.setBackgroundResource(R.drawable.icon_index_gray_up);
                ratingImage.setImageResource(R.drawable.icon_rating_3);
                break;
            case 4:
                ratingImage.setBackgroundResource(R.drawable.icon_index_light_red_up);
                ratingImage.setImageResource(R.drawable.icon_rating_4);
                break;
            case 5:
                ratingImage.setBackgroundResource(R.drawable.icon_index_red_up);
                ratingImage.setImageResource(R.drawable.icon_rating_5);
                break;
        }
    }


}
