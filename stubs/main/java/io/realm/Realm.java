/*
 * Stand-in for the Realm database engine (io.realm), whose native library cannot load on this
 * JVM: a small file-backed object store with the members the app calls. Each configuration's
 * data lives in one file at RealmConfiguration.getPath(); a committed transaction writes it, and
 * an instance opened after the file was replaced reads the new file.
 */
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class Realm implements Closeable {

    private static Context context;
    private static RealmConfiguration defaultConfiguration;
    private static final Map<String, Store> stores = new HashMap<>();
    private static final ThreadLocal<Map<String, Realm>> local = ThreadLocal.withInitial(HashMap::new);

    final Store store;
    private final String path;
    private int references;
    private boolean inTransaction;

    private Realm(Store store, String path) {
        this.store = store;
        this.path = path;
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    public static synchronized void init(Context appContext) {
        // Only the context is kept here, whereas Realm's init also installs a default
        // configuration; in this stub getDefaultInstance throws until setDefaultConfiguration is
        // called.
        context = appContext.getApplicationContext();
    }

    static File filesDir() {
        if (context == null) throw new IllegalStateException("Call Realm.init(Context) first");
        return context.getFilesDir();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) throw new IllegalStateException("No default configuration");
        return getInstance(defaultConfiguration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        String path = configuration.getPath();
        Store store;
        synchronized (Realm.class) {
            store = stores.get(path);
            if (store == null) {
                store = new Store(new File(path), configuration);
                stores.put(path, store);
            }
        }
        Realm realm = local.get().get(path);
        if (realm == null || realm.references == 0 || realm.store != store) {
            realm = new Realm(store, path);
            local.get().put(path, realm);
        }
        synchronized (store) {
            store.refreshIfReplaced();
            if (realm.references++ == 0) store.open++;
        }
        return realm;
    }

    public static int getLocalInstanceCount(RealmConfiguration configuration) {
        Realm realm = local.get().get(configuration.getPath());
        return realm == null ? 0 : realm.references;
    }

    /** Deletes the database file; refused while any thread holds an open instance. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        String path = configuration.getPath();
        synchronized (Realm.class) {
            Store store = stores.get(path);
            if (store != null && store.open > 0) {
                throw new IllegalStateException("It's not allowed to delete the file associated with an open Realm.");
            }
            stores.remove(path);
            File file = new File(path);
            return !file.exists() || file.delete();
        }
    }

    public boolean isClosed() {
        return references == 0;
    }

    @Override
    public void close() {
        if (references == 0) return;
        if (--references == 0) {
            if (inTransaction) cancelTransaction();
            local.get().remove(path, this);
            synchronized (store) {
                store.open--;
            }
        }
    }

    private void checkOpen() {
        if (references == 0) throw new IllegalStateException("This Realm instance has already been closed");
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) throw new IllegalStateException("The Realm is already in a write transaction");
        store.writeLock.lock();
        synchronized (store) {
            store.refreshIfReplaced();
        }
        inTransaction = true;
    }

    public void commitTransaction() {
        if (!inTransaction) throw new IllegalStateException("Not in a write transaction");
        try {
            synchronized (store) {
                store.save(store.file);
            }
        } finally {
            inTransaction = false;
            store.writeLock.unlock();
        }
    }

    public void cancelTransaction() {
        if (!inTransaction) throw new IllegalStateException("Not in a write transaction");
        try {
            synchronized (store) {
                // Every live object is discarded and the file is reread, so objects fetched before
                // the transaction then fail isValid and must be queried again; Realm keeps them
                // valid and only rolls back the changes.
                store.load(null);
            }
        } finally {
            inTransaction = false;
            store.writeLock.unlock();
        }
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException e) {
            if (inTransaction) cancelTransaction();
            throw e;
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        if (!inTransaction) throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        synchronized (store) {
            List<RealmObject> table = store.table(clazz);
            Field key = Store.primaryKey(clazz);
            for (RealmObject existing : table) {
                if (Store.same(Store.get(key, existing), primaryKeyValue)) {
                    throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
                }
            }
            E object = Store.newInstance(clazz);
            Store.set(key, object, primaryKeyValue);
            object.store = store;
            table.add(object);
            return object;
        }
    }

    public <E extends RealmObject> E copyFromRealm(E object) {
        // There is no check that the object is managed and valid or that this Realm is open; Realm
        // throws IllegalArgumentException for unmanaged or invalid objects, while the stub copies
        // any object field by field.
        @SuppressWarnings("unchecked") E copy = (E) Store.newInstance(object.getClass());
        for (Field field : Store.fields(object.getClass())) {
            Store.set(field, copy, Store.get(field, object));
        }
        return copy;
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) copies.add(copyFromRealm(object));
        return copies;
    }

    /** Writes the committed data of this Realm to another file, which must not exist yet. */
    public void writeCopyTo(File destination) {
        checkOpen();
        synchronized (store) {
            try {
                // The file is copied byte for byte as last committed, whereas Realm writes a
                // compacted copy.
                Files.copy(store.file.toPath(), destination.toPath());
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write Realm file " + destination, e);
            }
        }
    }

    /** The data behind one database file: schema, rows and the live objects made from them. */
    static final class Store {
        final File file;
        final RealmConfiguration configuration;
        final ReentrantLock writeLock = new ReentrantLock();
        int open;
        long version;
        String stamp;
        LinkedHashMap<String, LinkedHashMap<String, String>> schema = new LinkedHashMap<>();
        LinkedHashMap<String, List<Map<String, Object>>> rows = new LinkedHashMap<>();
        final Map<String, List<RealmObject>> objects = new HashMap<>();

        Store(File file, RealmConfiguration configuration) {
            this.file = file;
            this.configuration = configuration;
            load(configuration);
        }

        private static String stampOf(File file) {
            try {
                BasicFileAttributes a = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
                return a.fileKey() + "/" + a.lastModifiedTime() + "/" + a.size();
            } catch (IOException e) {
                return null;
            }
        }

        void refreshIfReplaced() {
            String now = stampOf(file);
            if (now == null || !now.equals(stamp)) load(configuration);
        }

        /** Reads the file; with a configuration, also upgrades an older schema version. */
        @SuppressWarnings("unchecked")
        void load(RealmConfiguration upgrade) {
            stamp = null;
            objects.clear();
            schema = new LinkedHashMap<>();
            rows = new LinkedHashMap<>();
            if (!file.exists()) {
                version = configuration.getSchemaVersion();
                save(file);
                return;
            }
            // The file holds a long version, then two Java-serialized maps, not Realm's own file
            // format, so neither engine can read the other's files.
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                version = in.readLong();
                schema = (LinkedHashMap<String, LinkedHashMap<String, String>>) in.readObject();
                rows = (LinkedHashMap<String, List<Map<String, Object>>>) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("Cannot read Realm file " + file, e);
            }
            stamp = stampOf(file);
            if (upgrade != null && version < upgrade.getSchemaVersion()) {
                if (upgrade.shouldDeleteRealmIfMigrationNeeded()) {
                    // The stored tables are wiped in place and the file is kept; Realm deletes the
                    // file instead.
                    schema.clear();
                    rows.clear();
                } else if (upgrade.getMigration() != null) {
                    upgrade.getMigration().migrate(new DynamicRealm(new RealmSchema(this)), version, upgrade.getSchemaVersion());
                } else {
                    throw new IllegalStateException("Migration is required for " + file);
                }
                version = upgrade.getSchemaVersion();
                save(file);
            } else if (upgrade != null && version > upgrade.getSchemaVersion()) {
                throw new IllegalArgumentException("The schema version of " + file + " is newer than " + upgrade.getSchemaVersion());
            }
        }

        void save(File target) {
            LinkedHashMap<String, List<Map<String, Object>>> data = new LinkedHashMap<>(rows);
            for (Map.Entry<String, List<RealmObject>> table : objects.entrySet()) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (RealmObject object : table.getValue()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (Field field : fields(object.getClass())) row.put(field.getName(), get(field, object));
                    list.add(row);
                }
                data.put(table.getKey(), list);
            }
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(target))) {
                out.writeLong(version);
                out.writeObject(schema);
                out.writeObject(data);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write Realm file " + target, e);
            }
            if (target.equals(file)) {
                rows = data;
                stamp = stampOf(file);
            }
        }

        /** The live objects of a model class, made from the stored rows on first use. */
        List<RealmObject> table(Class<? extends RealmObject> clazz) {
            String name = clazz.getSimpleName();
            List<RealmObject> table = objects.get(name);
            if (table != null) return table;
            LinkedHashMap<String, String> columns = schema.get(name);
            if (columns == null) {
                columns = new LinkedHashMap<>();
                for (Field field : fields(clazz)) columns.put(field.getName(), field.getType().getName());
                schema.put(name, columns);
            } else {
                for (Field field : fields(clazz)) {
                    if (!columns.containsKey(field.getName())) {
                        // A missing column is reported only when the class is first used, as
                        // IllegalStateException, whereas Realm checks the whole schema on open and
                        // throws RealmMigrationNeededException.
                        throw new IllegalStateException("Migration is required: " + name + "." + field.getName() + " is missing");
                    }
                }
            }
            table = new ArrayList<>();
            List<Map<String, Object>> stored = rows.get(name);
            if (stored != null) {
                for (Map<String, Object> row : stored) {
                    RealmObject object = newInstance(clazz);
                    for (Field field : fields(clazz)) {
                        Object value = row.get(field.getName());
                        if (value != null || !field.getType().isPrimitive()) set(field, object, value);
                    }
                    object.store = this;
                    table.add(object);
                }
            }
            objects.put(name, table);
            return table;
        }

        static List<Field> fields(Class<?> clazz) {
            List<Field> list = new ArrayList<>();
            for (Field field : clazz.getDeclaredFields()) {
                int m = field.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m)) continue;
                field.setAccessible(true);
                list.add(field);
            }
            return list;
        }

        static Field field(Class<?> clazz, String name) {
            for (Field field : fields(clazz)) if (field.getName().equals(name)) return field;
            throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
        }

        static Field primaryKey(Class<?> clazz) {
            for (Field field : fields(clazz)) {
                if (field.isAnnotationPresent(io.realm.annotations.PrimaryKey.class)) return field;
            }
            throw new IllegalArgumentException(clazz.getSimpleName() + " has no primary key");
        }

        static <E> E newInstance(Class<E> clazz) {
            try {
                java.lang.reflect.Constructor<E> constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        static Object get(Field field, Object object) {
            try {
                return field.get(object);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        static void set(Field field, Object object, Object value) {
            try {
                if (value instanceof Number && field.getType() == int.class) value = ((Number) value).intValue();
                if (value instanceof Number && field.getType() == long.class) value = ((Number) value).longValue();
                field.set(object, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        static boolean same(Object a, Object b) {
            if (a instanceof Number && b instanceof Number) return ((Number) a).doubleValue() == ((Number) b).doubleValue();
            return a == null ? b == null : a.equals(b);
        }
    }
}
