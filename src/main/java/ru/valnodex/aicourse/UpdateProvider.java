/*
 * Serves one downloaded update file from app-private storage through a single read-only content
 * URI. Every entry point first requires the exact APK_URI; getType reports the APK MIME type,
 * openFile opens the file read-only, and query returns one row of name and size, while all write
 * operations throw.
 */
package ru.valnodex.aicourse;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public final class UpdateProvider extends ContentProvider {
    static final String AUTHORITY = "ru.valnodex.aicourse.updates";
    static final Uri APK_URI = Uri.parse("content://"+AUTHORITY+"/apk");
    /**
     * Nothing here creates the file; if it is absent, openFile throws FileNotFoundException.
     */
    static File apkFile(Context c){ return new File(new File(c.getFilesDir(), "updates"), "course-update.apk"); }
    /**
     * Exact equality, so a trailing slash, query string or other path is rejected.
     */
    private void requireUri(Uri u){ if(!APK_URI.equals(u)) throw new IllegalArgumentException("Unsupported update URI"); }

    @Override public boolean onCreate(){ return true; }
    @Override public String getType(Uri u){ requireUri(u); return "application/vnd.android.package-archive"; }
    @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
        // Only "r" is accepted; "w", "rw" or "rwt" are refused before touching the file.
        requireUri(u); if(!"r".equals(mode)) throw new FileNotFoundException("Read-only update URI");
        return ParcelFileDescriptor.open(apkFile(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri u,String[] proj,String sel,String[] args,String order){
        requireUri(u); ArrayList<String> cols=new ArrayList<>();
        // A null projection means both columns; unknown names are dropped, so a projection of only
        // "_data" yields a cursor with zero columns and one empty row.
        String[] req=proj==null?new String[]{"_display_name","_size"}:proj;
        for(String c:req) if("_display_name".equals(c)||"_size".equals(c)) cols.add(c);
        MatrixCursor mc=new MatrixCursor(cols.toArray(new String[0]),1); Object[] row=new Object[cols.size()];
        // Size comes from File.length(), which is 0 for a missing file, so query still succeeds
        // then.
        for(int i=0;i<row.length;i++) row[i]="_display_name".equals(cols.get(i))?"ai-course-update.apk":apkFile(getContext()).length();
        mc.addRow(row); return mc;
    }
    /**
     * Insert, delete and update all throw, keeping the provider read-only.
     */
    @Override public Uri insert(Uri u, ContentValues v){ throw new UnsupportedOperationException("Read only"); }
    @Override public int delete(Uri u,String sel,String[] args){ throw new UnsupportedOperationException("Read only"); }
    @Override public int update(Uri u,ContentValues v,String sel,String[] args){ throw new UnsupportedOperationException("Read only"); }
}
