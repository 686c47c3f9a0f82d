/*
 * Shows a Google map and an expandable list of businesses, and lets the user take a turn in a
 * queue. Requests go out through _Asynctasks, and results come back to asynctaskResponse. That
 * method parses the JSON into Business objects, refills hashMapBusiness and has showMarkers redraw
 * the list, a search circle and the markers. Searches start from saved ids, from the first
 * location fix, from typed text or from moving the map. Text edits and camera changes are
 * debounced by one background thread that waits until DELAY ms pass without a new event and then
 * posts the pending search to the main thread. Flags shared between the map listeners and that
 * thread tell a user pan from a camera move made by this code.
 */
package com.garsano.themagicturnfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.garsano.themagicturnfree.adapter.BusinessExpandableAdapter;
import com.garsano.themagicturnfree.data.AsynctaskInterface;
import com.garsano.themagicturnfree.data.Business;
import com.garsano.themagicturnfree.data.Queue;
import com.garsano.themagicturnfree.data.SingletonArray;
import com.garsano.themagicturnfree.libraries.GPSTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Map and list of businesses. Server results arrive in asynctaskResponse, keyed by operation code
 * OPERATION_GET_BUSINESSES, OPERATION_GET_BUSINESSES_ID or OPERATION_POST_ORDER_NUMBER.
 */
public class MainActivity extends Activity implements AsynctaskInterface {
	/**
	 * Bound to the main looper so that the debounce thread can hand map and view work back to the
	 * UI thread.
	 */
	private Handler mHandler;
	/**
	 * The running debounce thread, or null when none is waiting; the runnable sets it back to null
	 * itself, and listeners start a new one only when it is null.
	 */
	private Thread thread;

	/**
	 * Replaced by a new adapter on every reloadExpandableList call.
	 */
	private BusinessExpandableAdapter expAdapter;
	private ExpandableListView expBusinessList;
	/**
	 * Business by id from the latest successful response. Marker titles hold the same id, so a
	 * marker click finds its Business here.
	 */
	private HashMap<String, Business> hashMapBusiness;
	private LinearLayout layoutTakeTurn, layoutMyTurns;
	private Button btnTakeTurn, btnMyTurns, btnBusinessInfo;
	private LocationManager locationManager;
	private GoogleMap map;
	private EasyTracker easyTracker = null;
	private ProgressBar pbSearch;
	private EditText etSearch;
	/**
	 * Business of the marker last clicked.
	 */
	private Business bInfo;
	private _Asynctasks aTasks;

	private GPSTracker gps;
	private LocationListener locationListener;

	// FLAGS
	private boolean flagFirstInit = true;
	/**
	 * Set by a camera change so that the next debounce run does a map-centre search.
	 */
	private boolean flagDelayMap = false;
	/**
	 * Set by a text edit so that the next debounce run does a text search.
	 */
	private boolean flagDelaySearch = false;
	/**
	 * Marks the camera move made by a marker click, so that onCameraChange skips the search for
	 * that move.
	 */
	private boolean flagMarkerClick = false;
	/**
	 * Turned on when a camera change starts a wait thread; until then onMyLocationChange ignores
	 * location fixes.
	 */
	private boolean flagUpdateMapPosition = false;
	/**
	 * Lets onMyLocationChange act on only one fix.
	 */
	private boolean flagBusinessPositioned = false;
	/**
	 * True while saved businesses are shown: markers outside the circle stay visible, and the next
	 * camera change starts no search.
	 */
	private boolean flagPreviousBusinesses = false;
	/**
	 * Set when the first result is empty and the list was hidden, so that a later non-empty result
	 * opens the list again.
	 */
	private boolean flagNotBusinessessInZone = false;

	// Variables
	private double latitude = 0.0, longitude = 0.0;
	/**
	 * Quiet period in ms that the debounce thread waits after the last event.
	 */
	private int DELAY = 1000;
	/**
	 * Length in ms of the animated camera move in centerMap.
	 */
	private int CAMERA_UPDATE_DURATION = 4000;
	private float ZOOM_MAP = 14;
	/**
	 * Time of the last text edit or camera change; the debounce thread keeps waiting while less
	 * than DELAY has passed since it.
	 */
	private long after;
	/**
	 * text is the latest filtered search text. showMap, hideMap and searchMap are the button
	 * labels whose current value the button's click handler uses as its state.
	 */
	private String text, id, showMap, hideMap, searchMap;
	/**
	 * Radius in metres of the search circle; markers farther than this from its centre are hidden.
	 */
	private double CIRCLE_RADIUS = 4000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// Order matters: initialize creates aTasks and the views used later.
		// checkPreviousBusinesses can call getBusinesses, which needs pbSearch from
		// initializeSearch.
		initialize();
		initializeSearch();
		checkPreviousBusinesses();
		initializeGoogleMap();
		setCustomFonts();

