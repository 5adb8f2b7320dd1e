/*
 * Checks that DBAdapterImpl rebuilds a database left at the previous schema version, and that
 * deleting an ad removes only that ad's pages. An old file is built by hand with the adapter's own
 * create statements and one ad row, marked one version back, and then opened through
 * DBAdapterImpl. Rows are then written through WriterOfDB as the app writes them.
 */
package com.cd.barcode.db;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cd.barcode.client.detail.DetailInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterImplTest {

    private static void write(Context context, String barcode, int pages) {
        DetailInfo info = new DetailInfo();
        info.barCode = barcode;
        info.adName = "ad " + barcode;
        // One array of length pages is shared for pictures, texts and videos; filling it with
        // empty strings gives every page non-null values.
        info.picUrl = info.txtInfo = info.videoUrl = new String[pages];
        java.util.Arrays.fill(info.picUrl, "");
        // Written through WriterOfDB so ad and page rows are laid out exactly as the app lays them
        // out.
        new WriterOfDB(context, info).writeInfo2DB();
    }

    private static String[] barcodes(DBAdapterImpl db, String table) {
        Cursor c = db.query("select barcode_info from " + table + " order by barcode_info", null);
        String[] values = new String[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) values[i] = c.getString(0);
        c.close();
        return values;
    }

    @Test
    public void olderDatabaseIsRebuiltAndDeletingAnAdDeletesOnlyItsOwnPages() {
        Context context = RuntimeEnvironment.getApplication();
        File file = context.getDatabasePath(DBAdapter.DB_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL(DBAdapter.DB_CREATE_AD);
        old.execSQL(DBAdapter.DB_CREATE_PAGE);
        old.execSQL(DBAdapter.DB_CRATE_TRIGGER);
        old.execSQL("insert into t_ad_info (barcode_info) values ('old')");
        // One below DB_VERSION, so opening it through the adapter takes the upgrade path.
        old.setVersion(DBAdapter.DB_VERSION - 1);
        old.close();

        DBAdapterImpl db = new DBAdapterImpl(context);
        // The old row is gone, which shows the upgrade recreated the tables instead of keeping
        // their data.
        assertArrayEquals(new String[0], barcodes(db, "t_ad_info"));
        write(context, "111", 2);
        write(context, "222", 1);
        // Only the ad row is deleted here; its page rows must go with it through the trigger.
        db.execSQL("delete from t_ad_info where barcode_info=?", new Object[] {"111"});
        assertArrayEquals(new String[] {"222"}, barcodes(db, "t_ad_info"));
        // 111 wrote two page rows and 222 wrote one, so a single 222 page row must remain.
        assertArrayEquals(new String[] {"222"}, barcodes(db, "t_page_info"));
        db.close();
    }
}
