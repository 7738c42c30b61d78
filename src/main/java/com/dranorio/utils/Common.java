/*
 * Static Android helpers for an SMS and email app: SDK checks, keyboard hiding, date formatting
 * and parsing, an HTTP JSON request, contact lookups, input validation, an SMS inbox lookup, an
 * email-setup dialog, notifications, a CSV import from assets, and backup scheduling. The class
 * holds no state of its own apart from the compiled phone pattern and the log tag. Shared state
 * lives outside it, in SharedPreferenceManager and the "drive_auth" preferences. doHttpPost
 * depends on getHttpUrlConnection to open and configure the connection before it writes the body
 * and reads the reply. showNotification calls isAboveMarshMallow and isAboveOreo to pick the
 * notification path for the running API level.
 */
package com.dranorio.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.dranorio.HomeActivity;
import com.dranorio.R;
import com.dranorio.manager.SharedPreferenceManager;
import com.dranorio.models.ContactList;
import com.dranorio.models.tblHistories;
import com.dranorio.worker.BackupAlarmReceiver;
import com.dranorio.worker.DailyBackupWorker;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.opencsv.CSVReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Common {
    /**
     * Three parts: an optional country prefix (optional '+', one digit, then separators), an
     * optional area code of 2 to 4 digits in parentheses, and a body that starts and ends with a
     * digit with at least five digits or separators between. The body alone therefore needs at
     * least seven characters. For "+1 (555) 123-4567", "+1 " fills the prefix, "(555) " the area
     * code and "123-4567" the body.
     */
    private static final String PHONE_PATTERN = "^(\\+?[0-9][\\-\\. ]*)?(\\([0-9]{2,4}\\)[\\-\\. ]*)?([0-9][0-9\\-\\. ]{5,}[0-9])$";
    /**
     * The pattern is compiled once and shared; Pattern instances are immutable, so every call to
     * isValidPhoneNumber can reuse it and only creates a new Matcher.
     */
    private static final Pattern pattern = Pattern.compile(PHONE_PATTERN);

    /**
     * N_MR1 is API 25, so this returns true from API 26 (Oreo) upward.
     */
    public static boolean isAboveOreo() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1;
    }

    /**
     * True from API 23 upward; showNotification uses this as its outer gate.
     */
    public static boolean isAboveMarshMallow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return true;
        else
            return false;
    }

    /**
     * This only sets the window's soft-input mode, so the keyboard stays hidden when the window
     * gains focus; it does not close a keyboard that is already open.
     */
    public static void hideSoftKeyboardOnLoad(Activity activity) {
        activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * The view supplies the window token. A null view does nothing. With HIDE_NOT_ALWAYS, a
     * keyboard that was opened with SHOW_FORCED stays up.
     */
    public static void hideSoftKeyboard(Context activity, View v) {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (v != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * The quoted 'T' is a literal separator between date and time. Locale.ENGLISH keeps the AM/PM
     * marker in English on every device. If formatting throws, the result falls back to
     * Date.toString().
     */
    public static String getCurrentDateTimeString(boolean newFormat) {
        Date d = new Date(System.currentTimeMillis());
        // The new format uses a 24-hour clock with milliseconds; the old one a 12-hour clock with
        // the AM/PM marker.
        String pattern = (newFormat == true) ? "MM/dd/yyyy'T'HH:mm:ss.SSS"
                : "MM/dd/yyyy'T'hh:mm:ss a";
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern,
                    Locale.ENGLISH);
            return format.format(d);
        } catch (Exception e) {
            return d.toString();
        }
    }


    /**
     * A method value of 2 selects POST and any other value selects GET. The JSON body is written,
     * then the reply is read. On HTTP 200 the result is the body with every line ending in '\r'.
     * For any other status it is the string "{}". It is null when no stream could be read or
     * reading failed. The connection is always disconnected in the outer finally block.
     */
    public static String doHttpPost(Context context, String urlLink, JSONObject json, int method, boolean isFormUrlencoded){

        // Nothing assigns this, so it is returned only on the paths where no reply body was turned
        // into a string.
        String stringResponse = null;

        HttpURLConnection urlConnection = getHttpUrlConnection(context, urlLink, method == 2 ? "POST" : "GET", isFormUrlencoded);

        OutputStream os = null;
        try {
            // Failures while writing the body are only logged, so control always goes on to
            // reading the reply.
            try {
                os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(json.toString());
                writer.flush();
                writer.close();
            } catch (IOException e) {
                Log.i(TAG, "IOException 1: " + e.getMessage());
            } finally {
                try {
                    if (os != null) {
                        os.flush();
                        os.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            InputStream response=null;
            try {
                // getInputStream throws for HTTP error statuses. The error stream is then read
                // instead, so the server's error body is still logged. getErrorStream can return
                // null when there is no error body, which skips reading.
                response = urlConnection.getInputStream();
            } catch (IOException exception) {
                Log.i(TAG, "IOException 2: " + exception.getMessage());
                exception.printStackTrace();
                response = urlConnection.getErrorStream();
            }
            if (response != null) {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(response));
                    String line;
                    StringBuffer sb = new StringBuffer();
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                        // Original line breaks are replaced by '\r' after each line, so a reply of
                        // "a\nb" becomes "a\rb\r".
                        sb.append('\r');
                    }
                    in.close();
                    Log.i(TAG, "RESPONSE: " + sb.toString());
                    Log.i(TAG, "RESPONSE MSG : " + urlConnection.getResponseMessage());

                    // The status is checked only after the whole body has been read and logged.
                    // Any code other than 200, including other 2xx codes, returns an empty JSON
                    // object. in.close() has already closed the underlying stream, so returning
                    // here leaves only the connection, which the finally block disconnects.
                    if (urlConnection.getResponseCode() == 200)
                        return sb.toString();
                    else
                        return new JSONObject().toString();

                } catch (IOException exception) {
                    Log.i(TAG, "IOException 3: " + exception.getMessage());
                    exception.printStackTrace();
                }
            }

            // This is reached only when reading the reply threw, so the stream may still be open
            // here.
            if (response != null) {
                try {
                    response.close();
                } catch (IOException exception) {
                    Log.i(TAG, "IOException 4: " + exception.getMessage());
                    exception.printStackTrace();
                }
            }

        }finally {
            if (urlConnection != null)
            {
                urlConnection.disconnect();
            }
        }
        return stringResponse;
    }

    /**
     * The context and the form-urlencoded flag are passed in but never read. The Content-Type
     * header is always JSON.
     */
    private static HttpURLConnection getHttpUrlConnection(Context context, String urlLink, String method, boolean isFormUrlencoded){

        URL url = null;
        HttpURLConnection conn = null;

        try {
            url = new URL(urlLink);

            // These are JVM-wide system properties, so they stay set for every connection the
            // process opens afterwards, not just this one.
            System.getProperties().setProperty("http.proxyHost",
                    url.getHost());
            System.getProperties().setProperty("http.keepAlive", "true");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            // A POST carries the JSON body, which needs an output stream.
            conn.setDoOutput("POST".equals(method));
        } catch (Exception e) {
            e.printStackTrace();
        }

        conn.setUseCaches(true);
        // 300000 ms, so establishing the connection may block for up to five minutes before
        // failing.
        conn.setConnectTimeout(300000);
        conn.setRequestProperty("Content-Type", "application/json");

        return  conn;
    }

    /**
     * Gives local midnight at the start of the day `Days` days before today. For example, 0 gives
     * today's midnight and 1 gives yesterday's. A negative value moves forward. Calendar.add rolls
     * across month and year boundaries.
     */
    public static long getDateMillis(int Days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -Days);
        cal.set(Calendar.HOUR_OF_DAY, 00);
        cal.set(Calendar.MINUTE, 00);
        cal.set(Calendar.SECOND, 00);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();

    }

    /**
     * Day, abbreviated month name and four-digit year, joined by hyphens. The month name follows
     * the device's default locale.
     */
    public static String getDate() {
        Date currentDate = Calendar.getInstance().getTime();
        return new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(currentDate);
    }

    /**
     * Locale.ENGLISH lets English month and day names parse on any device. On a ParseException the
     * result is 0, which is also the epoch value, so callers cannot tell a failed parse from
     * midnight of the epoch.
     */
    public static long getConvertedDateInMillis(String date, String dateFormat) {
        SimpleDateFormat dateFormatConverter = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
        long millis = 0;
        try {
            millis = dateFormatConverter.parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return millis;
    }

    /**
     * Each contact that has a phone number gets a second query against the Phone table, so the
     * cost is one query plus one per such contact. Every number becomes its own ContactList: a
     * contact with three numbers gives three entries with the same name. Reading the contacts
     * provider needs the READ_CONTACTS permission.
     */
    public static ArrayList<ContactList> getAllContactList(Context context) {
        ArrayList<ContactList> contactLists = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        // A null or empty cursor skips the loop and yields an empty list.
        if ((cur != null ? cur.getCount() : 0) > 0) {
            while (cur != null && cur.moveToNext()) {
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                if (cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                    while (pCur.moveToNext()) {
                        String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        ContactList contactList = new ContactList();
                        contactList.setContactName(name);
                        contactList.setContactNumber(phoneNo);
                        contactLists.add(contactList);
                    }
                    // Each per-contact phone cursor is closed inside the loop, so at most one is
                    // open at a time.
                    pCur.close();
                }
            }
        }
        if (cur != null) {
            cur.close();
        }
        return contactLists;
    }

    /**
     * An empty array counts as denied, which covers a permission request that was interrupted and
     * returned no results. Otherwise the result is true only when every entry is
     * PERMISSION_GRANTED.
     */
    public static boolean verifyPermissions(int[] grantResults) {

        if (grantResults.length < 1) {
            return false;
        }

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The search runs in four stages. A LIKE query on the contacts Data table is followed by a
     * number-shape filter. Then a HashSet removes duplicates, and a final pass drops entries whose
     * number, ignoring whitespace, already appears in the result. The first survivor for each
     * number is kept. An empty search string counts as digits-only for TextUtils.isDigitsOnly, so
     * it is matched against the number column with "%%".
     */
    public static ArrayList<ContactList> serachContacts(final String searchFor, Context context) {


        final ArrayList<ContactList> list = new ArrayList<>();
        ArrayList<ContactList> listToBeReturned = new ArrayList<>();
        ArrayList<ContactList> result = new ArrayList<>();

        ContentResolver cr = context.getContentResolver();
        Cursor phones = null;


        String[] projection = {
                ContactsContract.Data._ID,
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };

        // The search text is wrapped in '%' on both sides, so "ann" matches "Joanne". A '%' or '_'
        // inside the search text also acts as a LIKE wildcard.
        String searchString = "%" + searchFor + "%";
        String selection = null;
        String[] selectionArgs;

        selection = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ? ";

        // digits-only input is matched against the number, anything else against the name
        if (TextUtils.isDigitsOnly(searchFor)) {
            selection = ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ? ";
        }

        selectionArgs = new String[]{searchString};

        phones = cr.query(ContactsContract.Data.CONTENT_URI,
                projection, selection,
                selectionArgs, null);

        while (phones.moveToNext()) {
            String name = phones.getString(phones.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

            if (!TextUtils.isEmpty(phoneNumber)) {
                ContactList object = new ContactList();
                object.setContactName(name);
                object.setContactNumber(phoneNumber);
                list.add(object);
            }
        }
        phones.close();

        for (int i = 0; i < list.size(); i++) {
            // An entry stays if its number, with whitespace removed, is all digits or contains
            // '+', and the raw number is longer than two characters. "+1 555 0100" is kept because
            // of the '+'. "555-0100" is dropped for its hyphen. "12" is dropped for length.
            if ((TextUtils.isDigitsOnly(list.get(i).getContactNumber().replaceAll("\\s+", "")) || list.get(i).getContactNumber().replaceAll("\\s+", "").contains("+")) && list.get(i).getContactNumber().length() > 2)
                listToBeReturned.add(list.get(i));


        }
        // Duplicate removal here depends on ContactList's equals and hashCode. A HashSet does not
        // keep insertion order, so after this step the list is no longer in cursor order.
        HashSet<ContactList> hashSet = new HashSet<ContactList>(listToBeReturned);
        listToBeReturned.clear();
        listToBeReturned.addAll(hashSet);


        // drop entries whose number (ignoring whitespace) is already in the result
        for (ContactList contactList : listToBeReturned) {
            boolean checkIsSimilar = false;

            // This is a nested scan over the result so far, so the work grows with the square of
            // the number of matches.
            for (ContactList finalList : result) {
                if ((finalList.getContactNumber() != null && finalList.getContactNumber().replaceAll("\\s+", "").equals(contactList.getContactNumber().replaceAll("\\s+", "")))
                        || (finalList.equals(contactList))) {
                    checkIsSimilar = true;
                    break;
                }
            }
            if (!checkIsSimilar)
                result.add(contactList);

        }

        return result;


    }

    /**
     * Returns true if the given text is empty, false otherwise.
     */
    public static Boolean checkNull(String editTextString) {
        // The string must not be null. Only length zero counts as empty, so a string of spaces
        // returns false.
        if (editTextString.length() == 0)
            return true;
        else
            return false;
    }

    /**
     * matches() requires the whole string to fit Patterns.PHONE, not just a part of it.
     */
    public static Boolean checkPhoneNumber(String editTextString) {
        if (Patterns.PHONE.matcher(editTextString).matches())
            return true;
        else
            return false;
    }

    /**
     * The trimmed text is split on single spaces and must yield exactly one piece. "John" returns
     * true and "John Doe" returns false. Two spaces in a row produce an empty piece, so "a  b"
     * also returns false. An empty string splits into one piece and returns true.
     */
    public static Boolean CheckOneWordString(String fsText, Context context) {
        Log.i(TAG, "fsText:" + fsText);

        List<String> asList = Arrays.asList(fsText.split(","));
        List<String> trim = Arrays.asList(fsText.trim().split(" "));

        if (trim.size() == 1)
            return true;
        else
            return false;
    }

    public static void toastMsgShort(String msg, Context context) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    private static final String TAG = "ContentValues";

    public static String currentTime() {
        // This uses the default locale and a 24-hour clock, and the output begins with a space
        // because of the leading space in the pattern.
        return new SimpleDateFormat(" d MMM yyyy, HH:mm").format(Calendar.getInstance().getTime());
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent. The flag is set to
     * true only when that call returns, and any exception leaves it false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        boolean installed = false;
        try {
            context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.logException(TAG, e);
            e.printStackTrace();
        } catch (Exception e) {
            Log.logException(TAG, e);
            e.printStackTrace();
        }
        return installed;
    }

    /**
     * The result holds the message body and the provider's raw date string, which is milliseconds
     * since the epoch. On a SQLiteException the method returns null and the history entry stays.
     * When the query finds no row, the entry for this id is deleted before null is returned.
     */
    public static tblHistories getMessageUsingId(Context context, int smsId) {
        MessageHistoryManager messageHistoryManager = new MessageHistoryManager(context);
        ContentResolver cr = context.getContentResolver();
        Cursor c = null;
        tblHistories histories = null;
        try
        {
            // The id is an int concatenated into the selection, so only numeric values reach the
            // query. Reading this provider needs the READ_SMS permission.
            c = cr.query(Uri.parse("content://sms/inbox"),
                    new String[]{"body", "date"}, "_id =" + smsId, null,
                    "date desc");

            if (c!= null && c.moveToFirst()) {
                String stMessageBody = c.getString(c.getColumnIndex("body"));
                // The date string from this query can be passed to converLongToDate for display.
                String stMessageDate = c.getString(c.getColumnIndex("date")).toString();
                histories = new tblHistories();
                histories.setStMessageTime(stMessageDate);
                histories.setStMessage(stMessageBody);
            }
            if (c != null && !c.isClosed()) {
                c.close();
                c = null;
            }

        } catch (SQLiteException ex) {
            // A failed query keeps the history entry; only a missing message removes it.
            Log.i("SQLiteException", ex.getMessage());
            return null;
        }
        // the message no longer exists in the inbox, so its history entry is removed
        if (histories == null){
            messageHistoryManager.deleteHistory(smsId);
        }
        return histories;
    }

    /**
     * The input must be a decimal millisecond count. Anything else makes Long.parseLong throw
     * NumberFormatException. The output has a full month name in the default locale and a 24-hour
     * time.
     */
    public static String converLongToDate(String date) {

        long millisecond = Long.parseLong(date);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy HH:mm", Locale.getDefault());
        Date resultDate = new Date(millisecond);
        String DateString = simpleDateFormat.format(resultDate);
        return DateString;
    }

    /**
     * This uses the same conversion and format as converLongToDate.
     */
    public static String convertDateRuleList(String date) {

        long millisecond = Long.parseLong(date);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy HH:mm", Locale.getDefault());
        Date resultDate = new Date(millisecond);
        String DateString = simpleDateFormat.format(resultDate);
        return DateString;
    }

    /**
     * The two string resources are joined with a newline. The send-test button appends this text
     * to the test email body.
     */
    public static String getSentByText(Context context) {
        String newLinechar  = "\n";

        return context.getString(R.string.sent_by_custom_app_name) + newLinechar + context.getString(R.string.sent_by_custom_app_link);
    }

    /**
     * No string is checked. The call always sets the app-updated flag in shared preferences and
     * returns true.
     */
    public static boolean checkStringValidOrNot(Context context) {

        SharedPreferenceManager sharedPreferenceManager = new SharedPreferenceManager(context);
        sharedPreferenceManager.setAppIsUpdated(true);
        return true;
    }

    /**
     * this method is used to check internet is on or not
     */
    public static boolean checkInterNet(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only mobile and Wi-Fi states are checked; other transports, and a device without one of
        // them, count as offline for that transport.
        NetworkInfo loMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo loWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (loMobile != null && loMobile.getState() == NetworkInfo.State.CONNECTED) || (loWifi != null && loWifi.getState() == NetworkInfo.State.CONNECTED);
    }

    /**
     * The dialog cannot be cancelled with back or an outside touch; it closes only through ivClose
     * or one of the actions. If a saved account name exists, the dialog shows that address with
     * the test and logout buttons. Otherwise it shows only the sign-in button. The context must be
     * an Activity, because sign-in casts it to start the sign-in flow.
     */
    public static void displayEmailSetupDialog(final Context context, SharedPreferenceManager sharedPreferenceManager, GoogleSignInClient googleSignInClient) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(null);
        dialog.setContentView(R.layout.dialouge_setup_email);
        dialog.setTitle(null);
        dialog.setCancelable(false);
        // This transparent drawable replaces the null background set earlier, so the layout's own
        // shape shows without the default dialog frame.
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        EditText etSelectedEmail = dialog.findViewById(R.id.etSelectedEmail);
        LinearLayout llGmailButtons = dialog.findViewById(R.id.llGmailButtons);
        Button sign_in_button = dialog.findViewById(R.id.sign_in_button);
        ImageView ivClose = dialog.findViewById(R.id.ivClose);
        Button btnSendTest = dialog.findViewById(R.id.btnSendTest);
        TextView tvSelectedEmailHint = dialog.findViewById(R.id.tvSelectedEmailHint);
        Button btnLogout = dialog.findViewById(R.id.btnLogout);

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        if (sharedPreferenceManager.getAccountName() != null) {
            etSelectedEmail.setText(sharedPreferenceManager.getAccountName());
            etSelectedEmail.setVisibility(View.VISIBLE);
            llGmailButtons.setVisibility(View.VISIBLE);
            sign_in_button.setVisibility(View.GONE);
            tvSelectedEmailHint.setVisibility(View.GONE);

        } else {
            etSelectedEmail.setVisibility(View.GONE);
            llGmailButtons.setVisibility(View.GONE);
            sign_in_button.setVisibility(View.VISIBLE);
            tvSelectedEmailHint.setVisibility(View.GONE);
        }
        dialog.show();

        // The width override is applied to the window after show(), so the dialog stretches to the
        // full width while its height follows its content.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        sign_in_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                dialog.dismiss();
                Intent signInIntent = googleSignInClient.getSignInIntent();
                ((Activity) context).startActivityForResult(signInIntent, 123);


            }
        });
        btnSendTest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();


                // The test email goes to the saved account and is made of the test content
                // followed by the sent-by text.
                GetTokenAndSendEmail.sendEmailWithToken(context, sharedPreferenceManager.getAccountName(),context.getString(R.string.test_email_content) + getSentByText(context),"","",0);
            }
        });
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onComplete runs whatever the outcome, and the saved account is cleared either
                // way. The dialog then reopens itself, and with no account name it shows the
                // sign-in layout.
                googleSignInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Toast.makeText(context, "Logout Successfully.",Toast.LENGTH_SHORT).show();
                        sharedPreferenceManager.setAccountName(null);
                        dialog.dismiss();
                        displayEmailSetupDialog(context,sharedPreferenceManager, googleSignInClient);
                    }
                });
            }
        });
    }

    /**
     * Null and empty input return false before the pattern is tried.
     */
    public static boolean isValidEmail(CharSequence target) {
        return (!TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    public static boolean isValidPhone(CharSequence target) {
        return (!TextUtils.isEmpty(target) && android.util.Patterns.PHONE.matcher(target).matches());
    }

    /**
     * Input is trimmed before matching the class pattern. "555-0100" passes: "5", then "55-010",
     * then "0". "12345" fails because the body needs at least seven characters. Null, empty and
     * blank input return false.
     */
    public static boolean isValidPhoneNumber(String phoneNumberToCheck) {
        if (phoneNumberToCheck != null && !phoneNumberToCheck.trim().isEmpty()) {
            Matcher matcher = pattern.matcher(phoneNumberToCheck.trim());
            return matcher.matches();
        }
        return false;
    }

    /**
     * Non-empty texts are saved first. The notification then shows the saved SMS text and the
     * saved mail text, joined by " & " when both exist. Empty arguments keep earlier values, so a
     * call with only SMS text "A" after a call with mail text "B" shows "A & B". Nothing is posted
     * below API 23.
     */
    static void showNotification(Context context, String title, String textToSMS, String textToEMail, int notificationId) {
        SharedPreferenceManager sharedPreferenceManager = new SharedPreferenceManager(context);
        if (!TextUtils.isEmpty(textToSMS)) {
            sharedPreferenceManager.setNotificationSMSText(textToSMS);
        }
        if (!TextUtils.isEmpty(textToEMail)) {
            sharedPreferenceManager.setNotificationMailText(textToEMail);
        }
        String finalString = "";

        if (!TextUtils.isEmpty(sharedPreferenceManager.getNotificationSMSText())) {
            finalString += sharedPreferenceManager.getNotificationSMSText();


        }
        if (!TextUtils.isEmpty(sharedPreferenceManager.getNotificationMailText())) {
            if (!TextUtils.isEmpty(finalString)){
                finalString += " & ";
            }
            finalString += sharedPreferenceManager.getNotificationMailText();


        }
        final String NOTIFICATION_CHANNEL_ID = "1";
        if (Common.isAboveMarshMallow()) {
            NotificationCompat.Builder notificationBuilder;
            if (isAboveOreo()) {
                // From API 26 a notification must name a channel; the channel with this id is
                // created further down before posting.
                notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
            }
            else
            {
                notificationBuilder = new NotificationCompat.Builder(context);
            }
            Intent intent = new Intent(context, HomeActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Tapping the notification opens HomeActivity. FLAG_ACTIVITY_CLEAR_TOP brings an
            // existing instance to the front and closes the activities above it.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* Request code */, intent,
                    0);

            Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                    R.mipmap.ic_launcher);
            notificationBuilder.setContentTitle(title)
                    .setContentText(finalString)
                    .setSmallIcon(Common.getNotificationIcon())
                    .setLargeIcon(icon)
                    .setAutoCancel(true)
                    .setLocalOnly(true);
            NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle();
            bts.setBigContentTitle(title);
            bts.bigText(finalString);
            notificationBuilder.setStyle(bts);
            // The maximum priority only applies below API 26; from Oreo on the channel's
            // IMPORTANCE_LOW decides.
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            notificationBuilder.setCategory(Notification.CATEGORY_TRANSPORT);
            notificationBuilder.setContentIntent(pendingIntent);
            NotificationManager notificationManager = null;
            // Creating a channel that already exists does not change its importance, so repeated
            // calls leave the first settings in place.
            if (isAboveOreo()) {
                // Notification channel is available in Android O
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                channel.setDescription(context.getString(R.string.google_account_setting_updated));
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);
                NotificationCompat.BigTextStyle bts2 = new NotificationCompat.BigTextStyle();
                bts2.setBigContentTitle(title);
                bts2.bigText(finalString);
                notificationBuilder.setStyle(bts2);

            }else
            {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // Posting again with the same id replaces the earlier notification instead of adding a
            // new one.
            notificationManager.notify(notificationId /* ID of notification */, notificationBuilder.build());
        }
    }
    /**
     * The asset's first row is a header and is skipped. Every other row must have at least three
     * columns, which are passed in order to insertSmsError. A shorter row throws
     * ArrayIndexOutOfBoundsException, and nothing here catches it. A missing asset gives a
     * FileNotFoundException, which shows a toast. try-with-resources closes the reader on every
     * path.
     */
    public static void CSVFileReaderCall(Context context){

        DatabaseManagerRealm databaseManagerRealm = new DatabaseManagerRealm(context);
        try (CSVReader csvReader = new CSVReader(new BufferedReader(new InputStreamReader(
                    context.getAssets().open("SMSError.csv"))))) {
            String[] strTemp;
            // skip the header row
            csvReader.readNext();
            while ((strTemp = csvReader.readNext()) != null){
                databaseManagerRealm.insertSmsError(context,strTemp[0],strTemp[1],strTemp[2]);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, "The specified file was not found", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public static void triggerImmediateBackup(Context context) {
        // The tag lets other code find or cancel this request by tag as well as by its unique
        // name.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DailyBackupWorker.class)
                .addTag("manual_rule_save_backup")
                .build();

        // REPLACE cancels any pending or running work named "RULE_SAVE_BACKUP" and queues this
        // request instead, so rapid repeated saves lead to one backup of the latest state.
        WorkManager.getInstance(context)
                .enqueueUniqueWork("RULE_SAVE_BACKUP",
                        ExistingWorkPolicy.REPLACE,
                        request);
    }
    /**
     * Every key in the "drive_auth" preferences is removed. apply() writes to disk in the
     * background, but reads in memory see the cleared state at once.
     */
    public static void clearGoogleDrivePrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("drive_auth", Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }
    public static void clearBackupSchedulers(Context context) {
        // Only the unique work "daily_realm_backup" is cancelled. Manual backups queued by
        // triggerImmediateBackup under "RULE_SAVE_BACKUP" keep running.
        WorkManager.getInstance(context).cancelUniqueWork("daily_realm_backup");

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            Intent alarmIntent = new Intent(context, BackupAlarmReceiver.class);
            // cancel() matches on request code and intent (component, action, data), not extras.
            // DailyScheduler uses the hour as request code, so the 1 AM and 1 PM alarms are
            // cancelled under those codes.
            for (int hourOfDay : new int[]{1, 13}) {
                // getBroadcast builds the PendingIntent even if no alarm was set under this
                // request code. Cancelling one that was never scheduled has no effect.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, hourOfDay, alarmIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                alarmManager.cancel(pendingIntent);
            }
        }
    }
    /**
     * The launcher mipmap is used as the small status-bar icon; showNotification also decodes it
     * separately for the large icon.
     */
    private static int getNotificationIcon() {
        return R.mipmap.ic_launcher;


    }



}
