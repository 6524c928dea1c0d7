/*
 * Static helpers read a styled attribute at a given index and build a color list, a drawable, a
 * text appearance or a pixel size from it. The color and drawable readers first resolve a non-zero
 * resource id through AppCompatResources. They fall back to the typed array's own value when there
 * is no id or that lookup gives null. Two font checks compare the configuration's font scale
 * against fixed thresholds.
 */
package app.tint;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.widget.TintTypedArray;
import androidx.appcompat.content.res.AppCompatResources;
import com.google.android.material.resources.TextAppearance;

public abstract class TintResources {

    public static ColorStateList createColorStateList(Context context, TypedArray a, int i) {
        if (a.hasValue(i)) {
            int resourceId = a.getResourceId(i, 0);
            if (resourceId != 0) {
                ColorStateList colors = AppCompatResources.getColorStateList(context, resourceId);
                if (colors != null) {
                    return colors;
                }
            }
        }
        // Reached when the attribute is absent, holds no resource id, or AppCompatResources
        // returns null, and the typed array then gives its own value, such as one built from a
        // literal color.
        return a.getColorStateList(i);
    }

    /**
     * Uses the same lookup order as the TypedArray version, for the AppCompat wrapper type.
     */
    public static ColorStateList createColorStateList(Context context, TintTypedArray typedArrayWrapper, int i) {
        if (typedArrayWrapper.hasValue(i)) {
            int resourceId = typedArrayWrapper.getResourceId(i, 0);
            if (resourceId != 0) {
                ColorStateList colors = AppCompatResources.getColorStateList(context, resourceId);
                if (colors != null) {
                    return colors;
                }
            }
        }
        return typedArrayWrapper.getColorStateList(i);
    }

    public static int readDimensionPixelSize(Context context, TypedArray a, int i, int defaultSize) {
        TypedValue value = new TypedValue();
        // A theme attribute reference is resolved against the current theme first.
        if (a.getValue(i, value) && value.type == TypedValue.TYPE_ATTRIBUTE) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(new int[]{value.data});
            int size = typedArray.getDimensionPixelSize(0, defaultSize);
            // The array is recycled only after the size is read, since a recycled TypedArray must
            // not be used again.
            typedArray.recycle();
            return size;
        } else {
            return a.getDimensionPixelSize(i, defaultSize);
        }
    }

    public static Drawable createDrawable(Context context, TypedArray a, int i) {
        if (a.hasValue(i)) {
            int resId = a.getResourceId(i, 0);
            if (resId != 0) {
                Drawable drawable = AppCompatResources.getDrawable(context, resId);
                if (drawable != null) {
                    return drawable;
                }
            }
        }
        return a.getDrawable(i);
    }

    /**
     * Returns primary when that index holds a value and fallback otherwise, without checking
     * whether fallback holds one.
     */
    static int resolveIndex(TypedArray arr, int primary, int fallback) {
        return arr.hasValue(primary) ? primary : fallback;
    }

    /**
     * Gives null when the attribute is absent or is not a resource reference, so callers must
     * check the result.
     */
    public static TextAppearance createFrameMetadata(Context context, TypedArray a, int i) {
        if (a.hasValue(i)) {
            int resId = a.getResourceId(i, 0);
            if (resId != 0) {
                return new TextAppearance(context, resId);
            }
        }
        return null;
    }

    public static boolean isLargeFont(Context ctx) {
        // At a fontScale of 1.3 this is true while isExtraLargeFont is false, and at 2.0 both are
        // true.
        return ctx.getResources().getConfiguration().fontScale >= 1.3f;
    }

    public static boolean isExtraLargeFont(Context ctx) {
        return ctx.getResources().getConfiguration().fontScale >= 2.0f;
    }
}
