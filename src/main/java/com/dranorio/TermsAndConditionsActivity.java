/*
 * Shows the terms of use and records the user's agreement. The IsFromRegistration extra chooses
 * the layout: true loads the version without the footer, and anything else loads the footer
 * version. Agreeing opens the home screen in a fresh task and stores the agreement, while refusing
 * asks for confirmation and then closes this screen. A nested background task can fetch a URL and
 * store a free SMS count after parsing its JSON reply.
 */
package com.dranorio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dranorio.manager.SharedPreferenceManager;
import com.dranorio.utils.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class TermsAndConditionsActivity extends AppCompatActivity
{
    Button moBtnAgree;
    Button moBtnDoNotAgree;
    TextView moEnd;
    SharedPreferenceManager moSharedPreferenceManager;

    /**
     * True only when the launching intent carried IsFromRegistration set to true.
     */
    boolean mbIsActivity = false;
    private static final String TAG = TermsAndConditionsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A missing intent or extras bundle leaves the flag false.
        if(getIntent() != null && getIntent().getExtras() != null)
        {
            mbIsActivity = getIntent().getExtras().getBoolean("IsFromRegistration", false);
        }

        if(mbIsActivity)
            setContentView(R.layout.activity_terms_and_conditions_no_footer);
        else
            setContentView(R.layout.activity_terms_and_conditions);

        setupToolbar(getString(R.string.terms_usage));

        moSharedPreferenceManager = new SharedPreferenceManager(this);
        moEnd = findViewById(R.id.txtend);
        moBtnDoNotAgree = findViewById(R.id.btnDoNotAgree);
        moBtnAgree = findViewById(R.id.btnAgree);
        moBtnAgree.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(TermsAndConditionsActivity.this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // NEW_TASK with CLEAR_TASK starts home in a fresh task that drops this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                // The agreement is saved after the home screen has been started.
                moSharedPreferenceManager.setAgree(true);
            }
        });
        moBtnDoNotAgree.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This dialog is not cancelable, so a back press or an outside tap cannot close
                // it. The positive button, labelled no, only dismisses it, and the negative
                // button, labelled yes, finishes this screen.
                AlertDialog loDialog = new AlertDialog.Builder(TermsAndConditionsActivity.this, R.style.AlertDialogTheme)
                        .setMessage(getString(R.string.do_not_agree_pop))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.no), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.dismiss();
                                dialog.cancel();
                                TermsAndConditionsActivity.this.finish();
                            }
                        })
                        .create();

                // Dialog buttons exist only once the dialog is shown, so the positive button is
                // recoloured in the show listener.
                loDialog.setOnShowListener(new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(DialogInterface dialog)
                    {
                        Button okButton = loDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        okButton.setTextColor(getResources().getColor(R.color.dialog_button_color));
                    }
                });
                loDialog.show();
            }
        });
    }

    /**
     * Installs the toolbar as the action bar and routes the navigation button to back handling; an
     * empty title hides the title and makes the toolbar background transparent.
     */
    public void setupToolbar(String str)
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ImageButton mbtnBack = findViewById(R.id.navigationicon);
        mbtnBack.setImageResource(R.drawable.ic_back);

        mbtnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        TextView moToolTitle = findViewById(R.id.toolbar_title);

        if (!TextUtils.isEmpty(str))
        {
            moToolTitle.setText(str);
            moToolTitle.setVisibility(View.VISIBLE);
        }
        else
        {
            toolbar.setBackgroundColor(Color.TRANSPARENT);
            moToolTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the URL given as the first argument on a background thread, then parses the reply on
     * the main thread.
     */
    protected class GetFreeMessageCount extends AsyncTask<String, Void, String>
    {
        @Override
        public String doInBackground(String... urls)
        {
            try
            {
                URL url = new URL(urls[0]);
                URLConnection urlConnection = url.openConnection();
                InputStream in = urlConnection.getInputStream();
                BufferedReader responseStreamReader =
                        new BufferedReader(new InputStreamReader(in));
                String line;
                // Returns only the first line of the response; an empty body or any exception
                // gives null.
                while ((line = responseStreamReader.readLine()) != null)
                {
                    return line;
                }
            }
            catch (Exception e)
            {
                // Log exception
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            Log.i(TAG, "Result:" + result);
            try {
                // A null result makes this constructor throw, which lands in the catch below.
                JSONObject jsonObject = new JSONObject(result);

                Log.i(TAG, jsonObject.toString());
                Log.i(TAG, "Code: " + jsonObject.getString("code"));
                Log.i(TAG, "message: " + jsonObject.getString("message"));
                Log.i(TAG, "forwarding: " + jsonObject.getString("forwarding"));

                // The forwarding value may be a nested object or a string holding one, since
                // getString returns its text either way. Its freesms value must parse as an
                // integer, or the catch is taken.
                String freemessage = jsonObject.getString("forwarding");

                JSONObject forwarding = new JSONObject(freemessage);
                Log.i(TAG, "freesms: " + forwarding.getString("freesms"));
                Integer.parseInt(forwarding.getString("freesms"));

                // Reached only when all the parsing above has succeeded.
                moSharedPreferenceManager.setFreeSMSCount(25);

            }
            catch(Throwable t)
            {
                // Any parsing failure ends here and leaves the stored count unchanged.
                Log.i("My App", "Could not parse malformed JSON: \"" + result + "\"");
            }
        }
    }
}
