/*
 * TextView that sizes its compound drawables from the iconWidth and iconHeight attributes.
 * Whenever both sizes are positive, all four drawables get the same bounds.
 */
package com.rentevio.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.rentevio.common.R;

public class IconTextView extends AppCompatTextView {

    public IconTextView(Context context) {
        this(context, null);
    }

    public IconTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private int iconWidth, iconHeight;

    public IconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.IconTextView, 0, 0);
            // Dimensions arrive in pixels and are rounded; for example, 24dp at density 2 gives
            // 48.
            iconWidth = Math.round(typedArray.getDimension(R.styleable.IconTextView_iconWidth, 0));
            iconHeight = Math.round(typedArray.getDimension(R.styleable.IconTextView_iconHeight, 0));
            typedArray.recycle();
        }
        // The fields are still 0 while the super constructor runs, so drawables set from XML there
        // keep their own bounds. Setting them again here applies the size.
        if (iconWidth > 0 && iconHeight > 0) {
            Drawable[] drawables = getCompoundDrawables();
            setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        }
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // If either size is 0, the drawables pass through with whatever bounds they already have.
        if (iconWidth > 0 && iconHeight > 0) {
            if (left != null) left.setBounds(0, 0, iconWidth, iconHeight);
            if (top != null) top.setBounds(0, 0, iconWidth, iconHeight);
            if (right != null) right.setBounds(0, 0, iconWidth, iconHeight);
            if (bottom != null) bottom.setBounds(0, 0, iconWidth, iconHeight);
        }
        super.setCompoundDrawables(left, top, right, bottom);
    }
}
