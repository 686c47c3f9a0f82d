/*
 * Entry screen that opens the app only when a Play Store package is installed, then chains server
 * calls before choosing the next screen. onCreate checks for the store, and initialize sets up the
 * singletons, views and async helper, then either schedules the tutorial or requests the API
 * version. Each server reply comes back through asynctaskResponse: the version reply leads through
 * checkApiVersion to checkNumber, and the turn reply fills SingletonArray and calls goToActivity.
 * goToActivity waits SPLASH_SCREEN_DELAY before starting its target, and the flags
 * flagShowTutorial and flagPreviousTurn, shared by the tutorial button and the delayed runnable,
 * decide whether the button or the timer wins.
 */
package com.garsano.themagicturnfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.garsano.themagicturnfree.data.AsynctaskInterface;
import com.garsano.themagicturnfree.data.SingletonArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Splash extends Activity implements AsynctaskInterface{

	// Variables Google Analytics
	private EasyTracker easyTracker;
	
	// Asynctask
	private _Asynctasks aTasks;
	
	// Handler
	private Handler handler;

	// Flags
	private boolean googlePlayStoreInstalled = false,
					flagShowTutorial = false,
					flagPreviousTurn = false;
	
	// LinearLayouts
	private LinearLayout layoutCheckingTurn;
	
	// TextViews
	private TextView tvCheckingTurn, tvLineUpTicket, tvLineDownTicket;
	
	// Buttons
	private Button btnShowTutorial;
	
	// Constant for Google Play Store
	private final String GooglePlayStorePackageNameOld = "com.google.market",
						 GooglePlayStorePackageNameNew = "com.android.vending";
	// Constant for the stop timer visual part (in milliseconds)
    private int SPLASH_SCREEN_DELAY = 1500;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        
        // checkGooglePlayStore must run first because it sets googlePlayStoreInstalled, which
        // initialize, onStart and onStop all test; without the store, easyTracker, aTasks and the
        // button are never assigned, so only the two labels are filled and the alert then closes
        // the activity.
        if (checkGooglePlayStore()){
	        initialize();
	        setCustomFonts();
        } else {
        	initializeText();
        	showSingleAlert(this, getString(R.string.warning), getString(R.string.message_google_play_not_installed));
        }
    }
    
    /*
     * Function that shows alert (one button)
     */
    private void showSingleAlert(Activity current, String title, String message){
    	// OK finishes the activity, so nothing else happens on this screen afterwards; this method
    	// is called only on the no-store path of onCreate.
    	new AlertDialog.Builder(current).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, 
    			new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					finish();
    			    }
    		}).show();
    }
    
    /*
     * Function for checking if API version is up to date
     */
    private void checkApiVersion(int apiVersion, int apiVersionServer){
    	// Flag
    	boolean runCheckNumber = false;
    	
    	// Example: with local version 3 and server version 4, the tutorial button is hidden, the
    	// update dialog appears and the turn check never starts; with server version 3 or lower,
    	// checkNumber runs.
    	if (apiVersionServer > apiVersion){
    		_Logs.SystemLog("OPERATION_GET_API_VERSION - NEW API version available", _Global.LOG_STATE);
    		// Hides Tutorial button
    		btnShowTutorial.setVisibility(View.INVISIBLE);
    		showAlertWithNewApiVersion();
    	} else{
    		_Logs.SystemLog("OPERATION_GET_API_VERSION - API version is OK", _Global.LOG_STATE);
    		runCheckNumber = true;
    	}
    	
		if (runCheckNumber){
			checkNumber();
		}
    }
    
    /*
     * Function that checks if device has Google Play Store installed.
     */
    private boolean checkGooglePlayStore(){
    	// Stops at the first package matching either store name; each non-matching package sets
    	// the flag back to false, so the result only reflects whether a match was found, and an
    	// empty list leaves it false.
    	PackageManager packageManager = this.getApplication().getPackageManager();
		List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		for (final PackageInfo packageInfo : packages){
			if (packageInfo.packageName.equals(GooglePlayStorePackageNameOld)){
				googlePlayStoreInstalled = true;
				break;
			} else if (packageInfo.packageName.equals(GooglePlayStorePackageNameNew)){
				googlePlayStoreInstalled = true;
				break;
			} else{
				googlePlayStoreInstalled = false;
			}
		}
		
		return googlePlayStoreInstalled;
    }
    
    /*
     * Function that checks the turns number
     */
    private void checkNumber(){
    	// Gets imei device
		_Global.IMEI_DEVICE = _Utility.getImei(this);
		
		// Let's check
		layoutCheckingTurn.setVisibility(View.VISIBLE);
		// The loading layout made visible above is hidden again at the end of the
		// OPERATION_CHECK_MULTI_NUMBER branch of asynctaskResponse, whatever the response code.
		aTasks.CheckMultiNumber(this, _Global.IMEI_DEVICE);
    }
    
    /*
     * Function that continues to the next activity after 1.5 seconds (both activities differ on a boolean)
     */
    private void goToActivity(final Context ctx, final Class<?> cls, final boolean showTurn){
    	// Each call replaces the handler field, so onDestroy cancels posts only on the most
    	// recently created handler.
    	final Intent i = new Intent(ctx, cls);
    	handler = new Handler();
    	handler.postDelayed(new Runnable(){
    		@Override
    		public void run(){
    			// The flag is read when the delay ends, not when the runnable is posted: if the
    			// tutorial button was tapped meanwhile, it has already opened ShowTutorial and
    			// finished this activity, so the runnable does nothing.
    			if (flagShowTutorial == false){
    				// Hides Tutorial group
    				btnShowTutorial.setVisibility(View.INVISIBLE);
    				// FLAG_ACTIVITY_CLEAR_TOP reuses an instance of the target already in the task
    				// and clears the activities above it, instead of stacking another copy.
    				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				if (showTurn){
    					// The extra is added only on the path where the server returned turns.
    					i.putExtra(_Global.SWITCH_OPTION, 2);
    				}
    				startActivity(i);
    				// Finishing removes the splash from the back stack, so Back from the next
    				// screen does not return here.
    				finish();
    			}
    		}
    	}, SPLASH_SCREEN_DELAY);
    }
    
    /*
     * Initializes the main variables of the activity
     */
    private void initialize(){
    	// Let's do the initialization only if device has Google Play Store installed
    	if (googlePlayStoreInstalled){
	    	// Get _Global's instance
	    	SingletonArray.getInstance();
	    	// The first getInstance runs _Global's constructor, which fills API_VERSION,
	    	// SWITCH_OPTION and the font names; setCustomFonts, goToActivity and asynctaskResponse
	    	// read these later, so this call must come before them.
	    	_Global.getInstance();
    		
    		easyTracker = EasyTracker.getInstance(this);
    		
	    	// Let's create the AsyncTask's instance to make JSON calls
	    	aTasks = new _Asynctasks(this);
	    	
	    	// Initializes UI's variables
	    	layoutCheckingTurn = (LinearLayout)findViewById(R.id.layout_CheckingTurn);
	    	
	    	tvCheckingTurn = (TextView)findViewById(R.id.text_CheckingTurn);
	    	tvLineUpTicket = (TextView)findViewById(R.id.text_LineUpTicket);
			tvLineDownTicket = (TextView)findViewById(R.id.text_LineDownTicket);
			
			// Buttons
			btnShowTutorial = (Button)findViewById(R.id.btn_ShowTutorial);
	    	
	    	// Sets text on labels
	    	tvLineUpTicket.setText(Html.fromHtml(getString(R.string.txt_line_up_ticket)));
			tvLineDownTicket.setText(Html.fromHtml(getString(R.string.txt_line_down_ticket)));
	    	
			// Button Listeners
			btnShowTutorial.setOnClickListener(new View.OnClickListener(){
				// Taps are ignored once a turn reply has set flagPreviousTurn.
				@Override
	    		public void onClick(View v) {
	    			// We only have to do this if we don't have a turn
	    			if (flagPreviousTurn == false){
	    				// Setting this before leaving makes any runnable still waiting in
	    				// goToActivity skip its own navigation.
	    				flagShowTutorial = true;
		    			Intent i = new Intent(Splash.this, ShowTutorial.class);
		    			startActivity(i);
		    			finish();
	    			}
				}
			});
	    	
	    	// Let's check if Tutorial was shown before, if not, we goToActivity
			if (_Utility.checkIfTutorialShowed(this) == false){
				// If the tutorial has not been shown, no server call is made and the tutorial
				// opens after the delay; otherwise the version request starts the chain that ends
				// in the turn check.
				goToActivity(this, ShowTutorial.class, false);
			}
			else{
				// Let's get the API version to check if a new one is available
				aTasks.GetApiVersionFromServer(this);
			}
    	}
    }
    
    /*
     * Initializes and sets text on TextViews
     */
    private void initializeText(){
    	// Only the labels are looked up here, because initialize is skipped on this path and the
    	// other view fields stay null.
    	tvLineUpTicket = (TextView)findViewById(R.id.text_LineUpTicket);
		tvLineDownTicket = (TextView)findViewById(R.id.text_LineDownTicket);
		
		// Sets text on labels
    	tvLineUpTicket.setText(Html.fromHtml(getString(R.string.txt_line_up_ticket)));
		tvLineDownTicket.setText(Html.fromHtml(getString(R.string.txt_line_down_ticket)));
    }
    
    /*
     * Sets custom fonts into TextViews
     */
    private void setCustomFonts(){
    	// Needs initialize to have run, since it reads views and font names that initialize and
    	// _Global's constructor set.
    	_Utility.setFont(this, tvCheckingTurn, _Global.FONT_PTSANS_REGULAR);
    	_Utility.setFont(this, tvLineUpTicket, _Global.FONT_BRANDON_MEDIUM);
		_Utility.setFont(this, tvLineDownTicket, _Global.FONT_BRANDON_MEDIUM);
		_Utility.setFontButton(this, btnShowTutorial, _Global.FONT_PTSANS_BOLD);
    }
    
    /*
     * Function that shows alert (two buttons) - API version updated
     */
    private void showAlertWithNewApiVersion(){
    	// Cancel finishes the activity; Update opens URL_GOOGLE_PLAY but leaves this activity
    	// open, and the turn check is not started on this path.
    	new AlertDialog.Builder(this).setTitle(getString(R.string.new_version)).setMessage(getString(R.string.message_different_api_version))
    	.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) { 
    			finish();
    		}
    	}).setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which){
    			// Goes to Google Play Store!
    			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_Global.URL_GOOGLE_PLAY));
    			startActivity(intent);
    		}
    	}).show();
    }
    
	/*
	 * Interface of AsynctaskInterface
	 */
	@Override
	public void asynctaskResponse(String response, int operation, int responseCode){
		// One callback serves both requests, chosen by operation; any other operation value
		// matches no case and is ignored.
		switch (operation){
		case OPERATION_GET_API_VERSION:
    		// HTTP Response codes and messages
    		if (responseCode == 200){
    			// Great! Success!
    			try{
    				// Let's get the JSON object
    				JSONObject jObj = new JSONObject(response);
    				// Both versions are parsed to int, so a non-numeric value throws
    				// NumberFormatException; the catch below only logs it, as the non-200 branch
    				// does, and checkApiVersion is not called.
    				String APIVersionSERVER = jObj.getString("versionApi");
    				_Logs.SystemLog("VERSION: " + APIVersionSERVER, _Global.LOG_STATE);
    				
    				int APIVersion = Integer.parseInt(_Global.API_VERSION);
    				int APIVersionServer = Integer.parseInt(APIVersionSERVER);

    				// Let's check
    				checkApiVersion(APIVersion, APIVersionServer);
    			}catch (Exception ex){
    				_Logs.SystemLog("OPERATION_GET_API_VERSION - Error: " + ex.toString(), _Global.LOG_STATE);
    			}
    		} else{
        		// Aww :(
    			_Logs.SystemLog("OPERATION_GET_API_VERSION - ERROR", _Global.LOG_STATE);
    		}
			break;
		case OPERATION_CHECK_MULTI_NUMBER:
			// Three paths: 200 stores the turns and opens ShowMultiTicket, 204 (no turns) shows
			// the tutorial button and opens MainActivity, and any other code shows an error alert
			// and schedules nothing.
			switch (responseCode){
			case 200:	// SUCCESS
				// Temporal list
				List<String> listNextNumbers = new ArrayList<String>();
				// We have to open the array and go to the active turn
				try{
					// Flag
					flagPreviousTurn = true;
					// Hides Tutorial button
					btnShowTutorial.setVisibility(View.INVISIBLE);
				
					// Let's get all turns on the JSON array!
    				JSONArray jArray = new JSONArray(response);
    				// The server's turns replace any kept from an earlier start of this process
    				SingletonArray.ResetAllItems();
    				
    				// flagPreviousTurn is set before parsing, so the tutorial button stays
    				// disabled even if parsing fails; a missing required key throws, ends the
    				// loop, keeps the turns already added and skips navigation.
    				for (int i = 0; i < jArray.length(); i++){
    					// Temporal variables
    					String queueId = null,
    						   queueNumber = "-",
    						   queueLetterNumber = null,
    						   queueName = null,
    						   businessName = null,
    						   adsURL = null,
    						   turnId = null,
    						   turnNumber = "-",
    						   turnNextNumber = "-",
    						   turnPeopleInFront = "-",
    						   turnEstimateTime = "-",
    						   turnStartDate = null,
    						   notification = null;
    					String[] turnNextNumbers = null;
    					// ticketHit becomes 1 only when we are next (state 1, position 0) and 0
    					// when it is our turn (state 2); a passed turn or an unknown state keeps
    					// -1.
    					int state = -1,
    						ticketHit = -1;
    					
    					// Clear list's content
    					if (listNextNumbers.size() > 0){
						   // The list is reused for every turn, so it is emptied first; the array
						   // built from it later is a separate object, so clearing does not change
						   // turns already stored.
						   listNextNumbers.clear();
					    }
    					
    					JSONObject jObject = jArray.getJSONObject(i);
    					JSONObject objectBusiness = jObject.getJSONObject("bidi_negocio");
    					JSONObject objectOwner = objectBusiness.getJSONObject("propietario");
    					// If there are ads, let's take its URL
						if (jObject.has("publicidad")){
							// Ads are optional at both levels; without them adsURL stays null.
							JSONObject objectAds = jObject.getJSONObject("publicidad");
    						if (objectAds.has("urlImgApp")){
    							adsURL = objectAds.getString("urlImgApp");
    						}
						}
    					
    					// Business variables
    					businessName = objectOwner.getString("nombre");
						queueId = objectBusiness.getString("id");
						queueName = objectBusiness.getString("nombre");
						queueNumber = _Utility.getLastThreeChars(jObject.getString("numero"));
						state = jObject.getInt("estado");
						// letra_lineal is optional and falls back to an empty string rather than
						// null.
						if (objectBusiness.has("letra_lineal")){
							queueLetterNumber = objectBusiness.getString("letra_lineal");
						}
						else{
							queueLetterNumber = "";
						}
						
						// Turn Marker variables
						JSONObject objectCounter = jObject.getJSONObject("turno_marcador");
						// num_sigs holds a JSON array as a string, so it is read as a string and
						// parsed again.
						JSONArray nextNumberArray = new JSONArray(objectCounter.getString("num_sigs"));
						turnId = objectCounter.getString("id");
						turnNumber = objectCounter.getString("num_actual");
						// Next number
						turnNextNumber = objectCounter.getString("num_actual");
						turnStartDate = objectCounter.getString("fecha_inicio");
						turnEstimateTime = objectCounter.getString("tiempo_estimado");
						// Appends an apostrophe, so "12" becomes "12'"; states 2 and 3 later
						// overwrite the value with "-".
						turnEstimateTime += "'";
						// Let's create an array with the next turns
						for (int j = 0; j < nextNumberArray.length(); j++){
							listNextNumbers.add(nextNumberArray.getString(j));
						}
						
						// Let's assign the value of the next turns to the array
						turnNextNumbers = listNextNumbers.toArray(new String[listNextNumbers.size()]);

						// Let's set values depending on business state
						if (state == 1){
							// Let's calculate which position we have
							int position = Arrays.asList(turnNextNumbers).indexOf(queueNumber);
							// Past the end of the next turns, the numbers between the counter and ours
							if (position == -1){
								// Example: with our number "105" not in the next list and the
								// counter at "100", 105 - 100 - 1 = 4 people in front. When our
								// number is found, its index is the count, so index 0 means we are
								// next. indexOf compares strings exactly, and a non-numeric value
								// throws into the catch below.
								position = Integer.parseInt(queueNumber) - Integer.parseInt(turnNumber) - 1;
							}
							
							// People in front of us
							turnPeopleInFront = String.valueOf(position);

							// Notify turn
							if (position == 0){
								// First turn of the array (next turn)
								ticketHit = 1;
								notification = getString(R.string.message_you_are_next);
							}
						} else if (state == 2){
							// Someone is in
							turnPeopleInFront = "-";
							turnEstimateTime = "-";
							ticketHit = 0;
							notification = getString(R.string.message_your_turn);
						} else if (state == 3){
							// Passed turn
							turnPeopleInFront = "-";
							turnEstimateTime = "-";
							notification = getString(R.string.passed_turn);
						}
    					
    					// Let's write the singleton array
    					SingletonArray.AddTurn(queueId, 
    									   queueNumber, 
    									   queueLetterNumber,
    									   queueName, 
    									   businessName, 
    									   adsURL, 
    									   turnId, 
    									   turnNumber, 
    									   turnNextNumber, 
    									   turnPeopleInFront, 
    									   turnPeopleInFront, 
    									   turnEstimateTime, 
    									   turnNextNumbers,
    									   turnStartDate,
    									   notification,
    									   state,
    									   ticketHit,
    									   false);
    				}
    				
					// Runs after the loop even when the array is empty, so ShowMultiTicket still
					// opens with the SWITCH_OPTION extra.
					goToActivity(this, ShowMultiTicket.class, true);
					
				} catch (Exception ex){
					_Logs.SystemLog("OPERATION_CHECK_MULTI_NUMBER - Error: " + ex.toString(), _Global.LOG_STATE);
				}					
				break;
			case 204:	// NO CONTENT
				_Logs.SystemLog("OPERATION_CHECK_MULTI_NUMBER - No content", _Global.LOG_STATE);
				// The button is visible again during the delay, so a tap here can open the
				// tutorial before MainActivity opens.
				btnShowTutorial.setVisibility(View.VISIBLE);
				goToActivity(this, MainActivity.class, false);
				break;
			default:	// ERROR
				// Show alert
				_Utility.showSingleAlert(this, getResources().getString(R.string.error), getResources().getString(R.string.message_error_asynctask));
				break;							
			}
			
			// Hide loading layout
			layoutCheckingTurn.setVisibility(View.INVISIBLE);
			break;
		}
	}
	
    @Override
	protected void onStart() {
		super.onStart();
		// easyTracker is only created in initialize when the store is present, so the same flag
		// guards its use here and in onStop.
		if (googlePlayStoreInstalled){
	    	easyTracker.set(Fields.SCREEN_NAME, getString(R.string.analytics_initial));
	    	easyTracker.send(MapBuilder.createAppView().build());
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (googlePlayStoreInstalled){
			easyTracker.activityStop(this);
		}
	}

	@Override
	protected void onDestroy() {
		// A splash closed during the delay opens no next activity
		if (handler != null){
			// Passing null removes every pending Runnable and message on this handler.
			handler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}
}
