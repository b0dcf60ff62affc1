/*
 * Holds references to one message row's views, with a sending and a received copy of each kind:
 * text with time, picture, location, and audio with duration, progress bar, control and time. It
 * also holds a contact name, a contact image and a placeholder. It has no methods, and every field
 * stays null until something assigns it.
 */
package me.tordatix.speakon.structures;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ViewHolderMessage {
    public TextView messageReceived;
    public TextView messageTimeReceived;
    public TextView messageSending;
    public TextView messageTimeSending;
    public ImageView pictureSending;
    public ImageView pictureReceived;
    public LinearLayout received;
    public LinearLayout sending;
    public TextView nullPicture;
    public ImageView locationSending;
    public ImageView locationReceived;
    public LinearLayout audioSending ;
    public LinearLayout audioReceived;
    public TextView audioSendingDuration;
    public TextView audioReceivedDuration;
    public ProgressBar audioSendingProgress;
    public ProgressBar audioReceivedProgress;
    public ImageView audioSendingControl;
    public ImageView audioReceivedControl ;
    public TextView nameContact;
    public TextView audioTimeSending;
    public TextView audioTimeReceived;
    public ImageView imageContant;



}
