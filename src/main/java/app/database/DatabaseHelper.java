package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database helper for the feed reader application. This helper is used by DAO
 * objects to access data.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * One helper per process, so all DAOs share one connection and one open count.
     */
    private static DatabaseHelper instance;

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Keeping the application context avoids holding on to the first caller's activity.
            Context appContext = context.getApplicationContext();

            instance = new DatabaseHelper(appContext, "dortetor.db", null, 3);
        }

        return instance;
    }

    private SQLiteDatabase database = null;

    // number of callers currently holding the shared database; counted under the helper's lock,
    // since the DAOs run on the UI thread and on background threads
    private long openCount;

    private DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * A fresh install builds the version 3 schema directly, and onUpgrade never runs for it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CategoryDao.getCreateTableSql());
        db.execSQL(PersonDao.getCreateTableSql());
        db.execSQL(GeneratorDao.getCreateTableSql());
        db.execSQL(AttachmentDao.getCreateTableSql());

        db.execSQL(ItemDao.getCreateTableSql());
        db.execSQL(ItemContributorDao.getCreateTableSql());
        db.execSQL(ItemCategoryDao.getCreateTableSql());

        db.execSQL(SourceDao.getCreateTableSql());

        db.execSQL(FeedDao.getCreateTableSql());
        db.execSQL(FeedCategoryDao.getCreateTableSql());
        db.execSQL(FeedContributorDao.getCreateTableSql());

        db.execSQL(PendingUpdateDao.getCreateTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading from 1 to 3 creates pending_updates here, and then ItemDao.migrate adds
        // item.pruned.
        if (oldVersion <= 1) {
            db.execSQL(PendingUpdateDao.getCreateTableSql());
        }
        ItemDao.migrate(db, oldVersion, newVersion);
    }

    /**
     * This method overrides the method getWritableDatabase to reuse a single
     * database object. This helper must be used in tandem with the
     * releaseDatabase method.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        // A closed or read-only handle is replaced and the count restarts at zero.
        if (this.database == null || !this.database.isOpen() || this.database.isReadOnly()) {
            this.database = super.getWritableDatabase();
            this.openCount = 0;
        }

        this.openCount++;

        return this.database;
    }

    /**
     * This method attempts to release a database, but it really just decrements
     * an open count and closes the database when no one uses it.
     */
    public synchronized void releaseDatabase(SQLiteDatabase database) {
        // Other handles leave the count unchanged.
        if (! this.database.equals(database)) {
            return;
        }

        if (database.isOpen()) {
            this.openCount--;

            if (this.openCount == 0) {
                database.close();
            }
        }
    }

    /**
     * Balances the open made by the query method that produced this cursor. Release each cursor
     * exactly once.
     */
    public synchronized void releaseCursor(Cursor cursor) {
        if (cursor.isClosed() == false) {
            cursor.close();
        }

        if (this.database.isOpen()) {
            this.openCount--;

            if (this.openCount == 0) {
                this.database.close();
            }
        }
    }
}
