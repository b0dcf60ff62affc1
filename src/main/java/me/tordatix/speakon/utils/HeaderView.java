/*
 * Vertical view built in code: a bold white 20sp title above a white subtitle, each kept to a
 * single line. bindTo fills both.
 */
package me.tordatix.speakon.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Title and subtitle of the collapsing headers of ContactProfileActivity and InfoGroup.
 */
public class HeaderView extends LinearLayout {

    TextView title;
    TextView subtitle;

    public HeaderView(Context context) {
        // Delegates so headers built in code and headers inflated from XML share the same setup.
        this(context, null);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setSingleLine(true);
        subtitle = new TextView(context);
        subtitle.setTextColor(Color.WHITE);
        subtitle.setSingleLine(true);
        // The views are added in this order, so the title always sits above the subtitle.
        addView(title);
        addView(subtitle);
    }

    // An empty subtitle (InfoGroup passes "") hides its line.
    public void bindTo(String title, String subtitle) {
        this.title.setText(title);
        this.subtitle.setText(subtitle);
        this.subtitle.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
    }
}
