/*
 * Button that reads four styled attributes naming drawable resources and uses them as its start,
 * top, end and bottom compound drawables. Each is loaded through AppCompatResources so vector
 * resources can inflate. All constructors chain to the three-argument one, which lets the
 * superclass apply its own attributes before init runs, so any side left unset keeps the drawable
 * the superclass already placed there.
 */
package lv.welsalix.pasazieruvilciens.custom.vector;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;

import lv.welsalix.pasazieruvilciens.R;

/**
 * A {@link android.widget.Button} which supports vector drawables as compound drawables
 */
public class VectorAppCompatButton extends AppCompatButton {

    public VectorAppCompatButton(Context context) {
        this(context, null);
    }

    public VectorAppCompatButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VectorAppCompatButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Does nothing when attrs is null, as when the view is built in code; otherwise a resource id
     * of 0, the default given to getResourceId, marks a side with no custom drawable.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.VectorAppCompatButton, defStyleAttr, 0);
            int start = a.getResourceId(R.styleable.VectorAppCompatButton_vectorDrawableStart, 0);
            int top = a.getResourceId(R.styleable.VectorAppCompatButton_vectorDrawableTop, 0);
            int end = a.getResourceId(R.styleable.VectorAppCompatButton_vectorDrawableEnd, 0);
            int bottom = a.getResourceId(R.styleable.VectorAppCompatButton_vectorDrawableBottom, 0);

            // All four ids are read before recycle, since the array must not be used afterwards.
            a.recycle();

            // Keep the existing drawable for any side without a custom resource
            Drawable[] drawables = getCompoundDrawablesRelative();
            // Array positions 0 to 3 are start, top, end and bottom, matching the argument order.
            setCompoundDrawablesRelativeWithIntrinsicBounds(
                    start == 0 ? drawables[0] : AppCompatResources.getDrawable(getContext(), start),
                    top == 0 ? drawables[1] : AppCompatResources.getDrawable(getContext(), top),
                    end == 0 ? drawables[2] : AppCompatResources.getDrawable(getContext(), end),
                    bottom == 0 ? drawables[3] : AppCompatResources.getDrawable(getContext(), bottom)
            );
        }
    }
}
