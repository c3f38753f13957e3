/*
 * Deletes a media entry from MediaStore by its file path, searching first the external video
 * collection and then the external audio one. The public deleteFile does nothing without
 * write-storage permission. The private one walks a query cursor and removes the first row whose
 * stored path equals the given path, newest rows first.
 */
package com.aldeto.androidtv.util;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FileHelper {
    public static void deleteFile(String file) {
        if(PermissionsManager.hasPermissionForWriteStorage()) {
            String []PROJECTION = new String[] {
                    MediaStore.Video.Media.DATE_ADDED,
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.MIME_TYPE,
                    MediaStore.Video.Media.DATA
            };
            // Rows must be video or audio by MIME type, or have a path containing the folder
            // segment; the video delete call reuses this same filter.
            String selection = MediaStore.Video.Media.MIME_TYPE + " LIKE 'video/%' OR " +
                    MediaStore.Video.Media.MIME_TYPE + " LIKE 'audio/%' OR " +
                    MediaStore.Video.Media.DATA + " LIKE '%/OneTV/%'";

            String sortOrder = MediaStore.Video.Media.DATE_ADDED + " DESC";
            Cursor cursor = Utils.getMainActivity().getContentResolver().
                    query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION, selection, null, sortOrder);
            deleteFile(cursor, file, selection, true);
            cursor = Utils.getMainActivity().getContentResolver().
                    query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION, selection, null, sortOrder);
            // The audio pass deletes with a null selection, so only the ID in the URI limits it.
            // Each pass removes at most one row.
            deleteFile(cursor, file, null, false);

        }
    }

    private static void deleteFile(Cursor cursor, String file, String selection, boolean video) {
        if(cursor.moveToFirst()) {
            do {
                int columnIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                int idColumnIndex = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                String path = cursor.getString(columnIndex);
                if(path.equals(file)) {
                    Uri uri = ContentUris.withAppendedId(
                            video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            cursor.getInt(idColumnIndex));
                    Utils.getMainActivity().getContentResolver().delete(uri, selection, null);
                    break;
                }
            } while(cursor.moveToNext());
        }
        cursor.close();
    }
}
