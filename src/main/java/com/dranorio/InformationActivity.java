/*
 * Shows an information screen and records in shared preferences that the information has been read
 * as soon as the screen is created, so the flag is set even if the user leaves without pressing a
 * button. Each of its two buttons opens another screen in a fresh task. The previous button goes
 * back to Google sign-in, and the done button moves on to permission approval.
 */
package com.dranorio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.dranorio.manager.SharedPreferenceManager;

public class InformationActivity extends AppCompatActivity
{
    SharedPreferenceManager moSharedPreferenceManager;

    Button btnDone;
    Button btnPrev;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        moSharedPreferenceManager = new SharedPreferenceManager(this);
        btnDone = findViewById(R.id.btnDone);
        btnPrev = findViewById(R.id.btnPrev);

        moSharedPreferenceManager.setInfoRead(true);
        btnPrev.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InformationActivity.this, GoogleSignInActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // With NEW_TASK and CLEAR_TASK the current task, this screen included, is cleared,
                // so back cannot return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        btnDone.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(InformationActivity.this, PermissionApprovalActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // The same flags apply here, so permission approval becomes the only screen in its
                // new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });


    }

}
