/*
 * Holds references to one chat row's views: title, description, circular icon, counter, date,
 * placeholder, protection icon, group box and member count. It has only public fields, each null
 * until assigned.
 */
package me.tordatix.speakon.structures;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

public class ViewHolderChats {

    public TextView tvTitle;
    public TextView tvDescription;
    public CircleImageView ivIcon;
    public  TextView recentCounter;
    public TextView recentDate;
    public TextView nullPicture;
    public ImageView isProtected;
    public LinearLayout isAGroup;
    public TextView totalMembers;


}
