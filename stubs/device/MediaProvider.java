// Stand-in for the device's media store: a ContentProvider for the authority "media", backed by
// SQLite, holding the images table. Tests and the Launcher register it with install().
package device;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    public static void install() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /** Adds a picture file as the media scanner would; returns its URI. */
    public static Uri scan(ContentResolver resolver, File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.ImageColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase()));
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, file.lastModified());
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
        return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        // The helper is given no file name, so SQLiteOpenHelper keeps the database in memory and
        // it starts empty each run, unlike the device's media store, which keeps its rows on disk.
        mDb = new SQLiteOpenHelper(getContext(), null, null, 1) {
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " datetaken INTEGER, mini_thumb_magic INTEGER, orientation INTEGER,"
                        + " title TEXT, mime_type TEXT, date_modified INTEGER, _display_name TEXT,"
                        + " bucket_id TEXT, bucket_display_name TEXT)");
            }

            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /** Narrows the selection to the row of a URI that ends in an id. */
    private static String where(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        if (last == null || !last.matches("\\d+")) {
            return selection;
        }
        String byId = "_id = " + last;
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Every URI goes to the single images table, while the device's media provider picks its
        // table from the URI, such as images, video or audio.
        return mDb.query("images", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // The uri argument is ignored here, so a row inserted through any media URI lands among
        // the images and gets an images URI back.
        long id = mDb.insert("images", null, row);
        String path = row.getAsString(MediaStore.Images.ImageColumns.DATA);
        if (path == null) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(
                    row.getAsString(MediaStore.Images.ImageColumns.MIME_TYPE));
            path = new File(getContext().getFilesDir(), "media/" + id + "." + (ext == null ? "jpg" : ext))
                    .getAbsolutePath();
        }
        File file = new File(path);
        File folder = file.getParentFile();
        ContentValues derived = new ContentValues();
        derived.put(MediaStore.Images.ImageColumns.DATA, path);
        derived.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
        derived.put(MediaStore.Images.ImageColumns.BUCKET_ID, String.valueOf(folder.getAbsolutePath().toLowerCase().hashCode()));
        derived.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, folder.getName());
        derived.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, file.lastModified() / 1000);
        mDb.update("images", derived, "_id = ?", new String[] { String.valueOf(id) });
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update("images", values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete("images", where(uri, selection), selectionArgs);
    }

    private String column(Uri uri, String column) {
        Cursor cursor = query(uri, new String[] { column }, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public String getType(Uri uri) {
        return column(uri, MediaStore.Images.ImageColumns.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = column(uri, MediaStore.Images.ImageColumns.DATA);
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(path);
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
