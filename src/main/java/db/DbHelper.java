/*
 * Creates and versions the SQLite file holding the recycle bin and settings tables, and registers
 * itself in a static field so DbDao can reach it without a Context. On first creation it builds
 * both tables and seeds settings with four rows copied from the current Costanti values, all
 * stored as text. For example, maxbinbytes is stored as 104857600 and enbin as true. A version
 * change drops both tables and rebuilds them, so stored bin entries and changed settings are lost.
 */
package db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import bean.Costanti;

public class DbHelper extends SQLiteOpenHelper {

    public static final String NOME_DB = "fileExplorer_db";
    public static final int VERSIONE_DB = 1;
    public static DbHelper dbHelper = null;

    private static final String CREATE_TABLE_RECYCLEBIN = "create table recyclebin (" +
            "_id integer primary key autoincrement, path TEXT, type TEXT, contentlength integer, content BLOB, datedeleted integer" +
            ");";
    private static final String CREATE_TABLE_SETTINGS = "create table settings (" +
            "_id integer primary key autoincrement, chiave TEXT, valore TEXT" +
            ");";

    public DbHelper(Context context) {
        super(context, NOME_DB, null, VERSIONE_DB);
        // Each new instance replaces the one handed out by getDbHelperInstance.
        this.dbHelper = this;
    }

    public static DbHelper getDbHelperInstance() {
        return dbHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        System.err.println("create tables");
        db.execSQL(CREATE_TABLE_RECYCLEBIN);
        db.execSQL(CREATE_TABLE_SETTINGS);
        db.execSQL("insert into settings (chiave,valore) values('homedir','" + Costanti.currentDirectory.getAbsolutePath() + "')");
        db.execSQL("insert into settings (chiave,valore) values('enbin','" + String.valueOf(Costanti.enbin) + "')");
        db.execSQL("insert into settings (chiave,valore) values('maxbinbytes','" + String.valueOf(Costanti.maxbinbytes) + "')");
        db.execSQL("insert into settings (chiave,valore) values('maxbinfiles','" + String.valueOf(Costanti.maxbinfiles) + "')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion != newVersion) {
            System.err.println("update tables");
            db.execSQL("DROP TABLE IF EXISTS recyclebin");
            db.execSQL("DROP TABLE IF EXISTS settings");
            onCreate(db);
        }
    }

}
