/*
 * Exercises the data layer directly. It covers rule and history rows with the status code each
 * update returns, the SMS error table loaded from an asset, and export and restore through a Uri.
 * It also covers copying the database file in place and opening a file written in a version-one
 * layout. Rules are inserted through DatabaseManagerRealm rather than the form. Checks mostly read
 * back through a fresh manager instance, so they see what was stored.
 */
package com.dranorio;

import android.app.Activity;
import android.net.Uri;

import com.dranorio.manager.RealmBackupManager;
import com.dranorio.manager.RealmHelper;
import com.dranorio.models.TableRules;
import com.dranorio.models.tblHistories;
import com.dranorio.models.tblRules;
import com.dranorio.utils.Common;
import com.dranorio.utils.DatabaseManager;
import com.dranorio.utils.DatabaseManagerRealm;
import com.dranorio.utils.MessageHistoryManager;

import io.realm.Realm;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DatabaseTest extends AppTestSupport {

    private void insertRule(DatabaseManagerRealm db, String name) {
        // insertRule needs an Activity, so a bare one is built for each call; the other arguments
        // are fixed sample values.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        db.insertRule(activity, name, "5551234567", "Bank", "code", "5559876543", "Me", 2, 0, "");
    }

    private List<String> ruleNames() {
        List<String> names = new ArrayList<>();
        for (tblRules rule : new DatabaseManagerRealm(app).getAllDetail()) names.add(rule.getStRuleName());
        return names;
    }

    @Test
    public void rulesAreInsertedUpdatedSwitchedAndDeletedWithTheirReturnCodes() {
        DatabaseManagerRealm db = new DatabaseManagerRealm(app);
        insertRule(db, "first");
        insertRule(new DatabaseManagerRealm(app), "second");
        // IDs are handed out in insert order, so the second rule has ID 2.
        ArrayList<TableRules> rules = new DatabaseManagerRealm(app).getAllDetailWithCommon();
        assertEquals(2, rules.get(1).getInRuleID());

        // Resetting the counter to 1 makes the next insert reuse ID 1. The names stay "first" and
        // "second", so an insert under a taken ID adds no row.
        prefs.setRuleIncrement(1);
        insertRule(db, "same key");
        assertEquals(List.of("first", "second"), ruleNames());

        // updateRule returns 1 when a row with the ID exists and is changed, and 2 when none does
        // (ID 99).
        assertEquals(1, db.updateRule(1, "renamed", "", "", "otp", "5550000000", "", 0, 0, "a@example.com"));
        assertEquals(2, db.updateRule(99, "missing", "", "", "", "", "", 0, 0, ""));
        // Sets rule 2's active field to 1, which is read back from index 1 below.
        assertEquals(1, db.updateRuleActivate(2, 1));
        tblRules renamed = db.getAllDetail().get(0);
        assertEquals("otp", renamed.getStFilterWord());
        assertEquals("a@example.com", renamed.getStEmail());
        assertEquals(1, db.getAllDetail().get(1).getInRuleActive());

        db.deleteRuleById(1);
        // Deleting an ID with no row does not throw and leaves the other rules alone.
        db.deleteRuleById(42);
        assertEquals(List.of("second"), ruleNames());
    }

    @Test
    public void historyRowsAreWrittenFoundUpdatedAndDeleted() {
        DatabaseManagerRealm db = new DatabaseManagerRealm(app);
        // With no history rows yet, getLatestHistoryId1 answers 0.
        assertEquals(0, db.getLatestHistoryId1());
        db.insertHistory(7, "hello", "1000", 1, "", 1, "");
        db.insertHistory(7, "again", "2000", 1, "", 1, "");
        db.insertHistory(8, "other", "3000", 1, "", 1, "");
        // Three inserts give history IDs 1 to 3, and the latest ID is also mirrored into
        // preferences.
        assertEquals(3, db.getLatestHistoryId());
        assertEquals(3, prefs.getLatestHistoryId());
        // findHistoryById matches on the rule ID, not the history ID: two of the three rows belong
        // to rule 7.
        assertEquals(2, db.findHistoryById(7).size());

        // For history ID 0, which matches no row, the status update returns 0. For history 2 it
        // returns 1 and stores the status and error text.
        assertEquals(0, db.updateHistoryStatusForEmail(0, 0, "ignored"));
        assertEquals(1, db.updateHistoryStatusForEmail(2, 0, "No internet connection"));
        assertEquals(1, db.updateHistoryStatusForSMS(2, 0, "Radio off"));
        // Index 1 of rule 7's rows is history 2, the one just updated.
        tblHistories row = db.findHistoryById(7).get(1);
        assertEquals(0, row.getInEmailStatus());
        assertEquals("No internet connection", row.getStEmailError());
        assertEquals("Radio off", row.getStSMSError());

        // After history 1 is deleted, history 2 becomes rule 7's first row.
        db.deleteMessageHistory(1);
        assertEquals("again", db.findHistoryById(7).get(0).getStMessage());
        // The old SMS status update returns 2 for an unknown history ID.
        assertEquals(2, db.updateHistoryStatusForSMSOld(99, 1, ""));
        // None of the calls above leaves a Realm instance open on this thread.
        assertEquals(0, Realm.getLocalInstanceCount(RealmHelper.getConfiguration()));

        // The separate MessageHistoryManager store is cleared by the older DatabaseManager
        // deleting by rule ID 7.
        MessageHistoryManager sqlite = new MessageHistoryManager(app);
        sqlite.insertHistory(app, 7, 5, "1000");
        new DatabaseManager(app).deleteMessageHistory(7);
        assertTrue(sqlite.findHistoryById(7).isEmpty());
    }

    @Test
    public void smsErrorTableIsLoadedOnceFromTheAssetAndAnswersByCode() {
        DatabaseManagerRealm db = new DatabaseManagerRealm(app);
        // checkSmsErrorData answers true while the table is still unloaded and false once
        // CSVFileReaderCall has filled it.
        assertTrue(db.checkSmsErrorData());
        Common.CSVFileReaderCall(app);
        assertFalse(db.checkSmsErrorData());
        assertEquals("The radio is turned off (airplane mode)", db.getSmsErrorDescription(2));
        // An unknown code gives null from both lookups.
        assertNull(db.getSmsErrorDescription(999));
        assertNull(db.getSmsErrorDescriptionOld(999));
    }

    /**
     * Turns a callback-style call into a returned string: the success message, or "error: " plus
     * the throwable. The answer is polled because the callback is not expected before the call
     * returns.
     */
    private String await(java.util.function.Consumer<RealmBackupManager.Callback> call) throws InterruptedException {
        AtomicReference<String> answer = new AtomicReference<>();
        call.accept(new RealmBackupManager.Callback() {
            @Override
            public void onSuccess(String message) {
                answer.set(message);
            }

            @Override
            public void onError(Throwable error) {
                answer.set("error: " + error);
            }
        });
        waitUntil(() -> answer.get() != null);
        return answer.get();
    }

    @Test
    public void backupManagerExportsToAUriAndRestoresFromIt() throws Exception {
        insertRule(new DatabaseManagerRealm(app), "kept");
        RealmBackupManager backup = new RealmBackupManager(app, RealmHelper.getConfiguration());
        // The export target is a file in the cache directory, named by suggestedBackupFileName.
        Uri uri = Uri.fromFile(new File(app.getCacheDir(), backup.suggestedBackupFileName()));
        assertEquals("Backup complete", await(cb -> backup.exportToUri(uri, cb)));

        new DatabaseManagerRealm(app).deleteRuleById(1);
        assertEquals(List.of(), ruleNames());
        assertEquals("Restore complete", await(cb -> backup.restoreFromUri(uri, cb)));
        assertEquals(List.of("kept"), ruleNames());

        File broken = new File(app.getCacheDir(), "broken" + RealmBackupManager.BACKUP_EXT);
        java.nio.file.Files.write(broken.toPath(), new byte[]{1, 2, 3});
        // Three bytes are not a valid backup. The restore reports an error, and the rule already
        // stored survives.
        assertTrue(await(cb -> backup.restoreFromUri(Uri.fromFile(broken), cb)).startsWith("error"));
        assertEquals(List.of("kept"), ruleNames());
    }

    @Test
    public void aDatabaseFileCopiedInPlaceIsReadByTheNextInstance() throws Exception {
        insertRule(new DatabaseManagerRealm(app), "from backup");
        // The live database file is found through the shared Realm configuration.
        File db = new File(RealmHelper.getConfiguration().getPath());
        File saved = new File(app.getCacheDir(), "saved.realm");
        assertTrue(GoogleSignInActivity.copyFile(db, saved));
        new DatabaseManagerRealm(app).deleteRuleById(1);

        // Copying the saved file back over the live one brings back the deleted rule, which a new
        // manager instance then reads.
        assertTrue(GoogleSignInActivity.copyFile(saved, db));
        assertEquals(List.of("from backup"), ruleNames());
    }

    /**
     * Arguments alternate name and type. An odd count fails: with ("a", "int", "b"), i reaches 2
     * and namesAndTypes[3] throws ArrayIndexOutOfBoundsException.
     */
    private static LinkedHashMap<String, String> columns(String... namesAndTypes) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < namesAndTypes.length; i += 2) map.put(namesAndTypes[i], namesAndTypes[i + 1]);
        return map;
    }

    @Test
    public void aVersionOneDatabaseIsUpgradedToVersionFour() throws Exception {
        // The file written below is a long version number 1, then a schema mapping each table to
        // its ordered columns, then each table's rows. The single rule row sets only ID and name.
        String text = "java.lang.String";
        LinkedHashMap<String, LinkedHashMap<String, String>> schema = new LinkedHashMap<>();
        schema.put("tblRules", columns("inRuleID", "int", "stRuleName", text, "stSenderNumber", text, "stSenderName", text,
                "stFilterWord", text, "stReceiverNumber", text, "stReceiverName", text, "dtCreationDate", text,
                "intMsgCount", "int", "inSimSlot", "int"));
        schema.put("tblHistories", columns("inHistoryId", "int", "stRuleId", "int", "stMessageTime", text, "stMessage", text));
        Map<String, Object> rule = new LinkedHashMap<>();
        rule.put("inRuleID", 1);
        rule.put("stRuleName", "old rule");
        LinkedHashMap<String, List<Map<String, Object>>> rows = new LinkedHashMap<>();
        rows.put("tblRules", new ArrayList<>(List.of(rule)));
        rows.put("tblHistories", new ArrayList<>());
        // The database file is overwritten before any manager in this test opens it.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(RealmHelper.getConfiguration().getPath()))) {
            out.writeLong(1);
            out.writeObject(schema);
            out.writeObject(rows);
        }

        // Opening a manager upgrades the file. The rule keeps its name and gains an active field
        // of 0. History rows can now hold an SMS error. The SMS error table starts empty.
        DatabaseManagerRealm db = new DatabaseManagerRealm(app);
        tblRules upgraded = db.getAllDetail().get(0);
        assertEquals("old rule", upgraded.getStRuleName());
        assertEquals(0, upgraded.getInRuleActive());
        db.insertHistory(1, "new", "1", 1, "", 0, "failed");
        assertEquals("failed", db.findHistoryById(1).get(0).getStSMSError());
        assertTrue(db.checkSmsErrorData());
    }
}
