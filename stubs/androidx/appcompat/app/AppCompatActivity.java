// Stand-in for androidx.appcompat's AppCompatActivity (served only as an AAR): a plain Activity
// that owns a Lifecycle and moves it through the activity's own callbacks.
package androidx.appcompat.app;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;

public class AppCompatActivity extends Activity implements LifecycleOwner {
    private final ActivityLifecycle lifecycle = new ActivityLifecycle();

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.moveTo(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.moveTo(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.moveTo(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycle.moveTo(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.moveTo(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.moveTo(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    private class ActivityLifecycle extends Lifecycle {
        private final List<LifecycleObserver> observers = new ArrayList<>();
        private State state = State.INITIALIZED;

        void moveTo(Event event) {
            state = event.getTargetState();
            for (LifecycleObserver o : new ArrayList<>(observers)) dispatch(o, event);
        }

        private void dispatch(LifecycleObserver o, Event event) {
            if (o instanceof LifecycleEventObserver) {
                ((LifecycleEventObserver) o).onStateChanged(AppCompatActivity.this, event);
            } else if (o instanceof DefaultLifecycleObserver) {
                DefaultLifecycleObserver d = (DefaultLifecycleObserver) o;
                switch (event) {
                    case ON_CREATE: d.onCreate(AppCompatActivity.this); break;
                    case ON_START: d.onStart(AppCompatActivity.this); break;
                    case ON_RESUME: d.onResume(AppCompatActivity.this); break;
                    case ON_PAUSE: d.onPause(AppCompatActivity.this); break;
                    case ON_STOP: d.onStop(AppCompatActivity.this); break;
                    case ON_DESTROY: d.onDestroy(AppCompatActivity.this); break;
                    default: break;
                }
            }
        }

        @Override
        public void addObserver(@NonNull LifecycleObserver observer) {
            // An observer added twice is kept twice here and gets every event twice, unlike
            // LifecycleRegistry, which ignores the second add.
            observers.add(observer);
            for (Event e : new Event[]{Event.ON_CREATE, Event.ON_START, Event.ON_RESUME}) {
                if (state.isAtLeast(e.getTargetState())) dispatch(observer, e);
            }
        }

        @Override
        public void removeObserver(@NonNull LifecycleObserver observer) {
            observers.remove(observer);
        }

        @NonNull
        @Override
        public State getCurrentState() {
            return state;
        }
    }
}
