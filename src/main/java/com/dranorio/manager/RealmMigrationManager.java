package com.dranorio.manager;

import android.util.Log;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

/**
 * Upgrades stored data one schema version at a time.
 */
public class RealmMigrationManager implements RealmMigration {

    @Override
    public void migrate(final DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();

        Log.d("RealmMigrationManager","Old version: [" + oldVersion + "], new version: [" + newVersion + "]");

        // Step i moves the schema from version i to i + 1, so a database at version 1 goes through
        // all three steps in order. Nothing runs for version 0.
        for (long i = oldVersion; i < newVersion; i ++) {
            if (i == 1) {
                schema.get("tblRules").addField("inRuleActive", int.class);
                Log.d("RealmMigrationManager","Migration...");
            }

            // A new step must be added as the next version number, and each field added only once,
            // since adding an existing field throws.
            if(i == 2) {
                schema.get("tblRules").addField("stEmail", String.class);
            }
            if (i == 3) {
                schema.get("tblHistories").addField("inEmailStatus", int.class);
                schema.get("tblHistories").addField("stEmailError", String.class);
                schema.get("tblHistories").addField("inSMSStatus", int.class);
                schema.get("tblHistories").addField("stSMSError", String.class);
                schema.create("tblSmsError")
                        .addField("inSMSErrorID", int.class, FieldAttribute.PRIMARY_KEY)
                        .addField("inCode", int.class, FieldAttribute.INDEXED)
                        .addField("stValue", String.class, FieldAttribute.INDEXED)
                        .addField("stDescription", String.class, FieldAttribute.INDEXED);

            }
        }
    }
}
