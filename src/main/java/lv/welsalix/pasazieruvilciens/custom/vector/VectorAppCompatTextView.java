/*
 * Text view that reads four styled attributes naming drawable resources and installs them as its
 * relative compound drawables, loading each through AppCompatResources so vector resources
 * inflate. Every constructor ends in the three-argument one, which runs the superclass setup first
 * and then init, so sides without a custom resource keep whatever the superclass already set.
 */
package lv.welsalix.pasazieruvilciens.custom.vector;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;

import lv.welsalix.pasazieruvilciens.R;

public class VectorAppCompatTextView extends AppCompatTextView {

    public VectorAppCompatTextView(Context context) {
        this(context, null);
    }

    public VectorAppCompatTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VectorAppCompatTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Skipped entirely when attrs is null; a resource id of 0, the default passed to
     * getResourceId, means that side has no custom drawable.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.VectorAppCompatTextView, defStyleAttr, 0);
            int start = a.getResourceId(R.styleable.VectorAppCompatTextView_vectorDrawableStart, 0);
            int top = a.getResourceId(R.styleable.VectorAppCompatTextView_vectorDrawableTop, 0);
            int end = a.getResourceId(R.styleable.VectorAppCompatTextView_vectorDrawableEnd, 0);
            int bottom = a.getResourceId(R.styleable.VectorAppCompatTextView_vectorDrawableBottom, 0);

            // The ids are copied out first because the TypedArray cannot be read after recycle.
            a.recycle();

            // Keep the existing drawable for any side without a custom resource
            Drawable[] drawables = getCompoundDrawablesRelative();
            // Indices 0 to 3 are start, top, end and bottom, the same order as the arguments.
            setCompoundDrawablesRelativeWithIntrinsicBounds(
                    start == 0 ? drawables[0] : AppCompatResources.getDrawable(getContext(), start),
                    top == 0 ? drawables[1] : AppCompatResources.getDrawable(getContext(), top),
                    end == 0 ? drawables[2] : AppCompatResources.getDrawable(getContext(), end),
                    bottom == 0 ? drawables[3] : AppCompatResources.getDrawable(getContext(), bottom)
            );
        }
    }
}
