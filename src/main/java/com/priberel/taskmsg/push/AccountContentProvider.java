package com.priberel.taskmsg.push;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * 账号同步（AccountLiveService）使用的 ContentProvider，只作为同步适配器的 authority，不保存数据
 */
public class AccountContentProvider extends ContentProvider {
    public static final String AUTHORITY = "com.priberel.taskmsg.account.provider";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/account");

    private static final String[] COLUMNS = {"_id"};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        if (getContext() != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd." + AUTHORITY;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, 0);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        notifyChange(uri);
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        notifyChange(uri);
        return 0;
    }

    private void notifyChange(Uri uri) {
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null, false);
        }
    }
}
