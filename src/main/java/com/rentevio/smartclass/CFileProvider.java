package com.rentevio.smartclass;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

/**
 * The app's file provider (authority: package + ".fileprovider"), and opening files and URIs in
 * another app.
 */
public class CFileProvider extends FileProvider {
    private static final String TAG = "CFileProvider";

    public static String getAuthority(Context context) {
        return context.getPackageName() + ".fileprovider";
    }

    public static void openUri(Context context, Uri uri) {
        String type = context.getContentResolver().getType(uri);
        if (type == null) {
            type = mimeOf(uri.getLastPathSegment());
        }
        view(context, uri, type);
    }

    public static void openFile(Context context, File file) {
        openFile(context, file, mimeOf(file.getName()));
    }

    public static void openFile(Context context, File file, String mimeType) {
        Uri uri;
        try {
            uri = getUriForFile(context, getAuthority(context), file);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, file + " is outside the shared folders", e);
            return;
        }
        view(context, uri, mimeType);
    }

    private static String mimeOf(String name) {
        if (name == null || name.lastIndexOf('.') < 0) {
            return "*/*";
        }
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : "*/*";
    }

    private static void view(Context context, Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no app opens " + mimeType, e);
        }
    }
}
