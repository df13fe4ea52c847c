// Stand-in for androidx.activity's ActivityResultLauncher (served only as an AAR): launches an
// input; its owner registers it with the callback that gets the result.
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);
}
