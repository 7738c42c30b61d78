package com.dranorio;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dranorio.manager.SharedPreferenceManager;

/**
 * Launcher: opens the first onboarding step that is not done yet, or home when all are, and
 * closes itself.
 */
public class SplashScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferenceManager loSharedPreferenceManager = new SharedPreferenceManager(this);
        Intent intent;
        if (loSharedPreferenceManager.getAccountName() == null) {
            intent = new Intent(this, GoogleSignInActivity.class);
        } else if (!loSharedPreferenceManager.getInfoRead()) {
            intent = new Intent(this, InformationActivity.class);
        } else if (!loSharedPreferenceManager.getAgreement()) {
            intent = new Intent(this, AgreementActivity.class);
        } else if (!loSharedPreferenceManager.isAgree()) {
            intent = new Intent(this, TermsAndConditionsActivity.class);
        } else {
            intent = new Intent(this, HomeActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
