package com.dranorio;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranorio.adapters.ContactListAdapter;
import com.dranorio.manager.SharedPreferenceManager;
import com.dranorio.models.ContactList;
import com.dranorio.utils.Common;
import com.dranorio.utils.DatabaseManagerRealm;
import com.dranorio.utils.GetTokenAndSendEmail;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

import java.util.ArrayList;

/**
 * Form for a new rule. A valid rule is stored switched on, a backup is queued, and the user goes
 * back home, or first to the e-mail setup when the rule mails and no account sends yet.
 */
public class AddRuleActivity extends AppCompatActivity {

    private static final int RC_SIGN_IN = 123;
    RuleForm moRuleForm;
    SharedPreferenceManager moSharedPreferenceManager;
    GoogleSignInClient mGoogleSignInClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_rule);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.add_rule_title);
        ImageButton loBtnBack = findViewById(R.id.navigationicon);
        loBtnBack.setImageResource(R.drawable.ic_back);
        loBtnBack.setOnClickListener(v -> onBackPressed());

        moSharedPreferenceManager = new SharedPreferenceManager(this);
        moRuleForm = new RuleForm(findViewById(android.R.id.content));
        findViewById(R.id.btnSave).setOnClickListener(v -> saveRule());
    }

    void saveRule() {
        if (!moRuleForm.validate()) return;
        RuleForm f = moRuleForm;
        new DatabaseManagerRealm(this).insertRule(this, f.text(f.etRuleName), f.text(f.etSenderNumber),
                f.text(f.etSenderName), f.text(f.etFilterWord), f.text(f.etReceiverNumber),
                f.text(f.etReceiverName), f.simSlot(), 0, f.text(f.etEmail));
        Common.triggerImmediateBackup(this);
        if (!TextUtils.isEmpty(f.text(f.etEmail)) && moSharedPreferenceManager.getAccountName() == null) {
            mGoogleSignInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.google_key))
                    .requestEmail()
                    .build());
            Common.displayEmailSetupDialog(this, moSharedPreferenceManager, mGoogleSignInClient);
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            try {
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                if (account != null) {
                    moSharedPreferenceManager.setAccountName(account.getEmail());
                    GetTokenAndSendEmail.sendEmailWithToken(this, moSharedPreferenceManager.getAccountName(), getString(R.string.test_email_content) + Common.getSentByText(this), "", "", 0);
                    Common.displayEmailSetupDialog(this, moSharedPreferenceManager, mGoogleSignInClient);
                }
            } catch (ApiException e) {
                com.dranorio.utils.Log.i("AddRuleActivity", "signInResult:failed code=" + e.getStatusCode());
            }
        }
        if (requestCode == 7894) {
            GetTokenAndSendEmail.sendEmailWithToken(this, moSharedPreferenceManager.getAccountName(), getString(R.string.test_email_content) + Common.getSentByText(this), "", "", 0);
        }
    }

    /**
     * The rule fields of layout_rule_form, shared with RuleProfile: contact suggestions while a
     * number or name is typed, and the checks of a rule's values.
     */
    public static class RuleForm {
        final Context moContext;
        public final EditText etRuleName, etSenderNumber, etSenderName, etFilterWord, etReceiverNumber, etReceiverName, etEmail;
        final RadioGroup moRgSimSlot;
        final RecyclerView moRcContacts;
        final ArrayList<ContactList> moContacts = new ArrayList<>();
        EditText moPickNumber, moPickName;
        boolean mbFilling;

        public RuleForm(View root) {
            moContext = root.getContext();
            etRuleName = root.findViewById(R.id.etRuleName);
            etSenderNumber = root.findViewById(R.id.etSenderNumber);
            etSenderName = root.findViewById(R.id.etSenderName);
            etFilterWord = root.findViewById(R.id.etFilterWord);
            etReceiverNumber = root.findViewById(R.id.etReceiverNumber);
            etReceiverName = root.findViewById(R.id.etReceiverName);
            etEmail = root.findViewById(R.id.etEmail);
            moRgSimSlot = root.findViewById(R.id.rgSimSlot);
            moRcContacts = root.findViewById(R.id.rcContacts);
            moRcContacts.setLayoutManager(new LinearLayoutManager(moContext));
            moRcContacts.setAdapter(new ContactListAdapter(moContext, moContacts));
            moRcContacts.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(View view) {
                    view.setOnClickListener(v -> pick(moRcContacts.getChildAdapterPosition(v)));
                }

                @Override
                public void onChildViewDetachedFromWindow(View view) {
                }
            });
            suggestContacts(etSenderNumber, etSenderNumber, etSenderName);
            suggestContacts(etSenderName, etSenderNumber, etSenderName);
            suggestContacts(etReceiverNumber, etReceiverNumber, etReceiverName);
            suggestContacts(etReceiverName, etReceiverNumber, etReceiverName);
        }

        private void suggestContacts(EditText field, EditText number, EditText name) {
            field.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (mbFilling) return;
                    moContacts.clear();
                    if (s.toString().trim().length() > 1 && ContextCompat.checkSelfPermission(moContext,
                            Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        moContacts.addAll(Common.serachContacts(s.toString().trim(), moContext));
                    }
                    moPickNumber = number;
                    moPickName = name;
                    moRcContacts.getAdapter().notifyDataSetChanged();
                    moRcContacts.setVisibility(moContacts.isEmpty() ? View.GONE : View.VISIBLE);
                }
            });
        }

        void pick(int position) {
            if (position < 0 || position >= moContacts.size()) return;
            ContactList loContact = moContacts.get(position);
            fill(moPickNumber, loContact.getContactNumber());
            fill(moPickName, loContact.getContactName());
            moContacts.clear();
            moRcContacts.getAdapter().notifyDataSetChanged();
            moRcContacts.setVisibility(View.GONE);
        }

        public void fill(EditText field, String value) {
            mbFilling = true;
            field.setText(value == null ? "" : value);
            mbFilling = false;
        }

        public String text(EditText field) {
            return field.getText().toString().trim();
        }

        /** 0 for SIM 1, 1 for SIM 2, 2 for the phone's default SIM. */
        public int simSlot() {
            int id = moRgSimSlot.getCheckedRadioButtonId();
            return id == R.id.rbSim1 ? 0 : id == R.id.rbSim2 ? 1 : 2;
        }

        public void setSimSlot(int simSlot) {
            moRgSimSlot.check(simSlot == 0 ? R.id.rbSim1 : simSlot == 1 ? R.id.rbSim2 : R.id.rbSimDefault);
        }

        /** Marks each wrong field with its message; true when the rule can be stored. */
        public boolean validate() {
            boolean lbValid = true;
            if (Common.checkNull(text(etRuleName))) {
                lbValid = error(etRuleName, R.string.error_rule_name);
            }
            if (!Common.checkNull(text(etSenderNumber)) && !Common.isValidPhoneNumber(text(etSenderNumber))) {
                lbValid = error(etSenderNumber, R.string.error_phone_number);
            }
            if (!Common.CheckOneWordString(text(etFilterWord), moContext)) {
                lbValid = error(etFilterWord, R.string.error_filter_word);
            }
            if (Common.checkNull(text(etReceiverNumber)) && Common.checkNull(text(etEmail))) {
                lbValid = error(etReceiverNumber, R.string.error_receiver);
            } else if (!Common.checkNull(text(etReceiverNumber)) && !Common.isValidPhoneNumber(text(etReceiverNumber))) {
                lbValid = error(etReceiverNumber, R.string.error_phone_number);
            }
            if (!Common.checkNull(text(etEmail)) && !Common.isValidEmail(text(etEmail))) {
                lbValid = error(etEmail, R.string.error_email);
            }
            return lbValid;
        }

        private boolean error(EditText field, int message) {
            field.setError(moContext.getString(message));
            return false;
        }
    }
}
