package me.tordatix.speakon;

/**
 * Shows the privacy notice on TermsActivity's screen.
 */
public class PrivacyActivity extends TermsActivity {

    public PrivacyActivity() {
        title = R.string.privacy_title;
        text = R.string.privacy_text;
    }
}