		// A queue code read by ScanQR takes its turn as the queue button of the list does
		String scannedQueueId = getIntent().getStringExtra(ScanQR.EXTRA_QUEUE_ID);
		if (scannedQueueId != null) {
			// The result is handled in the OPERATION_POST_ORDER_NUMBER branch of
			// asynctaskResponse.
			aTasks.PostOrderNumber(MainActivity.this, _Global.IMEI_DEVICE, scannedQueueId, _Global.TOKEN_PUSH, _Global.LANGUAGE);
		}
	}

	// ////////////////////////////////////////////////////////////////////////

	/**
	 * Send analytics data to be registered
	 * 
	 * @param category
	 * @param action
	 * @param label
	 * @param value
	 */
	private void analyticsEvent(String category, String action, String label, Long value) {
		// Every caller in this class passes a null value, so events carry only category, action
		// and label.
		easyTracker.send(MapBuilder.createEvent(category, action, label, value).build());
	}

	/**
	 * Show/Hide list of businesses
	 * 
	 * @param showOrHide
	 * @param btnText
	 */
	private void businessInfoAnimation(String showOrHide, final String btnText) {
		// Only the exact strings "SHOW" and "HIDE" do anything; any other value leaves the panel
		// as it is.
		LinearLayout layout = (LinearLayout) findViewById(R.id.LinearLayout_BusinessInfo);

		if (showOrHide.equals("SHOW")) {
			Animation slide = AnimationUtils.loadAnimation(this, R.anim.translate_up);
			layout.startAnimation(slide);

			expBusinessList.setVisibility(View.VISIBLE);

			btnBusinessInfo.setText(btnText);
		}

		// On hide, the label changes when the slide starts, but the list is set to GONE only when
		// the slide ends, so it stays visible while it moves out.
		if (showOrHide.equals("HIDE")) {
			Animation slideHide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate_down);
			slideHide.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					btnBusinessInfo.setText(btnText);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					expBusinessList.setVisibility(View.GONE);
				}
			});
			layout.startAnimation(slideHide);
		}
	}

	/**
	 * Center map. Show default location if there is no position
	 */
	private void centerMap() {
		LatLng currentLatLng;

		// 0.0 serves as "no fix yet". If either coordinate is exactly zero, the camera goes to the
		// fixed default coordinates instead.
		if (latitude != 0.0 && longitude != 0.0) {
			_Logs.SystemLog("Zoom and center map", _Global.LOG_STATE);

			currentLatLng = new LatLng(latitude, longitude);
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, ZOOM_MAP), CAMERA_UPDATE_DURATION, null);
		} else {
			_Logs.SystemLog("Center map in Gran Canaria", _Global.LOG_STATE);

			currentLatLng = new LatLng(28.1173607, -15.439617);
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, ZOOM_MAP), CAMERA_UPDATE_DURATION, null);
		}
	}

	/**
	 * Get center point of map
	 * 
	 * @return
	 */
	private LatLng centerPointOfMap() {
		// Converts the far-right and near-left corners of the visible region to screen pixels. It
		// takes half the x of the first and half the y of the second, then converts that point
		// back. For example, corners at x 1080 and y 1920 give the screen point (540, 960).
		VisibleRegion vRegion = map.getProjection().getVisibleRegion();

		Point x = map.getProjection().toScreenLocation(vRegion.farRight);
		Point y = map.getProjection().toScreenLocation(vRegion.nearLeft);

		Point centerPoint = new Point(x.x / 2, y.y / 2);

		LatLng centerFromPoint = map.getProjection().fromScreenLocation(centerPoint);

		return centerFromPoint;
	}

	/**
	 * Check GPS
	 */
	private void checkGPSEnabled() {
		// Runs on every onResume and builds a new GPSTracker each time. A usable fix overwrites
		// the shared latitude and longitude that searches and showMarkers use.
		gps = new GPSTracker(this);

		if (gps.canGetLocation()) { // gps enabled
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();

			_Logs.SystemLog("checkGPSEnabled: Lat: " + latitude + "/ Lon: " + longitude, _Global.LOG_STATE);

			centerMap();

			// The global flag limits the toast to one showing for as long as that flag stays true,
			// even across new instances of this activity.
			if (!_Global.FLAG_SHOWING_TOAST) {
				_Global.FLAG_SHOWING_TOAST = true;
				_Utility.showToast(this, getString(R.string.message_showing_last_search), "LONG");
			}
		} else {
			// The settings alert is skipped while the global alert flag is set.
			if (!_Global.FLAG_SHOWING_GPS_ALERT)
				gps.showSettingsAlert();
		}
	}

	/**
	 * Check if there was previous businesses saved in the device
	 */
	private void checkPreviousBusinesses() {
		// With saved ids, only those businesses are fetched (OPERATION_GET_BUSINESSES_ID). Otherwise
		// a general search runs with "0.0", "0.0" and no text (OPERATION_GET_BUSINESSES).
		ArrayList<String> arrayBusinesses = _Utility.getArrayBusinessFromShared(this);

		if (arrayBusinesses.size() > 0) {
			// Set before the request, so that the first showMarkers and camera change after it
			// treat these businesses as saved ones.
			flagPreviousBusinesses = true;
			aTasks.GetBusinessesById(MainActivity.this, arrayBusinesses);
		} else {
			// Also the fallback when the by-id request answers 204.
			getBusinesses("0.0", "0.0", null);
		}
	}

	/**
	 * Get businesses
	 * 
	 * @param lat
	 * @param lon
	 * @param text
	 */
	private void getBusinesses(String lat, String lon, String text) {
		// The bar is hidden again only in the OPERATION_GET_BUSINESSES branch of asynctaskResponse.
		pbSearch.setVisibility(View.VISIBLE);

		// The answer arrives in asynctaskResponse with OPERATION_GET_BUSINESSES.
		aTasks.GetBusinesses(MainActivity.this, lat, lon, text);
	}

	/**
	 * Registers for updates every 5000 ms or 10 m from the provider that getProviderName picks.
	 * The listener only logs; positions used by searches come from GPSTracker and from the map's
	 * own location layer. onDestroy removes the listener.
	 */
	private void getLocation() {
		_Logs.SystemLog("getLocation", _Global.LOG_STATE);

		long interval = 5000;
		float distance = 10;

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		locationListener = new LocationListener() {
			public void onStatusChanged(String provider, int status, Bundle extras) {
				_Logs.SystemLog("onStatusChanged: " + "Provider: " + provider + " /Status: " + status, _Global.LOG_STATE);
			}

			public void onProviderEnabled(String provider) {
				_Logs.SystemLog("Provider enabled: " + provider, _Global.LOG_STATE);
			}

			public void onProviderDisabled(String provider) {
				_Logs.SystemLog("onProviderDisabled: " + provider, _Global.LOG_STATE);
			}

			public void onLocationChanged(Location location) {
				_Logs.SystemLog("onLocationChanged: " + location, _Global.LOG_STATE);
			}
		};

		locationManager.requestLocationUpdates(getProviderName(), interval, distance, locationListener);
	}

	private String getProviderName() {
		// Sets locationManager again, so this method does not depend on getLocation having run
		// first.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		Criteria criteria = new Criteria();
		criteria.setPowerRequirement(Criteria.POWER_LOW); // Chose your desired
															// power consumption
															// level.
		criteria.setAccuracy(Criteria.ACCURACY_FINE); // Choose your accuracy
														// requirement.
		criteria.setSpeedRequired(true); // Chose if speed for first location
											// fix required.
		criteria.setAltitudeRequired(false); // Choose if you use altitude.
		criteria.setBearingRequired(false); // Choose if you use bearing.
		criteria.setCostAllowed(false); // Choose if this provider can waste
										// money :-)

		// Provide your criteria and flag enabledOnly that tells
		// LocationManager only to return active providers.
		String locationProvider = locationManager.getBestProvider(criteria, true);

		// With enabledOnly set to true, getBestProvider considers only enabled providers that
		// match the criteria.
		return locationProvider;
	}

	/**
	 * Initialize variables
	 */
	private void initialize() {
		// Cached once so that label comparisons elsewhere use the same strings as those set on the
		// button.
		showMap = getResources().getString(R.string.btn_show_map);
		hideMap = getResources().getString(R.string.btn_hide_map);
		searchMap = getResources().getString(R.string.btn_search_map);

		// Called for their side effect of creating the singletons; the returned instances are not
		// kept.
		SingletonArray.getInstance();

		_Global.getInstance();
		_Global.LANGUAGE = Locale.getDefault().getLanguage();
		// Sent with every order request as the device identifier.
		_Global.IMEI_DEVICE = _Utility.getImei(MainActivity.this);

		easyTracker = EasyTracker.getInstance(MainActivity.this);

		aTasks = new _Asynctasks(this);

		mHandler = new Handler(Looper.getMainLooper());

		layoutTakeTurn = (LinearLayout) findViewById(R.id.Layout_TakeTurn);
		layoutMyTurns = (LinearLayout) findViewById(R.id.Layout_MyTurns);
		expBusinessList = (ExpandableListView) findViewById(R.id.expandableBusinessList);

		btnTakeTurn = (Button) findViewById(R.id.btn_TakeTurn);
		btnMyTurns = (Button) findViewById(R.id.btn_MyTurns);
		btnBusinessInfo = (Button) findViewById(R.id.btn_BusinessInfo);

		// Needs expBusinessList, found just above.
		setupSizeOfExpandableList();

		// Sets _Global.TOKEN_PUSH, which the order request in onCreate sends.
		registerGCM();

		btnTakeTurn.setText(Html.fromHtml(getString(R.string.txt_take_turn)));
		btnMyTurns.setText(Html.fromHtml(getString(R.string.txt_my_turns)));

		// Enable or disable My Turns button
		if (SingletonArray.NumberOfTurns() > 0) {
			layoutMyTurns.setEnabled(true);
			layoutMyTurns.setClickable(true);
		} else {
			layoutMyTurns.setEnabled(false);
			layoutMyTurns.setClickable(false);
			// The grey background marks the disabled state; the enabled layout keeps its own
			// background.
			layoutMyTurns.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
		}

		layoutTakeTurn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent().setClass(MainActivity.this, ScanQR.class);
				startActivity(i);
				// This activity is finished, so it does not stay on the back stack under the
				// scanner.
				finish();
			}
		});

		layoutMyTurns.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent().setClass(MainActivity.this, ShowMultiTicket.class);
				// Sends option 2, whereas a newly taken turn in asynctaskResponse opens the same
				// screen with option 1.
				i.putExtra(_Global.SWITCH_OPTION, 2);
				startActivity(i);
				finish();
			}
		});

		btnBusinessInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label is the state: showMap means the list is hidden, hideMap means it is
				// shown, and searchMap means the search field was tapped and a tap should run the
				// search.
				if (btnBusinessInfo.getText().equals(showMap)) {
					businessInfoAnimation("SHOW", hideMap);

					// Clearing the flag here stops showMarkers from opening the list again on its
					// own once the user has opened it.
					if (flagNotBusinessessInZone)
						flagNotBusinessessInZone = false;
				} else if (btnBusinessInfo.getText().equals(hideMap)) {
					businessInfoAnimation("HIDE", showMap);
				} else if (btnBusinessInfo.getText().equals(searchMap)) {
					String textToSearch = etSearch.getText().toString();

					// Leaves search mode at once, even when the text turns out to be empty.
					btnBusinessInfo.setText(hideMap);
					_Utility.hideKeyboard(MainActivity.this);

					// One character is enough; empty input shows a warning and sends no request.
					if (textToSearch.length() >= 1) {
						analyticsEvent("Map", "Search Text", textToSearch, null);
						searchText(textToSearch);
					} else {
						_Utility.showSingleAlert(MainActivity.this,
								getResources().getString(R.string.warning),
								getResources().getString(R.string.message_empty_input));
					}
				}
			}
		});
	}

	/**
	 * Initialize search
	 */
	private void initializeSearch() {
		pbSearch = (ProgressBar) findViewById(R.id.progressBar_Search);
		etSearch = (EditText) findViewById(R.id.et_Search);

		// Tapping the field turns the button into a search button.
		etSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnBusinessInfo.setText(searchMap);
			}
		});

		etSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Keeps the filtered text in the shared field that the debounce runnable reads
				// later; the runnable does not read it from the view.
				text = _Utility.removeIllegalCharacters((Editable) s);

				_Logs.SystemLog("String searched: " + text + "|FIN", _Global.LOG_STATE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit moves the deadline and marks the text search as pending. A new wait
				// thread starts only when none is running, because the runnable clears `thread`
				// when it finishes.
				after = System.currentTimeMillis();
				flagDelaySearch = true;
				if (thread == null) {
					thread = new Thread(delayBeforeCallAsynctask);
					thread.start();
				}
			}
		});
	}

	/**
	 * Initialize Google Map and start location
	 */
	private void initializeGoogleMap() {
		// Created before any response can be parsed, because both business branches of
		// asynctaskResponse clear and fill it.
		hashMapBusiness = new HashMap<>();

		map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();

		// Turns on the my-location layer that drives the OnMyLocationChangeListener set in
		// setupMarkers; the built-in location button and zoom controls are hidden.
		map.setMyLocationEnabled(true);
		map.getUiSettings().setMyLocationButtonEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(false);

		getLocation();
		// At this point latitude and longitude are still 0.0, so the first centring goes to the
		// default coordinates; checkGPSEnabled in onResume recentres once a fix exists.
		centerMap();
	}

	/**
	 * Waits until no new event has arrived for DELAY ms, then runs the pending
	 * map or text search on the main thread
	 */
	private Runnable delayBeforeCallAsynctask = new Runnable() {
		@Override
		public void run() {
			// Spins while no more than DELAY ms have passed since the last event. Because
			// listeners keep moving `after`, edits at 0 ms and 700 ms delay the search until after
			// 1700 ms.
			while ((System.currentTimeMillis() - after) <= DELAY) {

			}

			// Posted to the main looper because the map, the views and the searches must run on
			// the UI thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Both flags can be set in one run; then a map-centre search and a text search
					// are both sent.
					if (flagDelayMap) {
						_Logs.SystemLog("Debug_OnCameraChange: (System.currentTimeMillis()-after)>600 ->  "
								+ (System.currentTimeMillis() - after),
								_Global.LOG_STATE);

						flagDelayMap = false;

						// Removes the previous markers and circle before the new circle is drawn
						// at the current centre.
						map.clear();

						LatLng center = centerPointOfMap();
						setupOverlay(center);

						analyticsEvent("Map", "Search On Map", null, null);
						getBusinesses(String.valueOf(center.latitude),
								String.valueOf(center.longitude), null);
					}

					if (flagDelaySearch) {
						_Logs.SystemLog("Debug_EditTextWatcher: (System.currentTimeMillis()-after)>600 ->  "
								+ (System.currentTimeMillis() - after)
								+ " > " + text, _Global.LOG_STATE);

						flagDelaySearch = false;

						// Text erased to nothing sends no request, though the pending flag is
						// still cleared.
						if (text.length() >= 1) {
							analyticsEvent("Map", "Search Text", text, null);
							searchText(text);
						}
					}
				}
			});

			// Cleared on the waiting thread right after posting, so the next event starts a new
			// thread even if the posted work has not run yet.
			thread = null;
		}
	};

	// ************** GOOGLE CLOUD MESSAGING *******************
	/**
	 * Register the device into GCM
	 */
	private void registerGCM() {
		// The GCM helper checks that the device and the manifest support GCM before any
		// registration call.
		GCMRegistrar.checkDevice(MainActivity.this);
		GCMRegistrar.checkManifest(MainActivity.this);

		String regId = GCMRegistrar.getRegistrationId(MainActivity.this);

		// Holds the id as stored now. When it is empty, a registration is requested, and this
		// field keeps the empty value.
		_Global.TOKEN_PUSH = regId;

		_Logs.MessageLogs("GCM", "RegistrationId: " + regId, "i", _Global.LOG_STATE);

		if (regId.equals("")) {
			GCMRegistrar.register(MainActivity.this, _Global.SENDER_ID);
		} else {
			_Logs.MessageLogs("GCM", "Device is registered", "i", _Global.LOG_STATE);
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	/**
	 * Reload and show AdapterBusinessArray when businesses are being touched
	 */
	private void reloadExpandableList(ArrayList<Business> arrayBusinesses) {
		// Each reload builds a new adapter from the given list and hands it the map, the current
		// position, aTasks and the tracker, replacing any earlier list.
		expAdapter = new BusinessExpandableAdapter(MainActivity.this, expBusinessList, arrayBusinesses, map,
				latitude, longitude, aTasks, easyTracker);
		expBusinessList.setAdapter(expAdapter);
		expAdapter.notifyDataSetChanged();
	}

	/**
	 * Search businesses by text around the current position
	 * 
	 * @param text
	 */
	private void searchText(String text) {
		// Uses the shared latitude and longitude, which are 0.0 until a fix has been stored.
		getBusinesses(String.valueOf(latitude), String.valueOf(longitude), text);
		_Utility.hideKeyboard(MainActivity.this);
	}

	/**
	 * Set Custom Fonts
	 */
	private void setCustomFonts() {
		_Utility.setFontButton(MainActivity.this, btnTakeTurn, _Global.FONT_BRANDON_MEDIUM);
		_Utility.setFontButton(MainActivity.this, btnMyTurns, _Global.FONT_BRANDON_MEDIUM);

		_Utility.setFont(MainActivity.this, etSearch, _Global.FONT_BRANDON_MEDIUM);

		_Utility.setFontButton(MainActivity.this, btnBusinessInfo, _Global.FONT_BRANDON_BLACK);
	}

	/**
	 * Setup markers of map based on businesses obtained
	 * 
	 * @param hashMapBusinesses
	 * @param circle
	 */
	private void setupMarkers(HashMap<String, Business> hashMapBusinesses, final Circle circle) {
		// Builds one marker per entry from the businesses' latitude and longitude strings. A value
		// that does not parse throws NumberFormatException, which reaches the catch in
		// asynctaskResponse, since showMarkers is called inside that try.
		_Logs.SystemLog("Setup markers of businesses", _Global.LOG_STATE);

		final ArrayList<Marker> markers = new ArrayList<>();

		// distanceBetween writes the distance in metres into element 0 and the initial bearing
		// into element 1; only element 0 is read.
		final float[] distance = new float[2];

		for (Map.Entry<String, Business> entry : hashMapBusinesses.entrySet()) {
			Business b = entry.getValue();

			double latitude = Double.parseDouble(b.getBusinessLatitude());
			double longitude = Double.parseDouble(b.getBusinessLongitude());

			LatLng latLon = new LatLng(latitude, longitude);

			// The title holds the business id, which the click listener uses as the key into
			// hashMapBusiness.
			final Marker marker = map.addMarker(new MarkerOptions()
					.title(entry.getKey()).position(latLon));

			markers.add(marker);

			// A click shows only that business in the list, opens the list if it is hidden and
			// centres on the marker. flagMarkerClick tells onCameraChange that this move needs no
			// search.
			map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					ArrayList<Business> arrayBusiness = new ArrayList<>();

					flagMarkerClick = true;
					id = marker.getTitle();
					bInfo = hashMapBusiness.get(id);
					arrayBusiness.add(bInfo);

					reloadExpandableList(arrayBusiness);

					if (expBusinessList.getVisibility() == View.GONE)
						businessInfoAnimation("SHOW", hideMap);

					CameraUpdate camUpdate = CameraUpdateFactory.newLatLng(marker
							.getPosition());
					map.moveCamera(camUpdate);

					// Returning true consumes the click, so the map does not run its own default
					// click handling; this listener moves the camera itself.
					return true;
				}
			});

			/*
			 * Verify that the business that has just been created is inside the
			 * circle
			 */
			if (circle != null) {
				Location.distanceBetween(marker.getPosition().latitude,
						marker.getPosition().longitude, circle.getCenter().latitude,
						circle.getCenter().longitude, distance);

				// Saved businesses can lie anywhere, so no marker is hidden while
				// flagPreviousBusinesses is set. Otherwise a business 4500 m from the centre, with
				// a 4000 m radius, is hidden.
				if (!flagPreviousBusinesses) {
					if (distance[0] > circle.getRadius()) {
						_Logs.SystemLog("Outside CIRCLE_RADIUS: businessId - " + marker.getTitle(),
								_Global.LOG_STATE);
						marker.setVisible(false);
					} else {
						_Logs.SystemLog("Inside CIRCLE_RADIUS: businessId - " + marker.getTitle(),
								_Global.LOG_STATE);
					}
				}
			}
		}

		// A tap on the map hides the keyboard and, in search mode, sets the label back to match
		// the list's visibility.
		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				_Utility.hideKeyboard(MainActivity.this);

				if (btnBusinessInfo.getText().equals(searchMap)) {
					if (expBusinessList.getVisibility() == View.GONE)
						btnBusinessInfo.setText(showMap);
					else if (expBusinessList.getVisibility() == View.VISIBLE)
						btnBusinessInfo.setText(hideMap);
				}
			}
		});

		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition pos) {
				// These are camera moves made by this code or by a business-info click. For them
				// no search is started, and that flag is consumed.
				if (_Global.FLAG_BUSINESS_INFO_CLICK || flagMarkerClick || flagPreviousBusinesses) {
					if (flagPreviousBusinesses)
						flagPreviousBusinesses = false;

					// Apart from a marker click, a move here shows every marker again, including
					// those hidden by the circle check, and clears the global business-info flag.
					if (!flagMarkerClick) {
						_Global.FLAG_BUSINESS_INFO_CLICK = false;

						for (Marker m : markers) {
							m.setVisible(true);
						}
					} else {
						flagMarkerClick = false;
					}
				} else {
					_Logs.SystemLog("ON__CAMERA_CHANGE_LISTENER", _Global.LOG_STATE);

					// Only the first camera change starts the wait thread; later ones just push
					// `after` forward. A wait already running for typed text also runs the map
					// search.
					after = System.currentTimeMillis();
					flagDelayMap = true;
					if (thread == null) {
						// Also opens the gate in onMyLocationChange, so location fixes are acted
						// on only after a camera change has started a wait thread.
						flagUpdateMapPosition = true;
						thread = new Thread(delayBeforeCallAsynctask);
						thread.start();
					}
				}
			}
		});

		map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
			@Override
			public void onMyLocationChange(Location location) {
				// Acts on one fix at most. It stores the position, moves the camera there and
				// searches around it, but only once a wait thread has been started and while no
				// saved businesses are shown.
				if (location != null) {
					if (!flagBusinessPositioned && !flagPreviousBusinesses
							&& flagUpdateMapPosition) {
						_Logs.SystemLog("ON__MAP_LOCATION", _Global.LOG_STATE);

						_Logs.SystemLog(
								"Map Location Changed: " + location.getLatitude() + " and "
										+ location.getLongitude(), _Global.LOG_STATE);

						latitude = location.getLatitude();
						longitude = location.getLongitude();

						LatLng latLon = new LatLng(location.getLatitude(),
								location.getLongitude());

						flagBusinessPositioned = true;

						CameraUpdate camUpdate = CameraUpdateFactory.newLatLng(latLon);
						map.moveCamera(camUpdate);

						getBusinesses(String.valueOf(location.getLatitude()),
								String.valueOf(location.getLongitude()), null);
					}
				}
			}
		});
	}

	/**
	 * Show a circle at user position for detects all businesses inside it.
	 * @param latLon
	 * @return
	 */
	private Circle setupOverlay(LatLng latLon) {
		LatLng point;

		// A null centre falls back to the shared latitude and longitude.
		if (latLon != null)
			point = latLon;
		else
			point = new LatLng(latitude, longitude);

		// Translucent fill with alpha 20 and a stronger outline with alpha 90, drawn at zIndex 1.
		Circle circle = map.addCircle(new CircleOptions()
				.center(point)
				.radius(CIRCLE_RADIUS)
				.fillColor(Color.argb(20, 2, 60, 79))
				.strokeColor(Color.argb(90, 2, 60, 79))
				.strokeWidth(2)
				.zIndex(1));

		_Logs.SystemLog("Circle Radius: " + circle.getRadius(), _Global.LOG_STATE);

		return circle;
	}

	/**
	 * set the size of expandable businesses from screen size
	 */
	private void setupSizeOfExpandableList() {
		// Sets the list height to half the screen height minus 1.5 search-bar heights. The bar
		// height is cut to an int before the multiplication: 1920 px and 96.5 px give 960 - 144 =
		// 816.
		int middleScreen = _Utility.getScreenDimension(this, "HEIGHT") / 2;

		ViewGroup.LayoutParams params = expBusinessList.getLayoutParams();

		params.height = (int) (middleScreen - (int) this.getResources().getDimension(
				R.dimen.height_search_bar) * 1.5);
		expBusinessList.setLayoutParams(params);
		expBusinessList.requestLayout();
	}

	/**
	 * Inicialiado los markers en el mapa. Marcando su ubicacion exacta
	 */
	private void showMarkers(ArrayList<Business> arrayBusinesses) {
		// Clears the map, rebuilds the list and draws the circle, then adds markers from
		// hashMapBusiness. asynctaskResponse fills that map with the same businesses as the list
		// passed in, but a duplicate id keeps only the later business there.
		_Logs.SystemLog("SHOW_MARKERS", _Global.LOG_STATE);

		Circle circle;

		map.clear();

		reloadExpandableList(arrayBusinesses);

		// The first result is centred on the stored position; later results are centred on the
		// current map centre.
		if (flagFirstInit) {
			flagFirstInit = false;

			// An empty first result hides the list and remembers why, so that a later non-empty
			// result can reopen it.
			if (arrayBusinesses.size() == 0) { //no businesses in zone
				flagNotBusinessessInZone = true;
				
				businessInfoAnimation("HIDE", showMap);
			}

			circle = setupOverlay(new LatLng(latitude, longitude));
		} else {
			// The list is reopened only if it was hidden because the first result was empty.
			if (arrayBusinesses.size() > 0 && flagNotBusinessessInZone) { //businessess in zone
				flagNotBusinessessInZone = false;
				
				businessInfoAnimation("SHOW", hideMap);
			}
			
			LatLng center = centerPointOfMap();
			circle = setupOverlay(center);
		}

		setupMarkers(hashMapBusiness, circle);
	}

	/**
	 * Asynctask Responses
	 */
	@Override
	public void asynctaskResponse(String response, int operation, int responseStatus) {
		// Collects any non-success status, so that a single generic error alert is shown after the
		// switch.
		boolean flagToastOrDialog = false;

		switch (operation) {
			case OPERATION_GET_BUSINESSES:
				if (responseStatus == 200) {
					try {
						JSONArray jsonArray = new JSONArray(response);

						ArrayList<Business> arrayBusinesses = new ArrayList<>();

						// Cleared before refilling, so markers and lookups reflect only this
						// response.
						if (!hashMapBusiness.isEmpty())
							hashMapBusiness.clear();

						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject row = jsonArray.getJSONObject(i);

							// Each row needs all of these keys; getString throws on a missing one,
							// and the catch then only logs, so nothing is redrawn.
							String id = row.getString("id"), name = row.getString("nombre"), address = row
									.getString("direccion"), latitude = row.getString("latitud"), longitude = row
									.getString("longitud");

							// The queue list is read as a string and parsed again as an array of
							// objects, each with an id and a name.
							JSONArray jsonQueues = new JSONArray(row.getString("lineales"));

							ArrayList<Queue> queueList = new ArrayList<>();

							for (int j = 0; j < jsonQueues.length(); j++) {
								JSONObject rowQ = jsonQueues.getJSONObject(j);
								Queue q = new Queue(rowQ.getString("id"), rowQ.getString("nombre"));

								queueList.add(q);
							}

							Business b = new Business(id, name, address, latitude, longitude, queueList);

							arrayBusinesses.add(b);

							// A repeated id replaces the earlier business in the map, while both
							// stay in the list.
							hashMapBusiness.put(id, b);
						}

						showMarkers(arrayBusinesses);
					} catch (Exception ex) {
						_Logs.SystemLog("OPERATION_GET_BUSINESSES - Error: " + ex.toString(),
								_Global.LOG_STATE);
					}
				} else {
					flagToastOrDialog = true;
				}

				// Hidden for every status and after a parse error, ending the progress shown by
				// getBusinesses.
				pbSearch.setVisibility(View.INVISIBLE);
				break;
			// Same parsing as the general search, used for businesses saved on the device.
			case OPERATION_GET_BUSINESSES_ID:
				if (responseStatus == 200) {
					try {
						JSONArray jsonArray = new JSONArray(response);

						ArrayList<Business> arrayBusinesses = new ArrayList<>();

						if (!hashMapBusiness.isEmpty())
							hashMapBusiness.clear();

						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject row = jsonArray.getJSONObject(i);

							String id = row.getString("id"), name = row.getString("nombre"), address = row
									.getString("direccion"), latitude = row.getString("latitud"), longitude = row
									.getString("longitud");

							JSONArray jsonQueues = new JSONArray(row.getString("lineales"));

							ArrayList<Queue> queueList = new ArrayList<>();

							for (int j = 0; j < jsonQueues.length(); j++) {
								JSONObject rowQ = jsonQueues.getJSONObject(j);
								Queue q = new Queue(rowQ.getString("id"), rowQ.getString("nombre"));

								queueList.add(q);
							}

							Business b = new Business(id, name, address, latitude, longitude, queueList);

							arrayBusinesses.add(b);

							hashMapBusiness.put(id, b);
						}

						showMarkers(arrayBusinesses);
					} catch (Exception ex) {
						_Logs.SystemLog("OPERATION_GET_BUSINESSES_ID - Error: " + ex.toString(),
								_Global.LOG_STATE);
					}
				} else if (responseStatus == 204) {
					// No content for the saved ids falls back to a general search around the
					// stored position.
					getBusinesses(String.valueOf(latitude), String.valueOf(longitude), null);
				} else {
					flagToastOrDialog = true;
				}
				break;
			case OPERATION_POST_ORDER_NUMBER:
				// Success parses the turn, stores it and opens the ticket screen. A parse failure
				// only logs, with no alert.
				if (responseStatus == 200) {

					List<String> listNextNumbersAux = new ArrayList<String>();

					String urlAds = null;
					int animation = -1;
					String notification = null;

					try {
						JSONObject jsonResponse = new JSONObject(response);
						// The turn, its queue, its marker and the queue's owner objects are all
						// required; one missing throws into the catch.
						JSONObject turn = jsonResponse.getJSONObject("turno"), business = turn
								.getJSONObject("bidi_negocio"), marker = turn.getJSONObject("turno_marcador"), owner = business
								.getJSONObject("propietario");

						// Si existe publicidad
						if (turn.has("publicidad")) {
							// Advertising is optional; urlAds stays null when it or its image URL
							// is missing.
							JSONObject objectAds = turn.getJSONObject("publicidad");

							if(objectAds.has("urlImgApp")) {
								urlAds = objectAds.getString("urlImgApp");
							}
						}

						String businessId = owner.getString("id");
						String businessName = owner.getString("nombre");

						// Check if the business already exists in SharedPreferences
						_Utility.checkBusinessInArray(this, businessId);

						// The value returned by getLastThreeChars is stored as the queue number
						// and also looked up in the list of next numbers.
						String queueNumber = _Utility.getLastThreeChars(turn.getString("numero"));
						int state = turn.getInt("estado");

						String queueId = business.getString("id");
						String queueName = business.getString("nombre");
						String queueLetterNumber = "";

						if (business.has("letra_lineal"))
							queueLetterNumber = business.getString("letra_lineal");

						String markerId = marker.getString("id");
						String markerNumber = marker.getString("num_actual");
						String markerPeopleInFront = marker.getString("num_cola");

						String markerInitDate = marker.getString("fecha_inicio");
						String markerEstimateTime = marker.getString("tiempo_estimado");
						// The estimate gets a trailing apostrophe, so "12" becomes "12'".
						markerEstimateTime = markerEstimateTime + "'";

						JSONArray arrayNextNumbers = new JSONArray(marker.getString("num_sigs"));

						for (int i = 0; i < arrayNextNumbers.length(); i++) {
							listNextNumbersAux.add(arrayNextNumbers.getString(i));
						}

						String[] markerNextNumbers = listNextNumbersAux.toArray(new String[listNextNumbersAux
								.size()]);

						// A non-numeric count throws into the catch. Any non-zero count is lowered
						// by one, so "5" becomes "4" while "0" stays "0".
						int numberInFront = Integer.parseInt(markerPeopleInFront);

						if (numberInFront != 0) {
							numberInFront = numberInFront - 1;
							markerPeopleInFront = String.valueOf(numberInFront);
						}

						// Animación y push si ya eres el proximo
						if (Arrays.asList(markerNextNumbers).indexOf(queueNumber) == 0) {
							// Animation 1 is set only when the first free position in
							// SingletonArray is 0; otherwise it stays -1. The next-turn
							// notification is set either way.
							if (SingletonArray.GetFirstEmptyPosition() == 0) {
								animation = 1;
							}

							notification = getString(R.string.message_you_are_next);
						}

						// Guardamos el objeto Turn en el SingletonArray
						SingletonArray.AddTurn(queueId, queueNumber, queueLetterNumber, queueName, businessName,
								urlAds, markerId, markerNumber, markerNumber, markerPeopleInFront, markerPeopleInFront,
								markerEstimateTime, markerNextNumbers, markerInitDate, notification, state, animation,
								false);

						// Option 1 opens the ticket screen for the new turn.
						// FLAG_ACTIVITY_CLEAR_TOP and finish remove this activity.
						Intent i = new Intent(this, ShowMultiTicket.class);
						i.putExtra(_Global.SWITCH_OPTION, 1);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);

						finish();
					} catch (Exception e) {
						_Logs.MessageLogs("OPERATION_POST_ORDER_NUMBER",
								"It is not possible to store the number", "e", _Global.LOG_STATE);
					}
				} else if (responseStatus == 204) {
					// 204 means an inactive queue and gets its own warning instead of the generic
					// error.
					_Utility.showSingleAlert(MainActivity.this, getString(R.string.warning),
							getString(R.string.message_inactive_queue));
				} else {
					flagToastOrDialog = true;
				}

				break;
		}

		// Shown once for any status other than those handled above in the three branches.
		if (flagToastOrDialog) {
			_Utility.showSingleAlert(MainActivity.this, getResources().getString(R.string.error),
					getResources().getString(R.string.message_error_asynctask));
		}
	}

	/**
	 * Get zoom level based on a circle
	 * 
	 * @param circle
	 * @return
	 */
	public int getZoomLevel(Circle circle) {
		// Derives a zoom of 16 for a 500 m radius and one level less for each doubling. 4000 m
		// gives scale 8 and zoom 16 - 3 = 13, and a null circle gives 0.
		int zoomLevel = 0;

		if (circle != null) {
			double radius = circle.getRadius();

			double scale = radius / 500;

			zoomLevel = (int) (16 - Math.log(scale) / Math.log(2));
		}

		return zoomLevel;
	}

	/**
	 * Detect if the user taps the "back" key
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// Back opens a confirm dialog: OK finishes this activity, Cancel only closes the dialog.
		// The key is consumed in both cases.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.title_exit).setMessage(R.string.message_close_app)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.this.finish();
						}
					}).show();

			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	// *************************************************************************
	// Activity Override Methods
	@Override
	protected void onStart() {
		super.onStart();

		// The screen name is set before the app view is sent, so that hit is recorded under this
		// screen.
		easyTracker.set(Fields.SCREEN_NAME, getString(R.string.analytics_map));
		easyTracker.send(MapBuilder.createAppView().build());
	}

	@Override
	protected void onResume() {
		super.onResume();

		_Logs.SystemLog("onResume - MainActivity", _Global.LOG_STATE);
		// Repeated on every resume, so a fix that becomes available later recentres the map.
		checkGPSEnabled();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Reports the stop of this activity to the analytics tracker.
		easyTracker.activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The updates asked for in getLocation end with the activity
		locationManager.removeUpdates(locationListener);
	}
}
