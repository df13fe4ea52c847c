// Stand-in for androidx.fragment's DialogFragment (served only as an AAR): the framework's
// DialogFragment, with the two require* calls androidx adds.
package androidx.fragment.app;

import android.app.Activity;
import android.content.Context;

@SuppressWarnings("deprecation")
public class DialogFragment extends android.app.DialogFragment {
    public final Context requireContext() {
        Context context = getContext();
        if (context == null) throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        return context;
    }

    public final Activity requireActivity() {
        Activity activity = getActivity();
        if (activity == null) throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        return activity;
    }
}
