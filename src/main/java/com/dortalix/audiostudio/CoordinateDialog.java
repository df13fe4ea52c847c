package com.dortalix.audiostudio;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class CoordinateDialog extends DialogFragment {

    // Interface that the hosting context must implement
    public interface CoordinateDialogListener {
        void onCoordinatesSelected(Address address, String addr, int locationId);
    }

    // Bundle keys
    private static final String ARG_LOCATION_ID = "location_id";
    // Internal listener to send data back to the Activity
    private CoordinateDialogListener listener;
    // Identifies which location is being edited (1 or 2)
    private int locationId;
    // Latitude value editable text field
    private EditText etLatitude;
    // Longitude value editable text field
    private EditText etLongitude;
    // Address value text field
    private TextView tvAddress;
    // Btn to fetch the device's last known location
    private Button btnGetLocation;
    // Btn to OK in modal window
    private Button btnOK;
    // Btn to Cancel the modal window
    private Button btnCancel;
    // Marker shown on the map at the current coordinates
    private ImageView markerImageView;
    // Full world map image
    private ImageView mapImageView;
    // Fused GPS handler
    private FusedLocationProviderClient fusedLocationProviderClient;
    // How many decimals after . for lat and lon
    private static final String FORMAT_TAG = "%.3f";
    // Address localized to English
    Address addressIntl;
    // Human readable address string to be shown in the small field
    private String strAddress;
    // Country name
    private String countryName;
    // Administrative area of the address
    private String locality;
    // Sub-administrative area of the address
    private String featureName;
    // UI Thread (ASync <-> Main)
    Handler handler;
    // Locations, as set or read from user/preferences
    private static float longitude = 0;
    /**
     * Both coordinates are static, so every instance shares them. newInstance fills them from
     * preferences before any view exists, and map touches and GPS results overwrite them for
     * whichever dialog is open.
     */
    private static float latitude = 0;
    // Locale used to format the coordinates
    private Locale locale;

    private static final String SHARED_PREFS_LOCATION="LocationPrefs"; // Where we save long lat for loc1 & loc2
    private static final String SHARED_PREFS_LATITUDE1 = "Latitude1";
    private static final String SHARED_PREFS_LATITUDE2 = "Latitude2";
    private static final String SHARED_PREFS_LONGITUDE1 = "Longitude1";
    private static final String SHARED_PREFS_LONGITUDE2 = "Longitude2";

    // Static Factory
    public static CoordinateDialog newInstance(Context context, int locationId) {
        CoordinateDialog dialog = new CoordinateDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_LOCATION_ID, locationId);
        dialog.setArguments(args);
        String lat = SHARED_PREFS_LATITUDE1;
        String lon = SHARED_PREFS_LONGITUDE1;
        SharedPreferences SP = context.getSharedPreferences(SHARED_PREFS_LOCATION, Context.MODE_PRIVATE);
        // Id 1 reads the "1" keys and any other id reads the "2" keys. A missing key gives 0, so a
        // first-time dialog opens at 0, 0.
        if(locationId == 1) { // Get initial latitude and longitude from SP
            latitude = SP.getFloat(lat, 0f);
            longitude = SP.getFloat(lon, 0f);
        } else {
            latitude = SP.getFloat(SHARED_PREFS_LATITUDE2, 0f);
            longitude = SP.getFloat(SHARED_PREFS_LONGITUDE2, 0f);
        }
        return dialog;
    }
    // Link listener
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof CoordinateDialogListener) {
            listener = (CoordinateDialogListener) context;
        } else {
            // Fails at attach time, so no host without the interface can reach submitCoordinates.
            throw new RuntimeException(context.toString() +
                    " must implement CoordinateDialogListener");
        }
    }
    // Read argument
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Defaults to 1 when the key is missing. With no arguments at all, locationId stays 0.
            locationId = getArguments().getInt(ARG_LOCATION_ID, 1);
        }
    }
    // Instance the dialog/window and get things ready to show
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        locale = Locale.getDefault(); // Get default language wrapper
        Dialog dialog = new Dialog(requireContext());
        // Remove default title bar, before the decor view is built
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keep the window hidden until it is shown
        if (dialog.getWindow() != null) {
            dialog.getWindow().getDecorView().setVisibility(View.INVISIBLE);
        }
        // Full width, content height
        if(dialog.getWindow() != null) {
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
        // Set our custom layout as the dialog content
        dialog.setContentView(createContentView());
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if(dialog.getWindow() == null) return; // null pointer first verification
                View decorView = dialog.getWindow().getDecorView();
                // Start hidden
                decorView.setVisibility(View.INVISIBLE);
                // Fade in on the next pass of the UI thread
                decorView.post(() -> fadeIn(decorView));
            }
            // The view is made visible at alpha 0 first, so the 500 ms animation starts from fully
            // transparent.
            private void fadeIn(View view) {
                view.setVisibility(View.VISIBLE);
                view.setAlpha(0f);
                view.animate().alpha(1f).setDuration(500).start();
            }
        });
        return dialog;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no callback reaches a detached host; submitCoordinates checks for null.
        listener = null;
    }
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
    }

    private View createContentView() {
        // Handler bound to the UI thread
        handler = new Handler();
        // Step 1: Create the root container programmatically
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(1, 1, 1, 1);

        // Step 2: Create and customize the ImageView (replace or imitate <ImageView> XML) - Map
        mapImageView = new ImageView(getContext());
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        mapImageView.setLayoutParams(imageParams);
        mapImageView.setVisibility(View.INVISIBLE);
        root.addView(mapImageView);

        // Add layout listener for proper aspect ratio (height is set 50% of width)
        mapImageView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int width = mapImageView.getWidth();
                        int height = mapImageView.getHeight();
                        // Forces a 2:1 box to match the 360 by 180 degree span used by
                        // positionMarker and setCoordinatesFromTouch; a width of 800 gives a
                        // height of 400. The listener removes itself after the first pass, so
                        // later width changes are not re-adjusted.
                        if (height != width / 2) {
                            mapImageView.getLayoutParams().height = width/2;
                            mapImageView.requestLayout();
                        }
                        mapImageView.setVisibility(View.VISIBLE);
                        updateMarker();
                        mapImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

        // Setup image with marker
        markerImageView = new ImageView(getContext());
        // Size is 10 by 10 raw pixels, not dp. As a LinearLayout child it takes no space while
        // GONE, and positionMarker moves it over the map with setX and setY.
        markerImageView.setLayoutParams(new LinearLayout.LayoutParams(10,10));
        markerImageView.setBackgroundColor(Color.TRANSPARENT); // Transparent background
        root.addView(markerImageView); // markerImageView coordinates are mapped to mapImageView coords
        markerImageView.setVisibility(View.GONE);

        // Step 3: Create a horizontal LinearLayout - Lat and Long fields
        LinearLayout horizontalLayout = new LinearLayout(getContext());
        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams horizontalParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        horizontalLayout.setLayoutParams(horizontalParams);

        // Step 4: Create and customize TextViews and EditText
        TextView etLatitudeLabel = new TextView(getContext());
        etLatitudeLabel.setTextSize(14);
        etLatitudeLabel.setText("X (Latitude)");
        horizontalLayout.addView(etLatitudeLabel);

        etLatitude = new EditText(getContext());
        etLatitude.setTextSize(14);
        etLatitude.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        etLatitude.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        horizontalLayout.addView(etLatitude);

        TextView etLongitudeLabel = new TextView(getContext());
        etLongitudeLabel.setTextSize(14);
        etLongitudeLabel.setText("Y (Longitude)");
        horizontalLayout.addView(etLongitudeLabel);

        etLongitude = new EditText(getContext());
        etLongitude.setTextSize(14);
        etLongitude.setLayoutParams(new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        etLongitude.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        horizontalLayout.addView(etLongitude);

        // Add horizontal layout to root
        root.addView(horizontalLayout);

        // Step 5: Create and add the 'location_text' TextView
        tvAddress = new TextView(getContext());
        tvAddress.setLines(2);
        tvAddress.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // Placeholder showing only the id until the first lookup posts back.
        String text2Display = String.valueOf(locationId) + " :";
        tvAddress.setText(text2Display);
        tvAddress.setTextSize(14);
        tvAddress.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(tvAddress);

        // Step 6: Create and add the 'btnGetLocation' button (adjacent to Cancel)
        btnGetLocation = new Button(getContext());
        btnGetLocation.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        btnGetLocation.setText(R.string.get_location);

        LinearLayout horizontalLayout2 = new LinearLayout(getContext());
        horizontalLayout2.setOrientation(LinearLayout.HORIZONTAL);
        horizontalLayout2.setGravity(Gravity.END);

        horizontalLayout2.addView(btnGetLocation);
        // Step 7: Create and add the 'Cancel' button
        btnCancel = new Button(getContext());
        btnCancel.setText(R.string.cancel);
        horizontalLayout2.addView(btnCancel);

        // Step 8: Create and add the 'OK' button
        btnOK = new Button(getContext());
        btnOK.setText(R.string.ok);
        horizontalLayout2.addView(btnOK);

        // Step 9: Create and add a space between the fields and the button row
        Space space = new Space(root.getContext());
        // Set the layout parameters for the Space
        LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, // Width
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()) // Height
        );
        space.setLayoutParams(spaceParams);
        // Add the space to the parent layout
        root.addView(space);

        // Add horizontal layout to root
        root.addView(horizontalLayout2);

        // Initialize location provider
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(requireContext());

        // Text is formatted with the default locale and parsed in reverseGeocode with that
        // locale's NumberFormat, so a comma-decimal locale shows 48,857 and still parses. The text
        // watcher is attached only later, in setupListeners, so this setText does not start a
        // lookup and geocodeFromInputs is called explicitly.
        etLatitude.setText(String.format(locale, FORMAT_TAG, latitude));
        etLongitude.setText(String.format(locale, FORMAT_TAG, longitude));
        geocodeFromInputs();
        mapImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mapImageView.setImageResource(R.drawable.world_map);
        // Position the marker once the map has rendered, then give the marker its background
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateMarker();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        markerImageView.setBackgroundResource(R.drawable.round_button);
                    }
                },500);
            }
        }, 750);
        // Set up click listeners
        setupListeners();
        return root;
    }

    // adds callbacks to listen to the components of the dialog
    private void setupListeners() {
        mapImageView.setOnTouchListener((v, event) -> onMapTouch(v, event));
        btnOK.setOnClickListener(v -> onOkClicked(v));
        btnCancel.setOnClickListener(v -> onCancelClicked(v));
        btnGetLocation.setOnClickListener(v -> onLocationClicked(v));

        // Update address when text changes
        SimpleTextWatcher watcher = new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit, including the setText calls made by map touches and GPS results,
                // starts its own lookup thread; only a result for the fields' current text is shown.
                onInputChanged();
            }
        };

        // Add both to EditText watchers
        etLatitude.addTextChangedListener(watcher);
        etLongitude.addTextChangedListener(watcher);
    }
    // Get GPS coordinates
    private void requestLastLocation() {
        // Without fine or coarse permission this returns silently, and no permission request is
        // made.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            return;
        }

        // The listener is scoped to the activity, so it is dropped when the activity stops. A
        // success can still carry a null location when none is cached, and handleLocation then
        // shows a toast.
        fusedLocationProviderClient.getLastLocation()
                .addOnSuccessListener(requireActivity(), location -> handleLocation(location));
    }

    //
    // Event Handlers
    //
    // User typed over latitude and longitude inputs set in input boxes latitude and longitude
    private void onInputChanged() {
        // Try reverse-geocoding
        geocodeFromInputs();
    }
    // Reverse-geocode the coordinates in the input boxes on a background thread
    private void geocodeFromInputs() {
        // Field text is read here on the UI thread because the worker thread must not touch views.
        String lat = etLatitude.getText().toString();
        String lon = etLongitude.getText().toString();
        Context context = getContext();
        // Null once the fragment is detached, and then no lookup is started.
        if(context == null) return; // Error checking, context must be valid
        new Thread(() -> reverseGeocode(lat, lon, context)).start();
    }
    // User touched the map
    private boolean onMapTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            setCoordinatesFromTouch(event);
        }
        // Returning true consumes ACTION_DOWN, which lets the view keep receiving the MOVE events
        // of the same drag.
        return true;
    }
    // User pressed OK
    private void onOkClicked(View v) {
        // With either field empty, OK fetches the last known location instead of submitting, and
        // the dialog stays open.
        if (!TextUtils.isEmpty(etLatitude.getText()) && !TextUtils.isEmpty(etLongitude.getText())) {
            submitCoordinates();
        } else {
            requestLastLocation();
        }
    }
    // User pressed Cancel button
    private void onCancelClicked(View v) {
        dismiss();
    }
    // User pressed Get Location button
    private void onLocationClicked(View v) {
        // Does nothing without either location permission.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {

            requestLastLocation();
        }
    }

    // Update the address field, given feature name, locality and country name
    private void showAddress(String locality, String countryName, String featureName, Address address) {
        this.locality = locality;
        this.countryName = countryName;
        this.featureName = featureName;
        // A failed or empty lookup passes null, so OK hands over no Address for these coordinates.
        this.addressIntl = address;
        // Build final string
        StringBuilder sb = new StringBuilder();
        // Parts are joined with ", " only between non-empty values. Feature "A", locality "B" and
        // country "C" give "(1) A, B, C", only a country gives "(1) C", and all empty gives "(1)
        // ".
        sb.append("(").append(locationId).append(") ");
        if (!this.featureName.isEmpty()) sb.append(this.featureName);
        if (!this.locality.isEmpty()) {
            // If the featureName was not empty put ", "
            if (!this.featureName.isEmpty()) sb.append(", ");
            sb.append(this.locality);
        }
        if (!this.countryName.isEmpty()) {
            // If the previous strings were not empty put ", "
            if (!this.featureName.isEmpty() || !this.locality.isEmpty()) sb.append(", ");
            sb.append(this.countryName);
        }
        strAddress = sb.toString();
        tvAddress.setText(strAddress);
    }

    // Given latitude and longitude, reverse geocode address, in English
    private void reverseGeocode(String latText, String lonText, Context context) {
        // These defaults are posted when parsing fails or the values are out of range, leaving
        // only the id in the address line.
        double lat = 0, lon = 0;
        Address address = null;
        String locality = "", countryName = "", featureName = "";
        if (!TextUtils.isEmpty(latText) && !TextUtils.isEmpty(lonText)) {
            try {
                // Uses the same locale as the field formatting so the decimal separator matches.
                // parse reads the longest valid prefix, so "12abc" yields 12, and text with no
                // leading number throws and is caught below.
                NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
                lat = Objects.requireNonNull(nf.parse(latText)).doubleValue();
                lon = Objects.requireNonNull(nf.parse(lonText)).doubleValue();
                if (lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180) {
                    // Locale.ENGLISH returns English names whatever the device language.
                    Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);
                    try {
                        // getFromLocation blocks, which is why this runs off the UI thread, and at
                        // most one result is asked for.
                        List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
                        if (addresses != null && !addresses.isEmpty()) {
                            address = addresses.get(0);
                            // The admin area is stored as locality and the sub-admin area as
                            // featureName. Missing parts stay empty strings, so showAddress never
                            // gets null strings.
                            if(address.getAdminArea() != null) {
                                locality = address.getAdminArea();
                            }
                            if(address.getCountryName() != null) {
                                countryName = address.getCountryName();
                            }
                            if(address.getSubAdminArea() != null) {
                                featureName = address.getSubAdminArea();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (handler != null) {
            // Post final location results back to the UI thread for display
            String finalLocality = locality;
            String finalCountryName = countryName;
            String finalFeatureName = featureName;
            Address finalAddress = address;
            // showAddress writes to tvAddress, so it has to run on the UI thread through the
            // handler.
            // A lookup for coordinates that the fields no longer hold is dropped.
            handler.post(() -> {
                if (latText.equals(etLatitude.getText().toString()) && lonText.equals(etLongitude.getText().toString()))
                    showAddress(finalLocality, finalCountryName, finalFeatureName, finalAddress);
            });
        }
    }

    // Internal method to handle location fetched from the fused location provider
    private void handleLocation(Location location) {
        if (location != null) {
            // Stored as float, which is enough for the three decimals shown.
            CoordinateDialog.latitude = (float) location.getLatitude();
            CoordinateDialog.longitude = (float) location.getLongitude();
            etLatitude.setText(String.format(locale, FORMAT_TAG, latitude));
            etLongitude.setText(String.format(locale, FORMAT_TAG, longitude));
            // For GPS based Latitude and Longitude show marker location in Map
            updateMarker();
            geocodeFromInputs();
        } else {
            Toast.makeText(getContext(), "Location not found", Toast.LENGTH_SHORT).show();
        }
    }

    // Show the marker at the current coordinates on the map
    private void updateMarker() {
        // Validate latitude and longitude
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180 ||
                mapImageView.getWidth() <= 0 || mapImageView.getHeight() <= 0) {
            // Invalid input, clear marker
            markerImageView.setVisibility(View.GONE);
            return;
        }
        // Position marker relative to imageView
        markerImageView.post(()->{positionMarker();});
    }
    // Function to put an image centered at lat and long in a map
    private void positionMarker() {
        // Calculate position based on latitude and longitude
        float x = ((longitude + 180f) / 360f) * mapImageView.getWidth() - markerImageView.getWidth() / 2;
        float y = ((90f - latitude) / 180f) * mapImageView.getHeight() - markerImageView.getHeight() / 2;
        // Ensure the marker stays within the map image bounds
        x = Math.max(0, Math.min(x, mapImageView.getWidth() - markerImageView.getWidth()));
        y = Math.max(0, Math.min(y, mapImageView.getHeight() - markerImageView.getHeight()));
        // Apply new position
        markerImageView.setX(x);
        markerImageView.setY(y);
        markerImageView.setVisibility(View.VISIBLE);
    }
    // When user taps map, update latitude and longitude input fields
    private void setCoordinatesFromTouch(MotionEvent event) {
        float touchX = 0, touchY = 0;
        touchX = event.getX(); touchY = event.getY();
        // Normalize y to latitude (-90 to 90) and x to longitude (-180 to 180)
        latitude = 90 - (touchY / mapImageView.getHeight()) * 180f;
        longitude = (touchX / mapImageView.getWidth()) * 360f - 180f;

        // Check for valid values
        if (latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180) {
            // Display the chosen coordinates in the input fields (3 digits past the dot)
            etLatitude.setText(String.format(locale, FORMAT_TAG, latitude));
            etLongitude.setText(String.format(locale, FORMAT_TAG, longitude));
            // Update the marker position
            updateMarker();
            // Request an address based on what was arrived at
            geocodeFromInputs();
        }
    }
    // If a valid change to lat or long
    private void submitCoordinates() {
        // Parse & validate latitude
        String latitudeStr = etLatitude.getText().toString().trim();
        try {
            // Parsing only validates and the value is discarded. The comma is swapped for a dot so
            // "12,5" passes. An empty field skips the check, though onOkClicked only gets here
            // with both fields filled.
            if (!latitudeStr.isEmpty()) Float.parseFloat(latitudeStr.replace(',', '.'));
        } catch (NumberFormatException e) {
            Toast.makeText(getContext(), "Invalid latitude", Toast.LENGTH_SHORT).show();
            return;
        }
        // Parse & validate longitude
        String longitudeStr = etLongitude.getText().toString().trim();
        try {
            if (!longitudeStr.isEmpty()) Float.parseFloat(longitudeStr.replace(',', '.'));
        } catch (NumberFormatException e) {
            Toast.makeText(getContext(), "Invalid longitude", Toast.LENGTH_SHORT).show();
            return;
        }
        // Notify listener with valid coordinates
        if (listener != null) {
            // addressIntl is null unless the last lookup found a place, and strAddress is null
            // until showAddress first runs. The coordinates themselves are not passed.
            listener.onCoordinatesSelected(addressIntl, strAddress, locationId);
        }
        // Dismiss the dialog
        dismiss();
    }
}
