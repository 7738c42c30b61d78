package com.dranorio;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.dranorio.manager.SharedPreferenceManager;

/**
 * Explains and asks for what forwarding needs: reading and sending SMS, reading contacts and
 * notification access. Each permission still missing stays on the screen with its Grant button;
 * Continue records the agreement and goes on to the terms, or home once they are agreed.
 */
public class PermissionApprovalActivity extends AppCompatActivity {

    private static final int REQUEST_PERMISSIONS = 1002;
    static final String[] SMS_PERMISSIONS = {Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS};
    static final String[] CONTACT_PERMISSIONS = {Manifest.permission.READ_CONTACTS};

    LinearLayout moLlPermissionItems;
    SharedPreferenceManager moSharedPreferenceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_approval);
        moSharedPreferenceManager = new SharedPreferenceManager(this);
        moLlPermissionItems = findViewById(R.id.llPermissionItems);

        Button loBtnContinue = findViewById(R.id.btnContinue);
        loBtnContinue.setOnClickListener(v -> {
            moSharedPreferenceManager.setAgreement(true);
            Intent intent;
            if (!moSharedPreferenceManager.isAgree()) {
                intent = new Intent(this, TermsAndConditionsActivity.class);
            } else {
                intent = new Intent(this, HomeActivity.class);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        });

        if (!RuleDetailActivity.hasPermissions(this, SMS_PERMISSIONS) || !RuleDetailActivity.hasPermissions(this, CONTACT_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_SMS,
                    Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS}, REQUEST_PERMISSIONS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showMissingPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        showMissingPermissions();
    }

    void showMissingPermissions() {
        moLlPermissionItems.removeAllViews();
        if (!RuleDetailActivity.hasPermissions(this, SMS_PERMISSIONS)) {
            addItem(R.drawable.message, R.string.read_send_sms, R.string.read_send_sms_desc,
                    v -> ActivityCompat.requestPermissions(this, SMS_PERMISSIONS, REQUEST_PERMISSIONS));
        }
        if (!RuleDetailActivity.hasPermissions(this, CONTACT_PERMISSIONS)) {
            addItem(R.drawable.contact, R.string.access_contact, R.string.access_contact_desc,
                    v -> ActivityCompat.requestPermissions(this, CONTACT_PERMISSIONS, REQUEST_PERMISSIONS));
        }
        if (!HomeActivity.isNotificationServiceEnabled(this)) {
            addItem(R.drawable.ic_notification, R.string.read_notification, R.string.read_notification_desc,
                    v -> startActivity(new Intent(HomeActivity.ACTION_NOTIFICATION_LISTENER_SETTINGS)));
        }
    }

    private void addItem(int iconRes, int titleRes, int descRes, View.OnClickListener onGrant) {
        View itemView = LayoutInflater.from(this).inflate(R.layout.item_permission, moLlPermissionItems, false);
        ((ImageView) itemView.findViewById(R.id.imgIcon)).setImageResource(iconRes);
        ((TextView) itemView.findViewById(R.id.txtTitle)).setText(titleRes);
        ((TextView) itemView.findViewById(R.id.txtDesc)).setText(descRes);
        itemView.findViewById(R.id.btnGrant).setOnClickListener(onGrant);
        moLlPermissionItems.addView(itemView);
    }
}
