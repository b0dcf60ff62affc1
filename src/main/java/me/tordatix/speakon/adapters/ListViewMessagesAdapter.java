/*
 * Binds chat messages to list rows, putting each one on a "sending" side when the current Parse
 * user wrote it and on a "received" side otherwise. getView inflates or reuses a row through a
 * cached view holder, picks the side, then hands off to a per-side method. That method shows only
 * the views for the message type and fills in the time, audio length, thumbnail or text. Received
 * rows also update the caller's delivered list and, for short group ids, show the sender's name
 * and avatar. A position-keyed selection set supports multi-select, and two empty protected hooks
 * let subclasses react to profile taps and to each bound row.
 */
package me.tordatix.speakon.adapters;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import me.tordatix.speakon.R;
import me.tordatix.speakon.structures.Message;
import me.tordatix.speakon.structures.SpeakOnContacts;
import me.tordatix.speakon.structures.ViewHolderMessage;

/**
 * Both per-side methods set the visibility of every view on their side for each type, because a
 * recycled row may still show the views of a different message type.
 */
public class ListViewMessagesAdapter extends ArrayAdapter<Message> {
    Context context;
    List<Message> myList;
    /**
     * The caller's own list, changed in place by getView as received rows are drawn. Only rows
     * that are actually bound update it, so keys for messages never scrolled into view are not
     * added or removed.
     */
    List<String> delivered;
    /**
     * Read once from the current user's "language" field when the adapter is built. A later change
     * to that field is not seen until a new adapter is created.
     */
    String myLang;
    String groupId;
    /**
     * Formats times as 24-hour hours and minutes in the default locale, for example "14:05". Every
     * row shares this one formatter.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Holds only selected positions mapped to true. Unselected positions are deleted rather than
     * stored as false, so size() is the count of selected rows.
     */
    private SparseBooleanArray mSelectedItemsIds;
    public ListViewMessagesAdapter(Context context, List<Message> items, String groupId, List<String> delivered) {
        super(context, R.layout.listview_item, items);
        mSelectedItemsIds = new SparseBooleanArray();
        this.context = context;
        myList = items;
        // ParseUser.getCurrentUser() must return a logged-in user here, since the adapter calls
        // getString on it directly.
        myLang = ParseUser.getCurrentUser().getString("language");
        this.groupId = groupId;
        this.delivered = delivered;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Message item = getItem(position);
        ViewHolderMessage viewHolder;
        // A new row is inflated and its child views are looked up once, then stored as the row's
        // tag. A recycled row reuses that holder and skips every findViewById call.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_message, parent, false);
            viewHolder = new ViewHolderMessage();
            viewHolder.received = (LinearLayout)convertView.findViewById(R.id.received);
            viewHolder.sending = (LinearLayout)convertView.findViewById(R.id.sending);
            viewHolder.messageReceived = (TextView)convertView.findViewById(R.id.message_received);
            viewHolder.messageSending = (TextView)convertView.findViewById(R.id.message_sending);
            viewHolder.audioReceived = (LinearLayout)convertView.findViewById(R.id.audio_received);
            viewHolder.audioSending = (LinearLayout)convertView.findViewById(R.id.audio_sending);
            viewHolder.audioReceivedControl = (ImageView)convertView.findViewById(R.id.audio_received_control);
            viewHolder.audioSendingControl = (ImageView)convertView.findViewById(R.id.audio_sending_control);
            viewHolder.audioReceivedProgress = (ProgressBar)convertView.findViewById(R.id.audio_received_progress);
            viewHolder.audioSendingProgress = (ProgressBar)convertView.findViewById(R.id.audio_sending_progress);
            viewHolder.audioReceivedDuration = (TextView)convertView.findViewById(R.id.audio_received_duration);
            viewHolder.audioSendingDuration = (TextView)convertView.findViewById(R.id.audio_sending_duration);
            viewHolder.pictureReceived = (ImageView)convertView.findViewById(R.id.picture_received);
            viewHolder.pictureSending = (ImageView)convertView.findViewById(R.id.picture_sending);
            viewHolder.locationReceived = (ImageView)convertView.findViewById(R.id.location_received);
            viewHolder.locationSending = (ImageView)convertView.findViewById(R.id.location_sending);
            viewHolder.messageTimeReceived = (TextView)convertView.findViewById(R.id.message_received_time);
            viewHolder.messageTimeSending = (TextView)convertView.findViewById(R.id.message_sending_time);
            viewHolder.audioTimeReceived = (TextView)convertView.findViewById(R.id.audio_received_time);
            viewHolder.audioTimeSending = (TextView)convertView.findViewById(R.id.audio_sending_time);
            viewHolder.imageContant = (CircleImageView)convertView.findViewById(R.id.group_image);
            viewHolder.nullPicture = (TextView)convertView.findViewById(R.id.null_image);
            viewHolder.nameContact = (TextView)convertView.findViewById(R.id.name_contact);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolderMessage) convertView.getTag();
        }
        // Own messages are found by matching the message's user id against the current user's
        // object id. The "sending" and "received" containers are switched so that only one of them
        // is visible in the row.
        if(item.getUserId().equals(ParseUser.getCurrentUser().getObjectId())){
            viewHolder.sending.setVisibility(View.VISIBLE);
            viewHolder.received.setVisibility(View.GONE);
            checkMyTypeMessage(viewHolder,item);
        }else{
            // Keep the delivered list in sync with the message status
            if (item.getStatus().equals("Delivered")){
                // The contains check keeps each key at most once, even when the same row is bound
                // many times while scrolling.
                if (!delivered.contains(item.getKey())) {
                    delivered.add(item.getKey());
                }
            }else if (delivered.contains(item.getKey())){
                delivered.remove(item.getKey());
            }

            viewHolder.sending.setVisibility(View.GONE);
            viewHolder.received.setVisibility(View.VISIBLE);
            checkUserTypeMessage(viewHolder,item);
            // Sender name and avatar appear only when groupId has fewer than 11 characters. For
            // example, a 10-character id shows them, while an 11-character id takes the else
            // branch and hides them.
            if (groupId.length() < 11){
                viewHolder.nameContact.setVisibility(View.VISIBLE);
                // Senders found in the shared contacts map, keyed by user id, get their username
                // and profile thumbnail. Senders not in the map fall back to the name stored on
                // the message.
                if (SpeakOnContacts.myContacts.get(item.getUserId()) != null){
                    ParseUser user = SpeakOnContacts.myContacts.get(item.getUserId());
                    viewHolder.nameContact.setText(user.getUsername());
                    // A photo is shown only when the thumbnail file exists and its URL is not
                    // empty. In every other case the initials view takes its place.
                    if (user.getParseFile("thumbnail") != null && user.getParseFile("thumbnail").getUrl().length() > 0){
                        viewHolder.imageContant.setVisibility(View.VISIBLE);
                        viewHolder.nullPicture.setVisibility(View.GONE);
                        Glide.with(context).load(user.getParseFile("thumbnail").getUrl())
                            .into(viewHolder.imageContant);
                        // The listener captures the final item of this bind. Because it is set
                        // again on every bind, a recycled row opens the profile of the sender it
                        // now shows.
                        viewHolder.imageContant.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openProfileContact(item.getUserId());
                            }
                        });
                    }else{
                        // Initials come from the first letters of the first two space-separated
                        // words: "ana maria lopez" gives "AM", and "ana" gives "A". The name is
                        // trimmed and split on runs of spaces, so no word is empty; an empty name
                        // shows "...".
                        String[] nombre = user.getString("fullname").trim().split(" +");
                        viewHolder.nullPicture.setVisibility(View.VISIBLE);
                        viewHolder.imageContant.setVisibility(View.GONE);
                        if (user.getString("fullname").trim().length() == 0){
                            viewHolder.nullPicture.setText("...");
                        }else if (nombre.length >= 2){
                            viewHolder.nullPicture.setText((""+nombre[0].substring(0, 1) + nombre[1].substring(0, 1)).toUpperCase());
                        }else{
                            viewHolder.nullPicture.setText(nombre[0].substring(0, 1).toUpperCase());
                        }
                        viewHolder.nullPicture.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openProfileContact(item.getUserId());
                            }
                        });
                    }
                }else{
                    // Uses the same initials rule as the contact branch, but takes the name stored
                    // on the message. That name is also shown as the label.
                    String[] nombre = item.getName().trim().split(" +");
                    viewHolder.nullPicture.setVisibility(View.VISIBLE);
                    viewHolder.imageContant.setVisibility(View.GONE);
                    if (item.getName().trim().length() == 0){
                        viewHolder.nullPicture.setText("...");
                    }else if (nombre.length >= 2){
                        viewHolder.nullPicture.setText((""+nombre[0].substring(0, 1) + nombre[1].substring(0, 1)).toUpperCase());
                    }else{
                        viewHolder.nullPicture.setText(nombre[0].substring(0, 1).toUpperCase());
                    }
                    viewHolder.nameContact.setText(item.getName());
                    viewHolder.nullPicture.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openProfileContact(item.getUserId());
                        }
                    });
                }
            }else{
                // The label text is cleared as well as hidden, so a recycled row never holds a
                // name that belonged to an earlier message.
                viewHolder.nullPicture.setVisibility(View.GONE);
                viewHolder.imageContant.setVisibility(View.GONE);
                viewHolder.nameContact.setVisibility(View.GONE);
                viewHolder.nameContact.setText("");
            }
        }
        // The hook runs last, so a subclass sees the row with all of its views already bound.
        visibleItems(item,convertView);
        return convertView;
    }

    /**
     * Empty hook that is called with the sender's user id when the avatar or initials are tapped.
     * Subclasses override it to open a profile.
     */
    protected void openProfileContact(String userId) {
    }

    /**
     * Binds one of the current user's own messages. The date string is read as a millisecond count
     * and cut to a long, so "1500.7" gives 1500 ms.
     */
    private void checkMyTypeMessage(ViewHolderMessage viewHolder, Message item) {
        double dateSending = Double.parseDouble(item.getDate());
        TimeZone tz = TimeZone.getDefault();
        // The default time zone is switched to UTC only while the Calendar is being created, then
        // put back at once. Other code sees the old default again after this method returns.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis((long)dateSending);
        TimeZone.setDefault(tz);
        if(item.getType().equals("text")){
            viewHolder.audioSending.setVisibility(View.GONE);
            viewHolder.locationSending.setVisibility(View.GONE);
            viewHolder.messageSending.setVisibility(View.VISIBLE);
            viewHolder.pictureSending.setVisibility(View.GONE);
            viewHolder.messageSending.setText(item.getText());
            viewHolder.messageTimeReceived.setVisibility(View.GONE);
            viewHolder.messageTimeSending.setVisibility(View.VISIBLE);
            viewHolder.audioTimeReceived.setVisibility(View.GONE);
            viewHolder.audioTimeSending.setVisibility(View.GONE);
            // A status of "Delivered" shows the sent label before the time. Any other status,
            // including an unknown one, shows the seen label.
            if (item.getStatus().equals("Delivered")){
                viewHolder.messageTimeSending.setText(context.getString(R.string.sent_message)
                        + " " + simpleDateFormat.format(calendar.getTime()));
            }else{
                viewHolder.messageTimeSending.setText(context.getString(R.string.seen_message)
                        + " " + simpleDateFormat.format(calendar.getTime()));
            }
        }else if(item.getType().equals("audio")){
            viewHolder.audioSending.setVisibility(View.VISIBLE);
            viewHolder.messageSending.setVisibility(View.GONE);
            viewHolder.pictureSending.setVisibility(View.GONE);
            viewHolder.locationSending.setVisibility(View.GONE);
            // The duration is counted in seconds. For example, 75 gives 75000 ms, which is 1
            // minute and 75 - 60 = 15 seconds, shown as "01:15". The progress bar's maximum is the
            // same count in seconds.
            long millis = item.getAudio_duration()*1000;
            String tiempo = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(millis),
                    TimeUnit.MILLISECONDS.toSeconds(millis) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
            );
            viewHolder.audioSendingProgress.setMax(item.getAudio_duration());
            viewHolder.audioSendingDuration.setText(tiempo);
            // Every bind resets the control to the play icon, so a recycled row does not keep a
            // pause state from another message.
            viewHolder.audioSendingControl.setImageResource(R.drawable.play);
            viewHolder.messageTimeReceived.setVisibility(View.GONE);
            viewHolder.messageTimeSending.setVisibility(View.GONE);
            viewHolder.audioTimeReceived.setVisibility(View.GONE);
            viewHolder.audioTimeSending.setVisibility(View.VISIBLE);
            if (item.getStatus().equals("Delivered")){
                viewHolder.audioTimeSending.setText(context.getString(R.string.sent_message)
                        + " " + simpleDateFormat.format(calendar.getTime()));
            }else{
                viewHolder.audioTimeSending.setText(context.getString(R.string.seen_message)
                        + " " + simpleDateFormat.format(calendar.getTime()));
            }
        }else if(item.getType().equals("video")){
            viewHolder.audioSending.setVisibility(View.GONE);
            viewHolder.messageSending.setVisibility(View.GONE);
            viewHolder.locationSending.setVisibility(View.GONE);
            viewHolder.pictureSending.setVisibility(View.VISIBLE);
            // The thumbnail loads only when the string is non-null and not empty. Otherwise the
            // existing comment below explains how the image is cleared.
            if (item.getThumbnail() != null && item.getThumbnail().length() > 0) {
                Glide.with(getContext()).load(item.getThumbnail())
                        .into(viewHolder.pictureSending);
            }else{
                // These calls cancel a load still pending for a recycled row and clear whatever
                // image it still holds when the message has no thumbnail.
                Glide.clear(viewHolder.pictureSending);
                viewHolder.pictureSending.setImageDrawable(null);
                viewHolder.pictureSending.setImageResource(0);
            }
            viewHolder.messageTimeReceived.setVisibility(View.GONE);
            viewHolder.messageTimeSending.setVisibility(View.GONE);
            viewHolder.audioTimeReceived.setVisibility(View.GONE);
            viewHolder.audioTimeSending.setVisibility(View.GONE);
        }else if(item.getType().equals("picture")){
            viewHolder.audioSending.setVisibility(View.GONE);
            viewHolder.messageSending.setVisibility(View.GONE);
            viewHolder.locationSending.setVisibility(View.GONE);
            viewHolder.pictureSending.setVisibility(View.VISIBLE);
            if (item.getThumbnail() != null && item.getThumbnail().length() > 0) {
                Glide.with(getContext()).load(item.getThumbnail())
                        .into(viewHolder.pictureSending);
            }else{
                Glide.clear(viewHolder.pictureSending);
                viewHolder.pictureSending.setImageDrawable(null);
                viewHolder.pictureSending.setImageResource(0);
            }
            viewHolder.messageTimeReceived.setVisibility(View.GONE);
            viewHolder.messageTimeSending.setVisibility(View.GONE);
            viewHolder.audioTimeReceived.setVisibility(View.GONE);
            viewHolder.audioTimeSending.setVisibility(View.GONE);
        }else if(item.getType().equals("location")){
            viewHolder.audioSending.setVisibility(View.GONE);
            viewHolder.messageSending.setVisibility(View.GONE);
            viewHolder.pictureSending.setVisibility(View.GONE);
            viewHolder.locationSending.setVisibility(View.VISIBLE);
            if (item.getThumbnail() != null && item.getThumbnail().length() > 0) {
                Glide.with(getContext()).load(item.getThumbnail())
                        .into(viewHolder.locationSending);
            }else{
                Glide.clear(viewHolder.locationSending);
                viewHolder.locationSending.setImageDrawable(null);
                viewHolder.locationSending.setImageResource(0);
            }
            viewHolder.messageTimeReceived.setVisibility(View.GONE);
            viewHolder.messageTimeSending.setVisibility(View.GONE);
            viewHolder.audioTimeReceived.setVisibility(View.GONE);
            viewHolder.audioTimeSending.setVisibility(View.GONE);
        }else{
            viewHolder.audioSending.setVisibility(View.GONE);
            viewHolder.locationSending.setVisibility(View.GONE);
            viewHolder.messageSending.setVisibility(View.VISIBLE);
            viewHolder.pictureSending.setVisibility(View.GONE);

            viewHolder.messageTimeReceived.setVisibility(View.GONE);
            viewHolder.messageTimeSending.setVisibility(View.GONE);
            viewHolder.audioTimeReceived.setVisibility(View.GONE);
            viewHolder.audioTimeSending.setVisibility(View.GONE);

            viewHolder.messageSending.setText(item.getText());
        }
    }

    /**
     * Binds a message from another user. It reads the date the same way as checkMyTypeMessage, and
     * it shows the time without any sent or seen label.
     */
    private void checkUserTypeMessage(ViewHolderMessage viewHolder, Message item) {
        double dateSending = Double.parseDouble(item.getDate());
        TimeZone tz = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis((long)dateSending);
        TimeZone.setDefault(tz);
        if(item.getType().equals("text")){
            viewHolder.audioReceived.setVisibility(View.GONE);
            viewHolder.pictureReceived.setVisibility(View.GONE);
            viewHolder.locationReceived.setVisibility(View.GONE);
            viewHolder.messageReceived.setVisibility(View.VISIBLE);
            // The translation for myLang is shown only when the message is flagged with 1 and the
            // map has that language. Otherwise the original text is shown, for example when the
            // flag is 0 or the language is missing.
            if (item.getNeedsTranslation() == 1 &&
                    item.getTranslations().containsKey(myLang)) {
                viewHolder.messageReceived.setText(item.getTranslations().get(myLang));
            }else{
                viewHolder.messageReceived.setText(item.getText());
            }

            viewHolder.messageTimeReceived.setVisibility(View.VISIBLE);
            viewHolder.messageTimeSending.setVisibility(View.GONE);
            viewHolder.audioTimeReceived.setVisibility(View.GONE);
            viewHolder.audioTimeSending.setVisibility(View.GONE);

            viewHolder.messageTimeReceived.setText(simpleDateFormat.format(calendar.getTime()));
        }else if(item.getType().equals("audio")){
            viewHolder.audioReceived.setVisibility(View.VISIBLE);
            viewHolder.messageReceived.setVisibility(View.GONE);
            viewHolder.pictureReceived.setVisibility(View.GONE);
            viewHolder.locationReceived.setVisibility(View.GONE);
            // Uses the same seconds-to-"mm:ss" conversion as the sending side, so 75 gives
            // "01:15".
            long millis = item.getAudio_duration()*1000;
            String tiempo = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(millis),
                    TimeUnit.MILLISECONDS.toSeconds(millis) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
            );
            viewHolder.audioReceivedDuration.setText(tiempo);
            viewHolder.audioReceivedProgress.setMax(item.getAudio_duration());
            viewHolder.audioReceivedControl.setImageResource(R.drawable.play);
            viewHolder.messageTimeReceived.setVisibility(View.GONE);
            viewHolder.messageTimeSending.setVisibility(View.GONE);
            viewHolder.audioTimeReceived.setVisibility(View.VISIBLE);
            viewHolder.audioTimeSending.setVisibility(View.GONE);

            viewHolder.audioTimeReceived.setText(simpleDateFormat.format(calendar.getTime()));
        }else if(item.getType().equals("video")){
            viewHolder.audioReceived.setVisibility(View.GONE);
            viewHolder.messageReceived.setVisibility(View.GONE);
            viewHolder.locationReceived.setVisibility(View.GONE);
            viewHolder.pictureReceived.setVisibility(View.VISIBLE);
            if (item.getThumbnail() != null && item.getThumbnail().length() > 0) {
                Glide.with(getContext()).load(item.getThumbnail())
                        .into(viewHolder.pictureReceived);
            }else{
                Glide.clear(viewHolder.pictureReceived);
                viewHolder.pictureReceived.setImageDrawable(null);
                viewHolder.pictureReceived.setImageResource(0);
            }
            viewHolder.messageTimeReceived.setVisibility(View.GONE);
            viewHolder.messageTimeSending.setVisibility(View.GONE);
            viewHolder.audioTimeReceived.setVisibility(View.GONE);
            viewHolder.audioTimeSending.setVisibility(View.GONE);
        }else if(item.getType().equals("picture")){
            viewHolder.audioReceived.setVisibility(View.GONE);
            viewHolder.messageReceived.setVisibility(View.GONE);
            viewHolder.locationReceived.setVisibility(View.GONE);
            viewHolder.pictureReceived.setVisibility(View.VISIBLE);
            if (item.getThumbnail() != null && item.getThumbnail().length() > 0) {
                Glide.with(getContext()).load(item.getThumbnail())
                        .into(viewHolder.pictureReceived);
            }else{
                Glide.clear(viewHolder.pictureReceived);
                viewHolder.pictureReceived.setImageDrawable(null);
                viewHolder.pictureReceived.setImageResource(0);
            }
            viewHolder.messageTimeReceived.setVisibility(View.GONE);
            viewHolder.messageTimeSending.setVisibility(View.GONE);
            viewHolder.audioTimeReceived.setVisibility(View.GONE);
            viewHolder.audioTimeSending.setVisibility(View.GONE);
        }else if(item.getType().equals("location")){
            viewHolder.audioReceived.setVisibility(View.GONE);
            viewHolder.messageReceived.setVisibility(View.GONE);
            viewHolder.pictureReceived.setVisibility(View.GONE);
            viewHolder.locationReceived.setVisibility(View.VISIBLE);
            if (item.getThumbnail() != null && item.getThumbnail().length() > 0) {
                Glide.with(getContext()).load(item.getThumbnail())
                        .into(viewHolder.locationReceived);
            }else{
                // A location with no thumbnail loads a Google static map at zoom 18 and 300x300
                // pixels, centred on the message's latitude and longitude, with a red marker at
                // that same point.
                String url = "http://maps.google.com/maps/api/staticmap?center="+item.getLatitude()+","+item.getLongitude()+"&zoom=18&size=300x300&sensor=false&markers=color:red%7C"+item.getLatitude() +"," +item.getLongitude();
                Glide.with(getContext()).load(url)
                        .into(viewHolder.locationReceived);
            }
            viewHolder.messageTimeReceived.setVisibility(View.GONE);
            viewHolder.messageTimeSending.setVisibility(View.GONE);
            viewHolder.audioTimeReceived.setVisibility(View.GONE);
            viewHolder.audioTimeSending.setVisibility(View.GONE);
        }else{
            viewHolder.pictureReceived.setVisibility(View.GONE);
            viewHolder.audioReceived.setVisibility(View.GONE);
            viewHolder.locationReceived.setVisibility(View.GONE);
            viewHolder.messageReceived.setVisibility(View.VISIBLE);
            viewHolder.messageTimeReceived.setVisibility(View.GONE);
            viewHolder.messageTimeSending.setVisibility(View.GONE);
            viewHolder.audioTimeReceived.setVisibility(View.GONE);
            viewHolder.audioTimeSending.setVisibility(View.GONE);
            if (item.getNeedsTranslation() == 1 &&
                    item.getTranslations().containsKey(myLang)) {
                viewHolder.messageReceived.setText(item.getTranslations().get(myLang));
            }else{
                viewHolder.messageReceived.setText(item.getText());
            }
        }
    }

    /**
     * The message is removed from the list passed to the constructor, and the list view is then
     * told to redraw.
     */
    @Override
    public void remove(Message message) {
        myList.remove(message);
        notifyDataSetChanged();
    }
    /**
     * Clears every selection without calling notifyDataSetChanged, so rows keep their look until
     * the next redraw.
     */
    public void removeSelection() {
        mSelectedItemsIds.clear();
    }
    public void toggleSelection(int position) {
        // get returns false for a position that is missing, so the first toggle selects a row and
        // the second one deselects it.
        selectView(position, !mSelectedItemsIds.get(position));
    }
    /**
     * Selection is keyed by position, not by message. Removing or inserting messages shifts the
     * rows without moving the stored positions.
     */
    public void selectView(int position, boolean value) {
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);
        notifyDataSetChanged();
    }
    /**
     * Returns the live array and not a copy, so the caller sees later changes and can change it
     * directly.
     */
    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }
    /**
     * Empty hook that is called at the end of each getView with the bound message and its row
     * view.
     */
    protected void visibleItems(Message mensaje, View vista){
    }
}
