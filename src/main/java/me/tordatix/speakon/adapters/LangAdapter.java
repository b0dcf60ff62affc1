/*
 * Adapter for the language dialog. getView takes the row from the base class, then writes the
 * item's "name" into lang_name, or an empty string when the field is absent.
 */
package me.tordatix.speakon.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.List;

import me.tordatix.speakon.R;

/**
 * Rows of the language dialog: each language's "name".
 */
public class LangAdapter extends ArrayAdapter<JSONObject> {

    public LangAdapter(Context context, int resource, List<JSONObject> objects) {
        super(context, resource, R.id.lang_name, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class inflates or reuses the row and fills lang_name with the item's
        // toString(). The next line replaces that text.
        View rowView = super.getView(position, convertView, parent);
        ((TextView) rowView.findViewById(R.id.lang_name)).setText(getItem(position).optString("name"));
        return rowView;
    }
}
