// Stand-in for androidx.core's DrawableCompat (served only as an AAR): on API 23+ a drawable
// takes tints itself, so wrapping hands back a mutable copy.
package androidx.core.graphics.drawable;

import android.graphics.drawable.Drawable;

public final class DrawableCompat {
    private DrawableCompat() {
    }

    public static Drawable wrap(Drawable drawable) {
        // androidx returns the drawable unchanged on API 23+; this stub mutates it.
        return drawable.mutate();
    }
}
