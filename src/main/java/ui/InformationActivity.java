package ui;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.dortetor.AppPreferences;
import app.feed.FeedCalendar;

import eu.incomedia.dortetor.R;

import java.util.Calendar;

public class InformationActivity extends AppCompatActivity implements View.OnClickListener {

    /* ------------------------------------------------------------------------- */
    /* Activity State Management */
    /* ------------------------------------------------------------------------- */

    @Override
    protected void onStart() {
        super.onStart();

        final TextView versionView = (TextView) findViewById(R.id.info_version);
        final TextView copyrightView = (TextView) findViewById(R.id.info_copyright);
        final TextView promoView = (TextView) findViewById(R.id.info_promo);

        final Resources resources = getResources();

        // If the package lookup fails, the version view is left empty rather than showing only the
        // prefix.
        String version = "";
        try {
            String prefix = resources.getString(R.string.activity_info_version) + " ";
            version = prefix + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        versionView.setText(version);

        promoView.setText(resources.getString(R.string.activity_info_promo));

        int year = new FeedCalendar().get(Calendar.YEAR);
        copyrightView.setText("Copyright " + year + " Example Labs");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);

        final AppPreferences preferences = AppPreferences.getInstance(this);
        TextView textView = (TextView)findViewById(R.id.info_regid);
        if (textView != null) {
            String id = preferences.getRegistrationId();
            // A missing id is shown as the literal text "null".
            textView.setText("Registration Id: " + ((id == null) ? "null" : id));
        }

        textView = (TextView)findViewById(R.id.info_regcode);
        if (textView != null) {
            int code = preferences.getRegistrationCode();
            textView.setText("Registration Code: " + code);
        }

        ImageView imageView = (ImageView)findViewById(R.id.info_image);
        if (imageView != null) {
            imageView.setOnClickListener(this);
        }

        String privacyURL = "<a href=\"https://www.vendor.example/privacy\">https://www.vendor.example/privacy</a>";
        String privacyText = getResources().getString(R.string.privacy_policy)+": "+privacyURL;
        TextView tv = (TextView) findViewById(R.id.info_privacy);
        // Android N and later use the flag-taking fromHtml with legacy mode. Older versions fall
        // back to the single-argument form, so the anchor text renders the same way on both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tv.setText(Html.fromHtml(privacyText, Html.FROM_HTML_MODE_LEGACY));
        } else {
            tv.setText(Html.fromHtml(privacyText));
        }
    }

    /* ------------------------------------------------------------------------- */
    /* Button Action Implementations */
    /* ------------------------------------------------------------------------- */

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.info_image:
                clickCount++;
                // The debug view appears exactly on the tenth tap. Later taps keep counting but
                // change nothing.
                if (clickCount == 10) {
                    View view = findViewById(R.id.info_debug);
                    view.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Held per instance, so the count starts again at zero whenever the activity is recreated.
     */
    private int clickCount = 0;
}
