package com.dranorio;

import android.content.Context;
import android.text.TextUtils;

import com.dranorio.utils.DatabaseManagerRealm;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.Base64;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one e-mail from the signed-in Gmail account through the Gmail API.
 */
public class SendMessage {

    /**
     * System property that points the Google API clients at another host; unset, they use
     * Google's own.
     */
    public static final String GOOGLE_API_ROOT = "dranorio.googleApiRoot";

    /**
     * On success the history row historyId gets e-mail status 1.
     */
    public static Message sendEmail(Context context, String account, String to, String token, String message,
                                    String number, String dateTime, int historyId) throws MessagingException, IOException {
        MimeMessage loEmail = new MimeMessage(Session.getDefaultInstance(new Properties(), null));
        loEmail.setFrom(new InternetAddress(account));
        loEmail.addRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(to));
        loEmail.setSubject(TextUtils.isEmpty(number) ? context.getString(R.string.app_name)
                : context.getString(R.string.email_subject, number));
        loEmail.setText(TextUtils.isEmpty(dateTime) ? message : message + "\n\n" + dateTime);

        ByteArrayOutputStream loBuffer = new ByteArrayOutputStream();
        loEmail.writeTo(loBuffer);
        Message loMessage = new Message().setRaw(Base64.encodeBase64URLSafeString(loBuffer.toByteArray()));

        Gmail loGmail = new Gmail.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                request -> request.getHeaders().setAuthorization("Bearer " + token))
                .setRootUrl(System.getProperty(GOOGLE_API_ROOT, Gmail.DEFAULT_ROOT_URL))
                .setApplicationName("DranoRio")
                .build();
        Message loSent = loGmail.users().messages().send("me", loMessage).execute();
        new DatabaseManagerRealm(context).updateHistoryStatusForEmail(historyId, 1, "");
        return loSent;
    }
}
