/*
 * Adapter for the chat list that turns each Recent into a row: picture or initials, title, last
 * message, time, unread count and group marks. Views are found once per inflated row and kept in a
 * ViewHolderChats tag. Pictures come from the shared SpeakOnContacts maps of groups and contacts,
 * and the shown text depends on the current Parse user's language. After each data change,
 * notifyDataSetChanged rebuilds SpeakonConstants.msgBoxes and calls refreshCounter. Like
 * showPicProfile, refreshCounter must be overridden by a subclass to have any effect.
 */
package me.tordatix.speakon.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.parse.ParseObject;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.tordatix.speakon.R;
import me.tordatix.speakon.structures.Message;
import me.tordatix.speakon.structures.Recent;
import me.tordatix.speakon.structures.SpeakOnContacts;
import me.tordatix.speakon.structures.ViewHolderChats;
import me.tordatix.speakon.utils.SpeakonConstants;

/**
 * Rows of the chat list (listview_chat). Rows whose title does not contain wordSearch are
 * collapsed, so positions stay the same as in the list.
 */
public class ListViewChatsAdapter extends ArrayAdapter<Recent> {

	/**
	 * This is compared against the lowercased title, so it must itself be lowercase to match
	 * letters. The empty default matches every row.
	 */
	public String wordSearch = "";
	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

	public ListViewChatsAdapter(Context mContext, List<Recent> objects) {
		super(mContext, R.layout.listview_chat, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderChats viewHolder;
		View rowView = convertView;
		if (rowView == null) {
			rowView = LayoutInflater.from(getContext()).inflate(R.layout.listview_chat, parent, false);
			viewHolder = new ViewHolderChats();
			viewHolder.ivIcon = (CircleImageView) rowView.findViewById(R.id.ivIcon);
			viewHolder.nullPicture = (TextView) rowView.findViewById(R.id.null_picture);
			viewHolder.tvTitle = (TextView) rowView.findViewById(R.id.tvTitle);
			viewHolder.tvDescription = (TextView) rowView.findViewById(R.id.tvDescription);
			viewHolder.recentCounter = (TextView) rowView.findViewById(R.id.recent_counter);
			viewHolder.recentDate = (TextView) rowView.findViewById(R.id.recent_date);
			viewHolder.isProtected = (ImageView) rowView.findViewById(R.id.is_protected);
			viewHolder.isAGroup = (LinearLayout) rowView.findViewById(R.id.is_a_group);
			viewHolder.totalMembers = (TextView) rowView.findViewById(R.id.total_members);
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderChats) rowView.getTag();
		}

		Recent item = getItem(position);
		String title = item.getDescription() != null ? item.getDescription() : "";
		// One-to-one ids join two user objectIds (ChatsTest builds them that way), so only a
		// group's own, shorter id falls under 11 characters.
		boolean isGroup = item.getGroupId().length() < 11;

		// The wrapper row keeps its place but shows nothing when the title does not match.
		View chatRow = rowView.findViewById(R.id.chat_row);
		// Hiding the inner chat_row instead of dropping the item keeps adapter positions equal to
		// the list's data positions.
		chatRow.setVisibility(title.toLowerCase().contains(wordSearch) ? View.VISIBLE : View.GONE);

		// Picture of the group or of the contact, else the initials of the title
		ParseObject owner = isGroup ? SpeakOnContacts.groupsMember.get(item.getGroupId()) : SpeakOnContacts.myContacts.get(item.getProfileId());
		if (owner != null && owner.getParseFile("thumbnail") != null && owner.getParseFile("thumbnail").getUrl().length() > 0) {
			viewHolder.ivIcon.setVisibility(View.VISIBLE);
			viewHolder.nullPicture.setVisibility(View.GONE);
			Glide.with(getContext()).load(owner.getParseFile("thumbnail").getUrl()).into(viewHolder.ivIcon);
			// A tap opens the full picture when there is one, else the thumbnail.
			final String picture = owner.getParseFile("picture") != null ? owner.getParseFile("picture").getUrl() : owner.getParseFile("thumbnail").getUrl();
			viewHolder.ivIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPicProfile(picture);
				}
			});
		} else {
			viewHolder.nullPicture.setVisibility(View.VISIBLE);
			viewHolder.ivIcon.setVisibility(View.INVISIBLE);
			// The listener is cleared because a reused row could otherwise keep a previous chat's
			// picture listener.
			viewHolder.ivIcon.setOnClickListener(null);
			// Trimming removes leading spaces, and " +" swallows runs of spaces, so "Road  trip"
			// gives "RT".
			String[] words = title.trim().split(" +");
			if (title.trim().length() == 0)
				viewHolder.nullPicture.setText("...");
			else if (words.length >= 2)
				viewHolder.nullPicture.setText((words[0].substring(0, 1) + words[1].substring(0, 1)).toUpperCase());
			else
				viewHolder.nullPicture.setText(words[0].substring(0, 1).toUpperCase());
		}

		viewHolder.tvTitle.setText(title);

		// Others' text messages show the translation into my language when there is one
		Message message = item.getLastMessage();
		String text = "";
		if (message != null) {
			text = message.getText();
			String myLang = ParseUser.getCurrentUser().getString("language");
			// The translation replaces the text only for text messages sent by someone else that
			// carry an entry keyed by my language. Otherwise the original text stays.
			if ("text".equals(message.getType()) && !ParseUser.getCurrentUser().getObjectId().equals(message.getUserId())
					&& message.getTranslations() != null && message.getTranslations().containsKey(myLang))
				text = message.getTranslations().get(myLang);
		}
		viewHolder.tvDescription.setText(text);

		// A protected chat hides its last message
		viewHolder.isProtected.setVisibility(item.getIsProtected() == 1 ? View.VISIBLE : View.GONE);
		viewHolder.tvDescription.setVisibility(item.getIsProtected() == 1 ? View.GONE : View.VISIBLE);

		viewHolder.isAGroup.setVisibility(isGroup ? View.VISIBLE : View.GONE);
		viewHolder.totalMembers.setText(isGroup && item.getMembers() != null ? String.valueOf(item.getMembers().length) : "");

		// The date string is parsed as a double and cast to long milliseconds, so exponent forms
		// such as "1.5E12" become 1500000000000 before HH:mm formatting.
		viewHolder.recentDate.setText(simpleDateFormat.format(new Date((long) Double.parseDouble(item.getDate()))));

		viewHolder.recentCounter.setText(String.valueOf(item.getCounter()));
		viewHolder.recentCounter.setVisibility(item.getCounter() > 0 ? View.VISIBLE : View.GONE);

		return rowView;
	}

	/**
	 * Counts the chats with unread messages into msgBoxes, then lets refreshCounter show them.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// msgBoxes counts chats, not messages. Two unread messages in one chat add one id, so the
		// tab badge shows 1 while the row counter shows 2.
		SpeakonConstants.msgBoxes.clear();
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).getCounter() > 0)
				SpeakonConstants.msgBoxes.add(getItem(i).getRecentId());
		}
		refreshCounter();
	}

	/**
	 * Does nothing here. Subclasses override it to react to photo taps.
	 */
	protected void showPicProfile(String picture) {
		//Override!
	}

	/**
	 * Does nothing here. Subclasses override it to show SpeakonConstants.msgBoxes.
	 */
	protected void refreshCounter() {
		//Override!
	}
}
