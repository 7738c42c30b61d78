/*
 * Sends an email through the Gmail API on a background thread and records any failure against a
 * history entry. sendEmailWithToken first checks connectivity and a stored account name. It then
 * gives a single task to a one-shot executor, which fetches an OAuth token for the gmail.send
 * scope and passes it to SendMessage.sendEmail. Failures write status 0 and a reason to history
 * record latestHistoryId through DatabaseManagerRealm. When Google needs the user to act,
 * showNotificationEmail posts a notification, unless an activity context can launch the consent
 * screen itself.
 */
package com.dranorio.utils;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.dranorio.AddRuleActivity;
import com.dranorio.AppGlobal;
import com.dranorio.HomeActivity;
import com.dranorio.R;
import com.dranorio.RuleDetailActivity;
import com.dranorio.SendMessage;
import com.dranorio.manager.SharedPreferenceManager;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.services.gmail.model.Message;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.MessagingException;

public class GetTokenAndSendEmail {

    private static final String TAG = "GetTokenAndSendEmail";
    /**
     * This method use to send an email.
     *
     * @param moContext  for Context.
     * @param moEmail    for email id of user.
     * @param moMessage  for Message.
     * @param moNumber   for get sender info.
     * @param moDateTime for date time of message.
     */
    public static void sendEmailWithToken(
      final Context moContext, final String moEmail, final String moMessage, final String moNumber, final String moDateTime, int latestHistoryId) {

        // Log here is this package's own Log class, which writes only when its BUILD is Debug; the
        // android.util.Log call below always reaches logcat.
        Log.i(TAG, "sendEmailWithToken");
        final SharedPreferenceManager moSharedPreferenceManager = new SharedPreferenceManager(moContext);
        DatabaseManagerRealm moDatabaseManagerRealm = new DatabaseManagerRealm(moContext);

        // Checked before anything is queued, so with no network or no account name the history
        // record is marked with status 0 and a reason and nothing else happens.
        if (!Common.checkInterNet(moContext) || moSharedPreferenceManager.getAccountName() == null) {
            android.util.Log.d(TAG, "sendEmailWithToken: Failed internet connection");
            moDatabaseManagerRealm.updateHistoryStatusForEmail(latestHistoryId, 0, "No internet connection");

            return;
        }

        final Message voMessage = new Message();
        Log.i(TAG, "sendEmailWithToken1");

        //This is the object you use to manage threads.
        ExecutorService moExecutor = Executors.newSingleThreadExecutor();

        // Fetching the token and sending are blocking network calls, so they run on the executor's
        // thread; this method returns before either finishes.
        moExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Requests an access token for the stored account limited to sending mail;
                    // when consent or account changes are needed it throws
                    // UserRecoverableAuthException, handled by the outer catches.
                    String token = GoogleAuthUtil.getToken(moContext, moSharedPreferenceManager.getAccountName(), "oauth2:https://www.googleapis.com/auth/gmail.send");

                    Log.i(TAG, "Token:" + token);
                    // A null token ends the task without writing to the history record.
                    if (token != null) {


                        try {

                            // The inner try keeps send failures (MessagingException, IOException)
                            // apart from token failures; both paths record the exception message
                            // as the reason.
                            Message voMessage = SendMessage.sendEmail(moContext, moSharedPreferenceManager.getAccountName(), moEmail, token, moMessage, moNumber, moDateTime, latestHistoryId);
                            Log.i(TAG, "Before Email ");

                            // A toast is shown only when the caller is one of these three
                            // activities, so the cast to Activity for runOnUiThread holds; any
                            // other context sends without visible feedback.
                            if (moContext instanceof AddRuleActivity || moContext instanceof RuleDetailActivity || moContext instanceof HomeActivity) {
                                if (voMessage != null) {
                                    Log.i(TAG, "Email Success");


                                    ((Activity) moContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            Toast.makeText(moContext, "Test email send successfully.", Toast.LENGTH_LONG).show();

                                        }
                                    });
                                }
                            }
                        } catch (MessagingException e) {
                            Log.i(TAG, "MessagingException e1 " + e.getMessage());
                            moDatabaseManagerRealm.updateHistoryStatusForEmail(latestHistoryId, 0, e.getMessage());
                            e.printStackTrace();
                        } catch (IOException e) {
                            Log.i(TAG, "IOException e2 " + e.getMessage());
                            moDatabaseManagerRealm.updateHistoryStatusForEmail(latestHistoryId, 0, e.getMessage());
                            e.printStackTrace();
                        }


                    }
                } catch (UserRecoverableAuthException e) {
                    // Caught before the general GoogleAuthException handler so the recoverable
                    // case gets its own branch.
                    Log.i(TAG, "UserRecoverableAuthException e3" + e.getMessage());
                    // For "NeedRemoteConsent" with a context other than AppGlobal, the consent
                    // intent carried by the exception is launched and the history record is left
                    // as it is. Every other case falls back to a notification plus a failure
                    // status.
                    if (e.getMessage().equals("NeedRemoteConsent")) {

                        if (!(moContext instanceof AppGlobal)) {
                            ((Activity) moContext).startActivityForResult(e.getIntent(), 7894);
                        } else {

                            showNotificationEmail(moContext);
                            moDatabaseManagerRealm.updateHistoryStatusForEmail(latestHistoryId, 0, moContext.getString(R.string.google_account_setting_updated));
                        }
                    } else {
                        showNotificationEmail(moContext);
                        moDatabaseManagerRealm.updateHistoryStatusForEmail(latestHistoryId, 0, moContext.getString(R.string.google_account_setting_updated));
                    }

                } catch (GoogleAuthException e) {
                    // Any other authentication failure records its message as the reason.
                    Log.i(TAG, "GoogleAuthException e4" + e.getMessage());
                    moDatabaseManagerRealm.updateHistoryStatusForEmail(latestHistoryId, 0, e.getMessage());
                    e.printStackTrace();
                } catch (IOException e) {
                    // Network errors while fetching the token land here; IOExceptions thrown
                    // during the send are caught by the inner handler.
                    Log.i(TAG, "IOException e5" + e.getMessage());
                    moDatabaseManagerRealm.updateHistoryStatusForEmail(latestHistoryId, 0, e.getMessage());
                    e.printStackTrace();
                }


            }
        });

        //Stops the executor once the queued task has run.
        moExecutor.shutdown();
    }

    private static int getNotificationIcon() {
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.mipmap.ic_launcher : R.mipmap.ic_launcher;
    }

    /**
     * Posts an "action required" notification saying the Google account setting changed; tapping
     * it opens HomeActivity. Returns without posting when Common.isAboveMarshMallow() is false.
     */
    private static void showNotificationEmail(Context context) {
        if (!Common.isAboveMarshMallow()) return;

        NotificationCompat.Builder mBuilder;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Oreo on, the builder targets channel "1", which is created further down before
        // notify runs.
        if (Common.isAboveOreo()) {
            mBuilder =
                    new NotificationCompat.Builder(context, "1");
        } else mBuilder = new NotificationCompat.Builder(context);

        // A fixed ID means a repeated call replaces the earlier notification instead of adding
        // another.
        int NOTIFICATION_ID = 121;

        // The "From" extra marks this launch for HomeActivity, and FLAG_ACTIVITY_CLEAR_TOP brings
        // an existing HomeActivity forward by closing activities above it.
        Intent repl = new Intent(context, HomeActivity.class);
        repl.putExtra("From", "Email Setup changed");
        repl.setAction(Intent.ACTION_MAIN);
        repl.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent viewPendingIntent = PendingIntent.getActivity(
                context, 0,
                repl, 0);

        Bitmap sb = BitmapFactory.decodeResource(
                context.getResources(), R.mipmap.ic_launcher);


        // Auto-cancel removes the notification once tapped; local-only keeps it off paired
        // devices.
        mBuilder
                .setContentTitle(context.getString(R.string.action_required))
                .setContentText(context.getString(R.string.google_account_setting_updated))
                .setSmallIcon(getNotificationIcon())
                .setLargeIcon(sb)
                .setAutoCancel(true)
                .setLocalOnly(true);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(context.getString(R.string.action_required));
        bigTextStyle.bigText(context.getString(R.string.google_account_setting_updated));
        mBuilder.setStyle(bigTextStyle);

        // PRIORITY_MAX governs devices before Oreo; from Oreo on, the channel's IMPORTANCE_LOW
        // decides how it is shown.
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        mBuilder.setCategory(NotificationCompat.CATEGORY_TRANSPORT);
        mBuilder.setContentIntent(viewPendingIntent);

        if (Common.isAboveOreo()) {

            String channelId = "1";

            // Re-creating a channel with an existing ID updates its name and description but
            // leaves the user's importance setting in place.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(context.getString(R.string.google_account_setting_updated));
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(notificationChannel);
            NotificationCompat.BigTextStyle bigTextStyle1 = new NotificationCompat.BigTextStyle();
            bigTextStyle1.setBigContentTitle(context.getString(R.string.action_required));
            bigTextStyle1.bigText(context.getString(R.string.google_account_setting_updated));
            mBuilder.setStyle(bigTextStyle1);


        }
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

}
