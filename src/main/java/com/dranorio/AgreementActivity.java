package com.dranorio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows terms with accept and decline buttons. Accepting asks for confirmation before opening
 * PermissionApprovalActivity. Declining closes the app's activities.
 */
public class AgreementActivity extends AppCompatActivity {
    Button moBtnOk;
    Button moBtnCancel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        moBtnOk = findViewById(R.id.btnOk);

        moBtnCancel = findViewById(R.id.btnCancel);

        moBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Not cancelable, so only a button closes it. The positive button carries the
                // cancel label and just dismisses; the negative one carries the ok label and
                // proceeds.
                AlertDialog loDialog = new AlertDialog.Builder(AgreementActivity.this, R.style.AlertDialogTheme)
                        .setTitle(AgreementActivity.this.getString(R.string.caution))
                        .setMessage(AgreementActivity.this.getString(R.string.caustion_message))
                        .setCancelable(false)

                        .setPositiveButton(AgreementActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })

                        .setNegativeButton(AgreementActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                dialog.cancel();
                                Intent intent = new Intent(AgreementActivity.this, PermissionApprovalActivity.class);
                                AgreementActivity.this.startActivity(intent);

                            }
                        })

                        .create();
                // The colour is set in onShow because the dialog's buttons do not exist until it
                // is shown.
                loDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        loDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.dialog_button_color));

                    }
                });

                loDialog.show();



            }
        });

        moBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes this activity and every activity below it in the task.
                finishAffinity();
            }
        });
    }
}
