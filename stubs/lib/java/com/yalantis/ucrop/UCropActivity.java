/*
 * Stand-in for uCrop's crop screen (see UCrop.java): it has no crop frame to drag, so the crop is
 * the whole picture: the source image is decoded and written as JPEG to the output Uri, and the
 * result is OK with that Uri, or RESULT_ERROR with the exception.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {
    public static final int NONE = 0;
    public static final int SCALE = 1;
    public static final int ROTATE = 2;
    public static final int ALL = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The allowed-gestures extra is never read, since this screen offers no crop gestures.
        Uri input = getIntent().getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri output = getIntent().getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try {
            crop(input, output);
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (Exception e) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        finish();
    }

    private void crop(Uri input, Uri output) throws IOException {
        if (input == null || output == null) {
            throw new IOException("input and output Uri are required");
        }
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(input)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            throw new IOException("not an image: " + input);
        }
        try (OutputStream out = getContentResolver().openOutputStream(output)) {
            if (out == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("can't write " + output);
            }
        } finally {
            bitmap.recycle();
        }
    }
}
