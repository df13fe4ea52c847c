/*
 * Gathers device properties for a DataCollector, which runs this Callable on its executor and
 * receives every category through addProperties under the keys declared here. call() first starts
 * the asynchronous GPU loader, then reads the synchronous categories one after another, then
 * starts the web loader. It polls two volatile flags, set by the loader callbacks on other
 * threads, until both are true, and adds the registered custom properties last. Because
 * addProperties replaces an existing key, a later write under the same name overwrites an earlier
 * one.
 */
package com.calrodor.deviceinfo;

import android.app.Activity;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

class DataCollectorTask implements Callable<Void> {
    private static final String TAG = DataCollectorTask.class.getName();
    // json keys of the property categories
    protected static final String BUILD = "build";
    protected static final String BUILD_VERSION = "buildVersion";
    protected static final String SENSORS = "sensors";
    protected static final String CUSTOMER_PROPERTIES = "customerProperties";
    protected static final String PRIVILEGE_ESCALATION = "privilegeEscalation";
    protected static final String PERMISSIONS = "permissions";
    protected static final String VIBRATOR = "vibrator";
    protected static final String AUDIO = "audio";
    protected static final String INPUT_DEVICES_PROPERTIES = "inputDevices";
    private Activity activityContext;
    private DataCollector master;
    /**
     * Stays null when the two-argument constructor is used, and gatherCustomProperties then adds
     * nothing.
     */
    private List<CustomProperties> customProperties = null;
    protected static final String AVAILABLE_FEATURES = "availableFeatures";
    protected static final String WEB = "web";
    protected static final String GPS = "gps";
    /**
     * These flags are set from loader callbacks and polled by call(), on other threads.
     */
    private volatile boolean gpuComplete = false;
    private volatile boolean webComplete = false;

    protected static final String RUNTIME_SYSTEM = "runtimeSystem";
    protected static final String BLUETOOTH = "bluetooth";
    protected static final String STORAGE = "storage";
    protected static final String NETWORK = "network";
    protected static final String MEDIA_CODECS = "mediaCodecs";
    protected static final String USB = "usb";
    protected static final String CPU = "cpu";
    protected static final String MEMORY = "memory";
    protected static final String DISPLAY = "display";
    protected static final String TELEPHONY = "telephony";
    protected static final String CAMERA = "camera";
    protected static final String GPU = "gpu";

    /**
     * Leaves customProperties null, so no custom properties are gathered.
     */
    public DataCollectorTask(Activity activityContext, DataCollector master) {
        this.activityContext = activityContext;
        this.master = master;
    }

    /**
     * Each custom property becomes a top-level node named by getPropertyName; a name such as "cpu"
     * replaces the built-in node, since it is written after all of them.
     */
    private void gatherCustomProperties() throws JSONException {
        if (customProperties != null) {
            for (CustomProperties customProperty: customProperties) {
                master.addProperties(customProperty.getPropertyName(), customProperty.getProperties());
            }
        }
    }
    /**
     * getDeclaredFields also returns non-public fields; any that cannot be read throw
     * IllegalAccessException and are skipped in getPropertiesFromFields.
     */
    private JSONObject getBuildProperties() throws JSONException {
        Field[] declaredFields = Build.class.getDeclaredFields();
        return getPropertiesFromFields(declaredFields, null);
    }

    /**
     * "SDK" is left out of the build version node; every other declared field of Build.VERSION is
     * kept.
     */
    private JSONObject getBuildVersionProperties() throws JSONException {
        Field[] declaredFields = Build.VERSION.class.getDeclaredFields();
        Set<String> filtered = new HashSet<>();
        filtered.add("SDK");
        return getPropertiesFromFields(declaredFields, filtered);
    }

    private JSONObject getPropertiesFromFields(Field[] declaredFields, Set<String> filtered) throws JSONException {
        JSONObject result = new JSONObject();
        for (Field field : declaredFields) {
            String fieldName = field.getName();
            // A null filter set keeps every field.
            if (filtered == null || !filtered.contains(fieldName)) {
                try {
                    // the property is named in camel case
                    String property = StrUtil.toCamelCase(field.getName(), Locale.ROOT);
                    result.put(property, StrUtil.asString(field.get(property)));
                } catch (IllegalAccessException iae) {
                }
            }
        }
        return result;
    }

    /**
     * Loader callbacks reach call() only through these methods; completed must eventually run for
     * call() to stop waiting.
     */
    interface AsyncResponse {
        void completed(Properties properties);

        void partial(Properties properties);
    }

