/*
 * Stand-in for the intercom app's content://com.csipsimple.db/accounts_status provider. Rows come
 * from the file sip_accounts in the state folder ($PANEL_STATE), one account per line
 * "id|display_name|status_code|status_text"; register it with
 * Robolectric.setupContentProvider(SipAccounts.class, "com.csipsimple.db").
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SipAccounts extends ContentProvider {
    public static File file() { return new File(SipService.file().getParentFile(), "sip_accounts"); }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        // Projection, selection, arguments and sort order are ignored here, so any accounts_status
        // query returns all four columns and every non-blank file line.
        if (!"accounts_status".equals(uri.getLastPathSegment())) return null;
        MatrixCursor c = new MatrixCursor(new String[] {"id", "display_name", "status_code", "status_text"});
        try {
            if (file().exists())
                for (String l : Files.readAllLines(file().toPath(), StandardCharsets.UTF_8))
                    if (!l.trim().isEmpty()) c.addRow((Object[]) l.split("\\|", 4));
        } catch (Exception e) { throw new IllegalStateException(e); }
        return c;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
