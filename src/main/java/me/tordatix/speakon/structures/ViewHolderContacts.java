/*
 * Holds references to one contact row's views, including a circular icon, a placeholder, an
 * options icon and an invite icon. It has only public fields, each null until assigned.
 */
package me.tordatix.speakon.structures;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

public class ViewHolderContacts {

    public TextView tvTitle;
    public TextView tvDescription;
    public CircleImageView ivIcon;
    public TextView nullPicture;
    public LinearLayout contentData;
    public ImageView iconOpt;
    public ImageView inviteContact;
    public LinearLayout divider;
}
