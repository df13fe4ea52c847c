package com.calrodor.deviceinfo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base class of the library. It initialize other classes which will collect
 * client (device) properties. Registers callback methods and release new thread, which execute
 *  functions to gather data.
 */
public class DataCollector {


    private static final String APPLICATION_ID = "applicationId";
    // data property keys
    private static final String DATA_COLLECTION_TOTAL_TIME = "dataCollectionTotalTime";
    public static final String DATA = "data";
    private static final String DATA_COLLECTION_BLOCKING_TIME = "dataCollectionBlockingTime";
    public static final String INFO = "info";
    private static final String DATA_COLLECTOR_KEY = "dataCollectorKey";
    private static final String ERRORS = "errors";
    private static final String SOURCE = "source";
    private static final String DATE = "date";
    private static final String VERSION = "version";
    private static final String LIBRARY_VERSION = "1.0.1";
    private static final DateFormat DATE_FORMAT;

    /**
     * Bounds only the wait for DataCollectorTask in collectStats; the native task that follows is
     * awaited without a limit.
     */
    private static final long TIMEOUT_SEC = 10;
    static {
        // Minute precision; with the zone fixed to UTC the Z field always prints "+0000".
        DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private long dataCollectionBlockingTime;
    private final List<HandleDataCallback> registeredCallbacks = new ArrayList<>();
    private long dataCollectionStart;

    private final Activity activityContext;
    private String dataCollectorKey = "";

    private static final String TAG = DataCollector.class.getName();
    private JSONObject allData;
    private final List<CustomProperties> customProperties = new ArrayList<>();

    /**
     * Class constructor.
     *
     * @param activity   activity context from the caller code
     * @param developKey developer key which identifies collected server data
     */
    public DataCollector(Activity activity, String developKey) {
        allData = new JSONObject();
        // The start time is taken here, so the total and blocking times also count the time
        // between construction and collectStats.
        dataCollectionStart = System.nanoTime();
        activityContext = activity;
        // An invalid key is ignored, leaving the empty default.
        setDataCollectorKey(developKey);
    }

    /**
     * Class constructor using the current activity tracked by the lifecycle callback.
     *
     * @param developKey developer key which identifies collected server data
     */
    @RequiresApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public DataCollector(String developKey) {
        allData = new JSONObject();
        dataCollectionStart = System.nanoTime();
        // Only finds an activity if init was called earlier to register the lifecycle callback.
        activityContext = ActivityLifeCycleCallback.getCurrentActivity();
        setDataCollectorKey(developKey);
    }

    /**
     * Runs on the background thread. It builds the JSON once and hands the same object to every
     * callback, each posted to the UI thread.
     */
    private void doCallback() {
        JSONObject toReturn = prepareFinalJson();

        Activity activity = ActivityFactory.getActivity(activityContext);

        for (final HandleDataCallback callback : registeredCallbacks) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.handleData(toReturn);
                }
            });
        }
    }

    /**
     * Get the application name which put into the info json field.
     *
     * @return name of application
     */
    private String getAppName() {
        return activityContext.getApplicationInfo().loadLabel(activityContext.getPackageManager()).toString();
    }

    /**
     * Get the specified application id which put into the info json field.
     *
     * @return id of application
     */
    private String getApplicationId() {
        return activityContext.getPackageName();
    }

    /**
     * Get the data collect operation overall duration.
     *
     * @param dataCollectionEnd end timestamp of a data collection
     * @return overall time in ms form start and end timestamp
     */
    private long getDataCollectionTimeMilliseconds(long dataCollectionEnd) {
        // nanoTime differences are monotonic; for example, 2,500,000,000 ns gives 2500 ms.
        return TimeUnit.NANOSECONDS.toMillis(dataCollectionEnd - dataCollectionStart);
    }

    /**
     * Process exceptions before returning it to error buffer.
     *
     * @param t exception to log
     * @return String processed data of the given exception.
     */
    private String prepareException(Throwable t) {
        int i = 0;
        // Walks to the root cause, at most 50 steps deep.
        while (t.getCause() != null && i < 50) { // limit to avoid an endless loop on circular causes
            t = t.getCause();
            i++;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(t.toString()).append(" - ");

        String myClassPackage = getClass().getPackage().getName();

        // Only the first frame from this library's package is appended. If there is none, the text
        // ends with " - ".
        for (StackTraceElement st : t.getStackTrace()) {
            String stackClassName = st.getClassName();

            if (stackClassName.startsWith(myClassPackage)) {
                // The +1 skips the dot, so "com.calrodor.deviceinfo.CpuProperties" becomes
                // "CpuProperties".
                int start = myClassPackage.length() + 1;
                String cleanClassName = stackClassName.substring(start);

                sb.append(cleanClassName).append(".").append(st.getMethodName()).append("(")
                        .append(st.getLineNumber()).append(")");
                break;
            }
        }

        return sb.toString();
    }

    /**
     * Initialize and composition the final data of collection.
     *
     * @return JSONObject data from all local variable which gathered data and program specific data.
     */
    private JSONObject prepareFinalJson() {


        JSONObject data = new JSONObject();

        // This uses the same lock as addError and addProperties, so the snapshot is not taken
        // mid-write.
        synchronized (allData) {
            try {
                JSONObject info = new JSONObject();
                info.put(VERSION, LIBRARY_VERSION);
                info.put(DATE, DATE_FORMAT.format(new Date()));
                info.put(SOURCE, getAppName());
                info.put(DATA_COLLECTOR_KEY, dataCollectorKey);
                info.put(APPLICATION_ID, getApplicationId());

                data.put(DATA, allData);

                // The end time is measured after the info fields are built, so their cost is
                // included.
                long end = System.nanoTime();

                info.put(DATA_COLLECTION_TOTAL_TIME, getDataCollectionTimeMilliseconds(end));
                info.put(DATA_COLLECTION_BLOCKING_TIME, dataCollectionBlockingTime);

                data.put(INFO, info);
            } catch (JSONException e) {
                e.toString();
            }
        }

        return data;
    }

    /**
     * Save the program produced errors to final error-log json node inside "all data" json node.
     *
     * @param errorText error text to log
     */
    protected void addError(String errorText) {

        synchronized (allData) {
            try {
                JSONArray errors;

                // The get-or-create and the append happen under one lock, so concurrent errors are
                // all kept.
                if (allData.has(ERRORS)) {
                    errors = allData.getJSONArray(ERRORS);
                } else {
                    errors = new JSONArray();
                }

                errors.put(errorText);

                allData.put(ERRORS, errors);
            } catch (JSONException e) {
                e.toString();
            }
        }
    }

    /**
     * Add collected client (device) data to the "all data" json node. Logs the produced errors if occurred.
     * Synchronized to thread safe because its write the same json object.
     * @param propertyKey node name to the "all data" json field
     * @param propertyValue corresponding value
     */
    protected void addProperties(String propertyKey, Object propertyValue) {
        try {
            synchronized (allData) {
                // put replaces any value already under this key.
                allData.put(propertyKey, propertyValue);
            }
        } catch (JSONException e) {
            addError(e.toString());
        }
    }

    /**
     * Gather all data on a separate thread if there are registered callbacks, including the
     * registered custom properties. Errors of the collector tasks are added to the error node,
     * and the registered callbacks receive the final data on the UI thread.
     */
    public void collectStats() {
        // Without callbacks nothing is collected, and the blocking time stays 0.
        if (registeredCallbacks.isEmpty()) {
            return;
        }

        try {
             final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // A single-thread executor runs the Java task and then the native task
                    // strictly in order on one thread.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    DataCollector master = DataCollector.this;
                    Future<Void> future = executor.submit(new DataCollectorTask(activityContext, master, customProperties));
                    try {
                        // On timeout, cancel(true) interrupts the task. The error is recorded and
                        // collection still continues below.
                        future.get(TIMEOUT_SEC, TimeUnit.SECONDS);
                    } catch (InterruptedException | ExecutionException | TimeoutException ex) {
                        future.cancel(true);
                        prepareExceptionAndAddError(ex);
                    } finally {
                        // This is in finally, so native data is gathered even after a failure or
                        // timeout of the first task.
                        future = executor.submit(new NativeDataCollectorTask(master));
                        try {
                            future.get();
                        } catch (InterruptedException | ExecutionException ex) {
                            future.cancel(true);
                            prepareExceptionAndAddError(ex);
                        }
                        executor.shutdownNow();
                        // The callbacks always fire, with any errors listed under "errors".
                        doCallback();
                    }
                }
            };
            // Collection runs off the caller's thread, so collectStats returns without waiting for
            // it.
            new Thread(runnable).start();


        } catch (Exception e) {
            e.toString();
        }

        // Measures only the caller-thread part, from construction until the thread was started.
        dataCollectionBlockingTime = getDataCollectionTimeMilliseconds(System.nanoTime());
    }
    protected void prepareExceptionAndAddError(Throwable t){
        String error = prepareException(t);

        addError(error);
    }

    /**
     * Register a callback method. Its handleData method receives the collected data
     * on the UI thread.
     *
     * @param callback object which contain method handleData to handle client data
     */
    public void registerCallback(HandleDataCallback callback) {
        // Register callbacks before collectStats, which returns early if none are present.
        registeredCallbacks.add(callback);
    }

    /**
     * Register a custom property class. This functionality adds the custom jsonData
     * objects to the final collect data querying.
     *
     * @param properties object which contain abstract method getProperties to add custom jsonData
     */
    public void registerCustomProperty(CustomProperties properties) {
        // Register these before collectStats so the task receives them.
        customProperties.add(properties);
    }

    /**
     * The {@code DATA_COLLECTOR_KEY} setter.
     * Check the key. It has to be [a-z, 0-9, -].
     *
     * @param key data collector key; ignored if it does not match the allowed characters
     */
    public void setDataCollectorKey(String key) {
        // The whole string must match. Empty, uppercase, underscore or space keys are rejected and
        // the previous key is kept.
        if (!Pattern.matches("^[a-z0-9-]+$", key)) {
            return;
        }
        dataCollectorKey = key;
    }

    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void init(Context app) {
        // The application context of an app is its Application, so the cast holds.
        Application application = (Application) app.getApplicationContext();
        // Each call registers another callback instance. This is needed before using the
        // single-argument constructor.
        application.registerActivityLifecycleCallbacks(new ActivityLifeCycleCallback());
    }
}
