/*
 * Shows a troubleshooting screen with two reason texts, each carrying a "Tap here" link. The first
 * link opens the rule-adding screen. The second link and a separate button both open the system
 * details page for this app. onCreate inflates the layout and sets up the toolbar before it looks
 * up the text views, then passes each text and its click action to setTapHereLink.
 */
package com.dranorio;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/** Activity di troubleshooting */
public class TroubleshootActivity extends AppCompatActivity {

    /**
     * The two reason text views, assigned in onCreate after the layout is inflated.
     */
    TextView moReason_1, moReason_2;
    /**
     * setTapHereLink searches each reason string for this exact literal, case included, so the
     * string resource text must contain it for a link to appear.
     */
    private static final String TAP_HERE = "Tap here";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_troubleshoot);
        // Must run after setContentView, because setupToolbar finds its views in this layout.
        setupToolbar(getString(R.string.troubleshoot));

        moReason_1 = findViewById(R.id.txtReason1);
        moReason_2 = findViewById(R.id.txtReason2);

        setTapHereLink(moReason_1, getString(R.string.reason_1), new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(TroubleshootActivity.this, AddRuleActivity.class);
                startActivity(intent);
            }
        });

        setTapHereLink(moReason_2, getString(R.string.reason_2), new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openAppSettings();
            }
        });

        View moBtnOpenAppSettings = findViewById(R.id.btnOpenAppSettings);
        moBtnOpenAppSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAppSettings();
            }
        });

    }

    /**
     * Wraps the text in a SpannableString and attaches the action to the first occurrence of
     * TAP_HERE only. For example, in "No rule? Tap here", indexOf returns 9, so the span covers 9
     * to 17. If the phrase is absent, indexOf returns -1 and the text is shown plain. The movement
     * method is set either way, and without LinkMovementMethod a ClickableSpan receives no taps.
     */
    private void setTapHereLink(TextView view, String text, ClickableSpan action) {
        SpannableString ss = new SpannableString(text);
        int start = text.indexOf(TAP_HERE);
        if (start >= 0) {
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the link from
            // becoming part of it.
            ss.setSpan(action, start, start + TAP_HERE.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(ss);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI with this app's package name tells the settings screen which app's
        // details to show.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    /** Imposta toolbar con back icon */
    public void setupToolbar(String aStTitle) {
        // Finds the toolbar in the current layout, so the activity's content view must already be
        // set.
        Toolbar moToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(moToolbar);

        ImageButton mimgNavigation = findViewById(R.id.navigationicon);
        mimgNavigation.setImageResource(R.drawable.ic_back);
        mimgNavigation.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The back icon behaves the same as the system back action.
                        onBackPressed();
                    }
                });

        TextView mTxtToolbarTitle = findViewById(R.id.toolbar_title);
        // TextUtils.isEmpty treats null and "" alike, so both take the else branch.
        if (!TextUtils.isEmpty(aStTitle)) {
            mTxtToolbarTitle.setText(aStTitle);
            mTxtToolbarTitle.setVisibility(View.VISIBLE);
        } else {
            // With no title, the title view is removed and the toolbar gets a fully transparent
            // background.
            moToolbar.setBackgroundColor(Color.TRANSPARENT);
            mTxtToolbarTitle.setVisibility(View.GONE);
        }
    }
}
