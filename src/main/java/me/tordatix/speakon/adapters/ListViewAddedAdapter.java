/*
 * Adapter that shows each chosen contact as a row with a picture or initials, a title, a
 * description and a delete button. Rows are reused through convertView, so each bind sets every
 * view's visibility and listener again. A tap on delete calls deleteContact with the row's
 * position and the item's userId. The base deleteContact does nothing, so a screen must subclass
 * this adapter to remove the item.
 */
package me.tordatix.speakon.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import de.hdodenhof.circleimageview.CircleImageView;
import me.tordatix.speakon.R;
import me.tordatix.speakon.structures.ListViewItem;

/**
 * Rows of list_contact_added: the contacts chosen so far, each with a delete button.
 */
public class ListViewAddedAdapter extends ArrayAdapter<ListViewItem> {

    public ListViewAddedAdapter(Context context, List<ListViewItem> objects) {
        super(context, R.layout.list_contact_added, objects);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The layout is inflated only on the first use of a row. A reused row keeps its old state
        // until the code below overwrites it.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_contact_added, parent, false);
        }
        CircleImageView ivIcon = (CircleImageView) convertView.findViewById(R.id.ivIcon);
        TextView nullPicture = (TextView) convertView.findViewById(R.id.null_picture);
        TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
        TextView tvDescription = (TextView) convertView.findViewById(R.id.tvDescription);
        ImageView deleteContact = (ImageView) convertView.findViewById(R.id.delete_contact);
        final ListViewItem user = getItem(position);

        // Picture when there is one, else the initials of the title (or the description).
        if (user.icon != null) {
            ivIcon.setVisibility(View.VISIBLE);
            nullPicture.setVisibility(View.GONE);
            Glide.with(getContext()).load(user.icon).into(ivIcon);
        } else {
            // A blank title falls back to the description. Both are trimmed so the split gives no
            // empty first word. Example: title "  " and description "Ana Ruiz" give "AR", and
            // "ana" alone gives "A".
            String name = user.title.trim().length() > 0 ? user.title.trim() : user.description.trim();
            String[] nombre = name.split("\\s+");
            nullPicture.setVisibility(View.VISIBLE);
            ivIcon.setVisibility(View.INVISIBLE);
            // When both strings are blank, split returns one empty word and substring(0, 1) would
            // throw, so the placeholder is used instead.
            if (name.length() == 0) {
                nullPicture.setText("- - -");
            } else if (nombre.length >= 2) {
                nullPicture.setText((nombre[0].substring(0, 1) + nombre[1].substring(0, 1)).toUpperCase());
            } else {
                nullPicture.setText((nombre[0].substring(0, 1)).toUpperCase());
            }
        }

        tvTitle.setText(user.title);
        tvDescription.setText(user.description);
        deleteContact.setVisibility(View.VISIBLE);
        // The listener is replaced on each bind, so a reused row deletes the item it now shows.
        deleteContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteContact(position, user.userId);
            }
        });
        return convertView;
    }

    /**
     * Does nothing here. The screens override it to drop the row.
     */
    public void deleteContact(int position, String id) {
        //Override!
    }
}