    /**
     * Partial GPU results are dropped; only completed writes the "gpu" node and sets gpuComplete.
     */
    private void handleAsyncGpuData(Activity activity) {
        GpuLoader gpuLoader = new GpuLoader();
        gpuLoader.load(activity, new AsyncResponse() {
            @Override
            public void completed(Properties properties) {
                try {
                    master.addProperties(DataCollectorTask.GPU, properties
                            .getProperties());
                } catch (JSONException jex) {
                    jex.toString();
                } finally {
                    // Set in finally so a JSONException from getProperties still releases the wait
                    // loop in call().
                    gpuComplete = true;
                }
            }

            @Override
            public void partial(Properties properties) {
                // Ignorato per ora...
            }
        });
    }

    /**
     * Partial and completed results are both written under "web", so each write replaces the
     * previous one and completed gives the final value.
     */
    private void handleAsyncWebData(WebPropertiesLoader webPropertiesLoader) {
        webPropertiesLoader.load(new AsyncResponse() {
            @Override
            public void completed(Properties properties) {
                try {
                    master.addProperties(DataCollectorTask.WEB, properties
                            .getProperties());
                } catch (JSONException jex) {
                    jex.toString();
                } finally {
                    // As with the GPU flag, this is set even when reading the properties fails.
                    webComplete = true;
                }
            }

            @Override
            public void partial(Properties properties) {
                try {
                    master.addProperties(DataCollectorTask.WEB, properties
                            .getProperties());
                } catch (JSONException jex) {
                    jex.toString();
                }
            }
        });
    }

    @Override
    public Void call() throws JSONException, InterruptedException {
        Activity activity = ActivityFactory.getActivity(activityContext);

        // start the asynchronous GPU collection early; its data is added to the master
        // once loaded.
        handleAsyncGpuData(activity);
        WebPropertiesLoader webPropertiesLoader = new WebPropertiesLoader(activity);

        // grab all data
        master.addProperties(BUILD, getBuildProperties());
        // If getBuildProperties or getBuildVersionProperties throws before addProperties is
        // reached, call() ends here with the remaining categories unread; DataCollector catches
        // this as an ExecutionException and records it as an error.
        master.addProperties(BUILD_VERSION, getBuildVersionProperties());
        master.addProperties(CPU, CpuProperties.getProperties());
        master.addProperties(MEMORY, MemoryProperties.getProperties(activity));
        master.addProperties(DISPLAY, DisplayProperties.getProperties(activity));
        master.addProperties(TELEPHONY, TelephonyProperties.getProperties(activity));
        master.addProperties(STORAGE, StorageProperties.getProperties(activity, master));
        master.addProperties(USB, UsbProperties.getProperties());
        master.addProperties(CAMERA, CameraProperties.getProperties(activity));
        master.addProperties(SENSORS, SensorProperties.getProperties(activity));
        master.addProperties(CUSTOMER_PROPERTIES, CustomerProperties.getProperties());
        master.addProperties(PRIVILEGE_ESCALATION, PrivilegeEscalationProperties.getProperties());
        master.addProperties(PERMISSIONS, PermissionProperties.getProperties(activity));
        master.addProperties(VIBRATOR, VibratorProperties.getProperties(activity));
        master.addProperties(AUDIO, AudioProperties.getProperties());
        master.addProperties(INPUT_DEVICES_PROPERTIES, InputDevicesProperties.getProperties());
        master.addProperties(AVAILABLE_FEATURES, AvailableFeatures.getProperties(activity));
        master.addProperties(GPS, GpsProperties.getProperties(activity));
        master.addProperties(RUNTIME_SYSTEM, RuntimeSystemProperties.getProperties(activity));
        master.addProperties(NETWORK, NetworkProperties.getProperties());
        master.addProperties(MEDIA_CODECS, MediaCodecProperties.getProperties());
        master.addProperties(BLUETOOTH, BluetoothProperties.getProperties(activity));

        // --------------------
        handleAsyncWebData(webPropertiesLoader);
        // Polls every 100 ms with no limit of its own. DataCollector waits at most TIMEOUT_SEC (10
        // s) and then cancels with interruption, which makes sleep throw InterruptedException; in
        // that case the custom properties are never added.
        while ((!gpuComplete || !webComplete)) {
            Thread.sleep(100);
        }
        // --------------------
        // add custom properties
        gatherCustomProperties();

        // Void has no instances, so null is the only possible result.
        return null;
    }

    /**
     * The constructor used by collectStats; it keeps a reference to DataCollector's own list
     * rather than a copy.
     */
    public DataCollectorTask(Activity activityContext, DataCollector master, List<CustomProperties> customProperties) {
        this.activityContext = activityContext;
        this.master = master;
        this.customProperties = customProperties;
    }
}
