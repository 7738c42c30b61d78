/*
 * Base class for Robolectric tests. Before each test it prepares the device through Host, then
 * keeps the application, a preferences manager and the API server for subclasses. Helpers set up a
 * signed-in user with every permission granted, and drive screens by launching them, typing into
 * fields and clicking. launch and click run the main looper afterwards, so work posted during them
 * has run before the test reads state. waitUntil covers results that come from other threads.
 * addRule relies on launch, type and click in that order, then reads the stored rows back by name.
 */
package com.dranorio;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.dranorio.host.GoogleApiServer;
import com.dranorio.host.Host;
import com.dranorio.manager.SharedPreferenceManager;
import com.dranorio.models.tblRules;
import com.dranorio.services.NotificationListenerServices;
import com.dranorio.utils.DatabaseManagerRealm;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Prepares the device through the host part and drives the app as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    protected Application app;
    protected SharedPreferenceManager prefs;
    protected GoogleApiServer server;

    @Before
    public void prepareDevice() {
        // Host.prepare runs before the application and preferences are fetched; the returned
        // server is kept so tests can seed files and read the mails the app sent.
        server = Host.prepare(true);
        app = RuntimeEnvironment.getApplication();
        prefs = new SharedPreferenceManager(app);
    }

    /** A user who signed in and went through every onboarding step. */
    protected void onboarded() {
        prefs.setAccountName(Host.ACCOUNT);
        // The account is written a second time into the separate drive_auth preferences, with its
        // account type, because tests read it back from there as well as from prefs.
        app.getSharedPreferences("drive_auth", Context.MODE_PRIVATE).edit()
                .putString("googleAccountName", Host.ACCOUNT).putString("googleAccountType", "com.google").commit();
        prefs.setInfoRead(true);
        prefs.setAgreement(true);
        prefs.setAgree(true);
        prefs.setRateAPPShow(false);
    }

    /** Every permission, notification access and the battery exemption granted. */
    protected void grantAll() {
        // Grants these four runtime permissions on the shadow application.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
        // Notification access is granted by naming this app's listener component, as
        // package/class, in the secure setting.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NotificationListenerServices.class.getName());
        // Exempts this package from battery optimization on the shadow PowerManager.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    protected static void idle() {
        // Runs every task already queued on the main looper, which Robolectric otherwise leaves
        // pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 15 seconds. The main looper runs before each check, so
        // callbacks posted there from background threads get delivered; on timeout the test fails.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (condition.getAsBoolean()) return;
        }
        fail("condition not reached");
    }

    protected static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start, resume and visible before it is
        // returned.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    protected <T extends Activity> T launch(Class<T> screen) {
        return launch(screen, new Intent(app, screen));
    }

    /** The class name of the next activity that the app started, or the action of an outside one. */
    protected String nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Each call consumes one started intent. An explicit intent gives its component class, an
        // implicit one gives its action, and null means nothing was started.
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    /** Makes a rule through the add-rule form, as a user does; returns its stored row. */
    protected tblRules addRule(String name, String sender, String filter, String receiver, String email) {
        AddRuleActivity form = launch(AddRuleActivity.class);
        type(form, R.id.etRuleName, name);
        type(form, R.id.etSenderNumber, sender);
        type(form, R.id.etFilterWord, filter);
        type(form, R.id.etReceiverNumber, receiver);
        type(form, R.id.etEmail, email);
        click(form, R.id.btnSave);
        // Returns the first stored row whose name matches; if the save produced no such row, the
        // test fails here.
        for (tblRules rule : new DatabaseManagerRealm(app).getAllDetail()) {
            if (rule.getStRuleName().equals(name)) return rule;
        }
        throw new AssertionError("rule not saved: " + name);
    }
}
