/*
 * Stand-in for androidx.fragment's FragmentActivity, which no registry here serves: an Activity
 * whose Lifecycle state follows its onCreate..onDestroy calls. Left out of the packaged jar.
 */
package androidx.fragment.app;

import android.app.Activity;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;

public class FragmentActivity extends Activity {

    private final ActivityLifecycle lifecycle = new ActivityLifecycle();

    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.state = Lifecycle.State.CREATED;
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.state = Lifecycle.State.STARTED;
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.state = Lifecycle.State.RESUMED;
    }

    @Override
    protected void onPause() {
        super.onPause();
        lifecycle.state = Lifecycle.State.STARTED;
    }

    @Override
    protected void onStop() {
        super.onStop();
        lifecycle.state = Lifecycle.State.CREATED;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        lifecycle.state = Lifecycle.State.DESTROYED;
    }

    /** Holds the state only; observers are not called. */
    static class ActivityLifecycle extends Lifecycle {
        State state = State.INITIALIZED;

        /**
         * Dropping the observer differs from the real FragmentActivity, whose lifecycle registry
         * keeps each added observer and calls it on later state changes.
         */
        @Override
        public void addObserver(LifecycleObserver observer) {}

        @Override
        public void removeObserver(LifecycleObserver observer) {}

        @Override
        public State getCurrentState() {
            return state;
        }
    }
}
