/*
 * Turns each ListViewItem into a row inflated from R.layout.listview_item, caching the row's child
 * views in a ViewHolderContacts kept as the row's tag. Items with a userId are drawn as contacts,
 * showing a picture loaded by Glide or initials built from the title or description. Items without
 * one are option rows: an icon string of "1" or "2" picks a built-in share or help drawable, and
 * any other value shows the invite button and divider. Tapping a contact picture calls
 * showPicProfile, which is empty here, so the tap only does something in a subclass that overrides
 * it.
 */
package me.tordatix.speakon.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import me.tordatix.speakon.R;
import me.tordatix.speakon.structures.ListViewItem;
import me.tordatix.speakon.structures.ViewHolderContacts;

public class ListViewDemoAdapter extends ArrayAdapter<ListViewItem> {

	public ListViewDemoAdapter(Context mContext, List<ListViewItem> objects) {
		super(mContext, R.layout.listview_item, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderContacts viewHolder;
		View rowView = convertView;
		// Only new rows are inflated and looked up; recycled rows reuse the holder from their tag.
		// A recycled row keeps the previous item's visibility, text and listener, so every branch
		// below sets each view it depends on.
		if (rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			rowView = inflater.inflate(R.layout.listview_item, parent, false);
			viewHolder = new ViewHolderContacts();
			viewHolder.ivIcon = (CircleImageView) rowView.findViewById(R.id.ivIcon);
			viewHolder.nullPicture = (TextView) rowView.findViewById(R.id.null_picture);
			viewHolder.tvTitle = (TextView) rowView.findViewById(R.id.tvTitle);
			viewHolder.tvDescription = (TextView) rowView.findViewById(R.id.tvDescription);
			viewHolder.divider = (LinearLayout) rowView.findViewById(R.id.divider_contact);
			viewHolder.iconOpt = (ImageView) rowView.findViewById(R.id.icon_options);
			viewHolder.contentData = (LinearLayout) rowView.findViewById(R.id.content_data);
			viewHolder.inviteContact = (ImageView) rowView.findViewById(R.id.invite_contact);
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderContacts) rowView.getTag();
		}

		// These are the content view's own layout params, not a copy. Each branch sets the
		// RIGHT_OF rule again, and addRule on the same verb replaces the earlier anchor.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.contentData.getLayoutParams();

		ListViewItem item = getItem(position);

		// A contact row hides the invite button, options icon and divider, and anchors the text to
		// the right of the picture.
		if (item.userId!=null){
			//CONTACTS WITHOUT INVITATION
			viewHolder.inviteContact.setVisibility(View.GONE);
			params.addRule(RelativeLayout.RIGHT_OF, viewHolder.ivIcon.getId());
			viewHolder.contentData.setLayoutParams(params);
			viewHolder.iconOpt.setVisibility(View.GONE);
			viewHolder.divider.setVisibility(View.GONE);

			//PIC PROFILE HANDLING
			if (item.icon!=null){
                viewHolder.ivIcon.setVisibility(View.VISIBLE);
				viewHolder.nullPicture.setVisibility(View.GONE);
                Glide.with(getContext()).load(item.icon).into(viewHolder.ivIcon);
				// The listener captures this row's item, so a tap opens the picture of the item
				// that was bound last.
				viewHolder.ivIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showPicProfile(item.originalIcon);
					}
				});
			}else{
				viewHolder.nullPicture.setVisibility(View.VISIBLE);
				viewHolder.ivIcon.setVisibility(View.INVISIBLE);
				// Initials use the first letters of the first two words. For example, "  ana
				// maria lopez " trims and splits on runs of spaces into three words, giving "AM";
				// "ana" alone gives "A". If the title is blank, the description is used, and "..."
				// is shown when both are blank.
				if (item.title.trim().length() > 0 ){
					if ( item.title.trim().split(" +").length >=2 ){
						viewHolder.nullPicture.setText((item.title.trim().split(" +")[0].substring(0, 1) + item.title.trim().split(" +")[1].substring(0, 1)).toUpperCase());
					}else{
						viewHolder.nullPicture.setText((item.title.trim().split(" +")[0].substring(0, 1)).toUpperCase());
					}
				}else if((item.description.trim().length() > 0)){
					if (item.description.trim().split(" +").length >= 2){
						viewHolder.nullPicture.setText((item.description.trim().split(" +")[0].substring(0, 1) +
								item.description.trim().split(" +")[1].substring(0, 1)).toUpperCase());
					}else {
						viewHolder.nullPicture.setText((item.description.trim().split(" +")[0].substring(0, 1)).toUpperCase());
					}
				}else{
					viewHolder.nullPicture.setText("...");
				}
				// Clears any listener left from an earlier item that had a picture, so a blank
				// avatar does nothing when tapped.
				viewHolder.ivIcon.setOnClickListener(null);
			}
			viewHolder.tvDescription.setText(item.description);
			viewHolder.tvDescription.setVisibility(View.VISIBLE);
		}else{
			params.addRule(RelativeLayout.RIGHT_OF, viewHolder.iconOpt.getId());
			viewHolder.contentData.setLayoutParams(params);
			viewHolder.ivIcon.setVisibility(View.GONE);
			viewHolder.nullPicture.setVisibility(View.GONE);
			viewHolder.tvDescription.setText(item.description);
			viewHolder.tvDescription.setVisibility(View.GONE);
			// For option rows, icon is a code rather than an image source. It must be non-null,
			// because equals is called on it.
			if (item.icon.equals("1")){
				viewHolder.inviteContact.setVisibility(View.GONE);
				viewHolder.divider.setVisibility(View.GONE);
				viewHolder.iconOpt.setVisibility(View.VISIBLE);
				viewHolder.iconOpt.setImageResource(android.R.drawable.ic_menu_share);
			}else if (item.icon.equals("2")){
				viewHolder.inviteContact.setVisibility(View.GONE);
				viewHolder.divider.setVisibility(View.GONE);
				viewHolder.iconOpt.setImageResource(android.R.drawable.ic_menu_help);
				viewHolder.iconOpt.setVisibility(View.VISIBLE);
			}else{
				viewHolder.inviteContact.setVisibility(View.VISIBLE);
				viewHolder.divider.setVisibility(View.VISIBLE);
				viewHolder.iconOpt.setVisibility(View.GONE);
			}
		}

		// The title falls back to the description, then to a placeholder, so the row is never left
		// with an empty or stale title.
		if (item.title.trim().length()>0){
			viewHolder.tvTitle.setText(item.title);
		}else if (item.description.trim().length()>0){
			viewHolder.tvTitle.setText(item.description);
		}else{
			// Sin título ni descripción
			viewHolder.tvTitle.setText("- - -");
		}
		return rowView;
	}

	protected void showPicProfile(String originalIcon) {
		//Override!
	}
}
