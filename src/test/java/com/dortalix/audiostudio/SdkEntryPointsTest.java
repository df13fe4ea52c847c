/*
 * Tests library entry points inside the app's test environment: an activity listing adapter
 * classes named in manifest metadata, a job service running a worker named in job extras, a Wi-Fi
 * scan receiver's use of the results-updated flag, and the coordinate dialog's geocoding. Fixtures
 * are public nested classes, so they can be created from their class names: three fixed-state
 * adapters, a worker that sets a static flag, a geocoder shadow installed through @Config, and a
 * host activity that collects dialog callbacks. Small helpers walk the dialog's view tree to type,
 * read and confirm.
 */
package com.dortalix.audiostudio;

import static com.dortalix.audiostudio.TestAudio.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdatra.activities.AdaptersActivity;
import com.ixdatra.partners.PartnerAdapter;
import com.pelmelix.m2sdk.data_collection.wifi.ScanReceiver;
import com.pelmelix.m2sdk.data_collection.wifi.WifiCollectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.Job;
import sdk.network.data.jobScheduler.implementation.Worker;
import sdk.network.data.jobScheduler.implementation.WorkerService;

/**
 * Installs Places as the Geocoder shadow for every test here, so lookups answer locally and take
 * 200 ms.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SdkEntryPointsTest.Places.class)
public class SdkEntryPointsTest {

    /** A partner adapter as an app registers one, in a fixed state. */
    public abstract static class TestAdapter implements PartnerAdapter {
        /**
         * Every status getter derives from two flags: isInitialized, isReady and isStarted return
         * started, and isStopped returns stopped. The actions do nothing, and those returning Job
         * return null.
         */
        private final String name;
        private final boolean started, stopped;

        TestAdapter(String name, boolean started, boolean stopped) {
            this.name = name;
            this.started = started;
            this.stopped = stopped;
        }

        public String getId() { return name; }
        public String getName() { return name; }
        public String getVersion() { return "1"; }
        public boolean isInitialized() { return started; }
        public boolean isReady() { return started; }
        public boolean isStarted() { return started; }
        public boolean isStopped() { return stopped; }
        public void warmUp(Context context) { }
        public Job initialize(Context context, Map<String, String> settings) { return null; }
        public Job clearUserData(Context context) { return null; }
        public void disable(Context context, boolean disabled) { }
        public void stop(Context context) { }
    }

    /**
     * Each subclass has a public no-argument constructor, so it can be created from its class
     * name. Together they cover not started, started, and started then stopped.
     */
    public static class IdleAdapter extends TestAdapter {
        public IdleAdapter() { super("Idle one", false, false); }
    }

    public static class StartedAdapter extends TestAdapter {
        public StartedAdapter() { super("Started one", true, false); }
    }

    public static class StoppedAdapter extends TestAdapter {
        public StoppedAdapter() { super("Stopped one", true, true); }
    }

    @Test
    public void adaptersActivityListsTheRegisteredAdaptersWithTheirStatus() {
        Context app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        // Each adapter is registered under its class name with the marker value. The extra key
        // carries a different value and is expected to be ignored, so only three rows appear.
        meta.putString(IdleAdapter.class.getName(), "ixdatra-adapter");
        meta.putString(StartedAdapter.class.getName(), "ixdatra-adapter");
        meta.putString(StoppedAdapter.class.getName(), "ixdatra-adapter");
        meta.putString("some.other.Key", "something else");
        // The metadata goes into the package info held for the app before the activity is built,
        // so the activity finds it when it is created.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        AdaptersActivity activity = Robolectric.buildActivity(AdaptersActivity.class).setup().get();
        // The list is the first child of the content frame. Each row's first two TextViews are
        // joined as "name: status".
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.getChildAt(0)).getText() + ": " + ((TextView) row.getChildAt(1)).getText());
        }
        // Rows are sorted because the order of a Bundle's keys is not fixed.
        Collections.sort(rows);
        assertEquals(List.of("Idle one: Idle", "Started one: Started", "Stopped one: Stopped"), rows);
    }

    /** A worker that records that it ran. */
    public static class RecordingWorker extends Worker {
        /**
         * Static, so the test can read it after the service creates its own instance from the
         * class name. The test resets it by hand between runs.
         */
        static final AtomicBoolean ran = new AtomicBoolean();

        public RecordingWorker(Context context) {
            super(context);
        }

        @Override
        public Object doWork(Continuation<? super Result> continuation) {
            ran.set(true);
            return Result.Success.INSTANCE;
        }
    }

    /** The job parameters the system hands a job service, with these extras. */
    private static android.app.job.JobParameters jobWith(PersistableBundle extras) throws Exception {
        // Scans the declared constructors for one taking a PersistableBundle, which receives the
        // extras. Other int, boolean and long parameters get 7, false and 0L, and other reference
        // parameters stay null. The first matching constructor wins, and setAccessible lets a
        // non-public one be called.
        for (Constructor<?> c : android.app.job.JobParameters.class.getDeclaredConstructors()) {
            Class<?>[] types = c.getParameterTypes();
            Object[] args = new Object[types.length];
            boolean hasExtras = false;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == PersistableBundle.class) { args[i] = extras; hasExtras = true; }
                else if (types[i] == int.class) args[i] = 7;
                else if (types[i] == boolean.class) args[i] = false;
                else if (types[i] == long.class) args[i] = 0L;
            }
            if (hasExtras) {
                c.setAccessible(true);
                return (android.app.job.JobParameters) c.newInstance(args);
            }
        }
        throw new AssertionError("no JobParameters constructor");
    }

    @Test
    public void workerServiceRunsTheNamedWorkerAndFinishesTheJob() throws Exception {
        ServiceController<WorkerService> controller = Robolectric.buildService(WorkerService.class).create();
        WorkerService service = controller.get();
        PersistableBundle extras = new PersistableBundle();
        extras.putString("worker_class", RecordingWorker.class.getName());
        // onStartJob must return true, meaning the work goes on after it returns. The test then
        // waits until the shadow reports that the job has finished.
        assertTrue(service.onStartJob(jobWith(extras)));
        waitFor(() -> shadowOf(service).getIsJobFinished());
        assertTrue(RecordingWorker.ran.get());
        // A job that the system stopped leaves the service able to run the next one.
        service.onStopJob(jobWith(extras));
        // Clearing the flag first makes the second wait prove a fresh run after onStopJob.
        RecordingWorker.ran.set(false);
        assertTrue(service.onStartJob(jobWith(extras)));
        waitFor(RecordingWorker.ran::get);

        PersistableBundle unknown = new PersistableBundle();
        unknown.putString("worker_class", "no.such.Worker");
        // A class name that cannot be found must make onStartJob return false.
        assertEquals(false, service.onStartJob(jobWith(unknown)));
    }

    @Test
    public void scanReceiverPassesResultsOnOnlyWhenTheyWereUpdated() {
        List<List<ScanResult>> handled = new ArrayList<>();
        List<ScanResult> latest = List.of(new ScanResult());
        // The manager returns a fixed list and records each list it is handed, so the test can see
        // exactly what the receiver forwarded.
        WifiCollectionManager manager = new WifiCollectionManager() {
            @Override
            public List<ScanResult> getLatestScanResults() {
                return latest;
            }

            @Override
            public void handleScanResult(List<ScanResult> results) {
                handled.add(results);
            }
        };
        ScanReceiver receiver = new ScanReceiver(manager);
        Context app = RuntimeEnvironment.getApplication();
        // With EXTRA_RESULTS_UPDATED false, nothing is forwarded and a WIFI log line containing
        // "Broadcast Scan failed" is expected. With true, the manager's latest list must be
        // forwarded exactly once.
        receiver.onReceive(app, new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, false));
        assertTrue(handled.isEmpty());
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("WIFI").stream().anyMatch(l -> l.msg.contains("Broadcast Scan failed")));
        receiver.onReceive(app, new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        assertEquals(List.of(latest), handled);
    }

    /** A geocoder that knows one place for any point north of latitude 1, and takes 200 ms to answer. */
    @Implements(Geocoder.class)
    public static class Places {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) throws InterruptedException {
            Thread.sleep(200);
            if (latitude < 1) return List.of();
            Address address = new Address(Locale.ENGLISH);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            address.setCountryName("France");
            address.setAdminArea("Paris");
            return List.of(address);
        }
    }

    /** A host of the dialog, as the README shows one. */
    public static class Host extends Activity implements CoordinateDialog.CoordinateDialogListener {
        /**
         * Each callback is kept as {address, text, locationId}, so the test can check all three by
         * index.
         */
        final List<Object[]> selected = new ArrayList<>();

        @Override
        public void onCoordinatesSelected(Address address, String text, int locationId) {
            selected.add(new Object[]{address, text, locationId});
        }
    }

    /**
     * Walks depth-first, parent before children, so EditTexts come in layout order. type relies on
     * the first being latitude and the second longitude.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    private View show(Host host) {
        // Location id 2 is expected back in the callback and as the "(2) " prefix of the text.
        // Idling lets the fragment transaction commit, so getDialog is not null.
        CoordinateDialog dialog = CoordinateDialog.newInstance(host, 2);
        dialog.show(host.getFragmentManager(), "coordinates");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.getDialog().getWindow().getDecorView();
    }

    private void type(View root, String latitude, String longitude) {
        List<EditText> fields = views(root, EditText.class);
        fields.get(0).setText(latitude);
        fields.get(1).setText(longitude);
    }

    private boolean shows(View root, String text) {
        return views(root, TextView.class).stream().anyMatch(t -> t.getText().toString().equals(text));
    }

    private Object[] confirm(Host host, View root) {
        // Clicks every button labelled with the ok string and asserts that exactly one callback
        // followed, then returns that callback's values.
        int before = host.selected.size();
        for (Button b : views(root, Button.class))
            if (b.getText().toString().equals(host.getString(R.string.ok))) b.performClick();
        assertEquals(before + 1, host.selected.size());
        return host.selected.get(before);
    }

    @Test
    public void coordinateDialogReturnsAnAddressForTypedCoordinatesAndRefusesOutOfRangeOnes() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        View root = show(host);
        // The dialog is expected to have no title view.
        assertEquals(null, root.findViewById(android.R.id.title));
        type(root, "48.857", "2.352");
        // The place text appears only after the 200 ms lookup ends, so waitFor keeps idling the
        // looper until it does.
        waitFor(() -> shows(root, "(2) Paris, France"));
        Object[] paris = confirm(host, root);
        assertEquals(48.857, ((Address) paris[0]).getLatitude(), 1e-6);
        assertEquals("(2) Paris, France", paris[1]);
        assertEquals(2, paris[2]);
        // Out of range, typed after a place was found and while a slower lookup still runs: no
        // lookup, no place named, and no address for those coordinates.
        View again = show(host);
        type(again, "48.857", "2.352");
        waitFor(() -> shows(again, "(2) Paris, France"));
        // Latitude 10 is in range and would find a place, but 100 follows at once. After 500 ms,
        // longer than one lookup, the confirmed result must hold only the "(2) " prefix and a null
        // address.
        type(again, "10", "2.352");
        type(again, "100", "2.352");
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        Object[] outside = confirm(host, again);
        assertEquals("(2) ", outside[1]);
        assertEquals(null, outside[0]);
    }
}
