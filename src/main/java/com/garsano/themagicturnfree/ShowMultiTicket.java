/*
 * Shows the user's queue turns and keeps them current by polling a server. onCreate leads to
 * initialize, which either shows the turns already held in SingletonArray or fetches them with
 * CheckMultiNumber. A Handler posts CheckMarkerRunnable, which reposts itself every TIME ms and
 * requests markers whenever _Global.FLAG_UPDATE is set. asynctaskResponse handles the replies for
 * the three operations and updates SingletonArray.ARRAY_TURNS, the notifications and the adapter,
 * then re-arms the timer. The list and the _Global flags are shared with other classes, and
 * stopTimer clears pending posts before a restart so that the polling does not run twice.
 */
package com.garsano.themagicturnfree;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.util.Attributes;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.garsano.themagicturnfree.adapter.SwipeLayoutListAdapter;
import com.garsano.themagicturnfree.data.AsynctaskInterface;
import com.garsano.themagicturnfree.data.MultiTicketBusiness;
import com.garsano.themagicturnfree.data.SingletonArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
@SuppressWarnings("deprecation")
public class ShowMultiTicket extends ListActivity implements AsynctaskInterface {

	//	Global Variables
	private _Asynctasks aTasks;
	private EasyTracker easyTracker;
	private SwipeLayout swipeLayout;
	/**
	 * Start path read from the intent extras: 1 shows a new turn, 2 shows the stored turns, and 3
	 * fetches the turns from the server. onPause resets it to 0.
	 */
	private int switchOption = 0;
	/**
	 * Delay in ms before the first tick after the timer is started or restarted.
	 */
	private int INIT_DELAY_TIME = 100;
	/**
	 * Current polling period in ms. updateEstimateTime switches it between MIN_TIME and
	 * MIN_TIME*FACTOR, and the runnable reads it on every repost, so a change takes effect from
	 * the next post.
	 */
	private int TIME = 10000;
	private int MIN_TIME = 10000;
	private int FACTOR = 6; //MIN_TIME * FACTOR = one minute
	/**
	 * Created in initialize with the thread that runs onCreate. It carries the single polling
	 * chain. It is null until initialize runs, which is why stopTimer checks it.
	 */
	private Handler handlerTimer;
	/**
	 * Created once, on the first call to swipeLayout, and reused by every later rebind.
	 */
	private SwipeLayoutListAdapter swipeLayoutListAdapter;

	//	Views
	private ListView lvTurns;
	private ImageView ivAds;
	private ImageButton ibLeftArrow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake while the turns are on screen, so the user can watch the queue
		// move.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.show_multi_ticket);
		// Must run before initialize, because initialize can reach swipeLayout, which needs
		// lvTurns and ivAds already looked up.
		initializeEnvironment();
		initialize(savedInstanceState);
	}

	///////////////////////////////////////////////// METHODS /////////////////////////////////////////////////

	@Override
	public void asynctaskResponse(String result, int operation, int httpStatusCode) {
		// Dispatches on the operation code. result is the raw response body, parsed here as JSON
		// for the marker and turn operations.
		switch (operation) {

		// Rebuilds the whole turn list from a JSON array in which each element is one turn.
		case OPERATION_CHECK_MULTI_NUMBER:
			if (httpStatusCode == 200) {
				List<String> listNextNumbers = new ArrayList<>();
				JSONArray arrayTurns;
				try {
					arrayTurns = new JSONArray(result);
					// The list is emptied before the rebuild so that turns already held are not
					// added a second time.
					if(SingletonArray.NumberOfTurns() > 0) {
						SingletonArray.ResetAllItems();	
					}

					for (int i = 0; i < arrayTurns.length(); i++) {

						//Initial Values
						String markerPeopleInFront = "-";
						int animationType = -1;
						String notification = null;

						// The scratch list is reused for every turn. toArray copies it into a new
						// array, so clearing it does not change arrays already stored.
						if(listNextNumbers.size() > 0){
							listNextNumbers.clear();
						}

						JSONObject row = arrayTurns.getJSONObject(i);
						JSONObject business = row.getJSONObject("bidi_negocio");
						JSONObject owner = business.getJSONObject("propietario");
						
						//Get Ads
						String urlAds = null;
						// Ads are optional, and urlAds stays null when "publicidad" or its
						// "urlImgApp" key is absent.
						if(row.has("publicidad")) {
							JSONObject objectAds = row.getJSONObject("publicidad");
							if(objectAds.has("urlImgApp")) {
								urlAds = objectAds.getString("urlImgApp");
							}
						}

						//Get values from BidiNumero (row)
						String businessName = owner.getString("nombre");
						String queueId = business.getString("id");
						String queueName = business.getString("nombre");
						// This trimmed string is the one that indexOf later compares against the
						// num_sigs entries, and the one parsed as an int for the arithmetic.
						String queueNumber = _Utility.getLastThreeChars(row.getString("numero"));
						int state = row.getInt("estado");

						//Get values from Negocio (bidi_negocio)
						String queueLetterNumber;
						// A turn without "letra_lineal" gets an empty string.
						if (business.has("letra_lineal")) {
							queueLetterNumber = business.getString("letra_lineal");
						}else{
							queueLetterNumber = "";
						}

						//Get values from Marcador (turno_marcador)
						JSONObject marker = row.getJSONObject("turno_marcador");
						String markerInitDate = marker.getString("fecha_inicio");
						String markerId = marker.getString("id");
						String markerNumber = marker.getString("num_actual");
						String markerEstimateTime = marker.getString("tiempo_estimado");

						// num_sigs arrives as a string that holds a JSON array, so it is parsed a
						// second time.
						JSONArray nextNumberArray = new JSONArray(marker.getString("num_sigs"));
						for (int j = 0; j < nextNumberArray.length(); j++) {
							listNextNumbers.add(nextNumberArray.getString(j));
						}
						String[] markerNextNumbers = listNextNumbers.toArray(new String[listNextNumbers.size()]);

						//State of the queueNumber (WAITING - ATTENDING - PASSED)
						if (state == 1) {

							//Calculate peopleInFront
							int posInArray = Arrays.asList(markerNextNumbers).indexOf(queueNumber);
							// Past the end of the next-numbers list, the numbers between the marker
							// and the user's are the people in front.
							if (posInArray == -1) {
								posInArray = Integer.parseInt(queueNumber) - Integer.parseInt(markerNumber) - 1;
							}
							// Example: with queue number "045" at index 2 of num_sigs, 2 people
							// are in front. If 045 is not listed and the marker is at "040", the
							// count is 45-40-1 = 4.
							markerPeopleInFront = String.valueOf(posInArray);

							// Nobody in front sets animation 1 and the "you are next" message.
							if (posInArray == 0) {
								animationType = 1;
								notification = getString(R.string.message_you_are_next);	
							} 
						}else if(state == 2) {
							// For state 2, the people count and the estimate are blanked to "-"
							// and animation 0 is used.
							markerPeopleInFront = "-";
							markerEstimateTime = "-";
							animationType = 0;
							notification = getString(R.string.message_your_turn);

						}else if(state == 3) {
							markerPeopleInFront = "-";
							markerEstimateTime = "-";
							notification = getString(R.string.passed_turn);
						}

						// Turns are appended in the order the server sends them. GetPositionId
						// later finds each one by its marker id.
						SingletonArray.AddTurn(queueId, queueNumber, queueLetterNumber,
								queueName, businessName, urlAds,
								markerId, markerNumber, markerNumber, markerPeopleInFront, markerPeopleInFront, 
								markerEstimateTime, markerNextNumbers, markerInitDate, notification, state, animationType, false);
					}
					// Binds the adapter to the rebuilt list. The adapter is created on the first
					// call and only rebound after that.
					swipeLayout(lvTurns, SingletonArray.ARRAY_TURNS);
					swipeLayoutListAdapter.notifyDataSetChanged();
					// onResume has already started a polling chain, so it is removed before this
					// one starts.
					stopTimer("OPERATION_CHECK_MULTI_NUMBER");
					updateTimerToGetMarkers(INIT_DELAY_TIME);
				} catch (Exception ex) {
					// A parse failure is only logged. Rows added before the failure stay in the
					// list, and the already posted timer chain keeps running because the restart
					// above is skipped.
					_Logs.SystemLog("OPERATION_CHECK_MULTI_NUMBER - Error: "+ ex.toString(), _Global.LOG_STATE);
				}

			}else if (httpStatusCode == 204) {
				_Logs.SystemLog("OPERATION_CHECK_MULTI_NUMBER - No content", _Global.LOG_STATE);
			}else {
				_Utility.showSingleAlert(this, getResources().getString(R.string.error), getResources().getString(R.string.message_error_asynctask));
			}
			break;

		// Each element is one marker, matched to its turn by "id".
		case OPERATION_GET_MULTI_MARKER:
			if (httpStatusCode == 200) {

				List<String> listNextNumbers = new ArrayList<>();
				JSONArray arrayMarkers;

				try {

					_Logs.SystemLog("Activate FLAG_UDPATE", _Global.LOG_STATE);
					// The runnable clears this flag when it sends a request. Setting it on a 200
					// response lets a later tick send the next one.
					_Global.FLAG_UPDATE = true;

					arrayMarkers = new JSONArray(result);
					for (int i = 0; i < arrayMarkers.length(); i++) {

						if(listNextNumbers.size() > 0){
							listNextNumbers.clear();
						}

						JSONObject row = arrayMarkers.getJSONObject(i);

						//Change values in Marcador_turno (if changes) 	
						String markerId = row.getString("id");
						String markerNumber = row.getString("num_actual");
						String markerInitDate = row.getString("fecha_inicio");
						String markerEstimateTime = row.getString("tiempo_estimado");
						JSONArray nextNumberArray = new JSONArray(row.getString("num_sigs"));
						// Finds the stored turn that shares this marker id.
						int itemPosition = SingletonArray.GetPositionId(markerId);

						// A matching fecha_inicio means the stored marker and this reply describe
						// the same marker run. A different date sends the turn to the passed
						// branch below.
						if (markerInitDate.equals(SingletonArray.ARRAY_TURNS.get(itemPosition).getMarkerInitDate())) {

							for (int j = 0; j < nextNumberArray.length(); j++) {
								listNextNumbers.add(nextNumberArray.getString(j));
							}
							String[] markerNextNumbers = listNextNumbers.toArray(new String[listNextNumbers.size()]);

							int currentMarker = Integer.parseInt(markerNumber);
							int lastMarker = Integer.parseInt(SingletonArray.ARRAY_TURNS.get(itemPosition).getMarkerNumber());

							// Only a higher num_actual counts as a change. Example: stored 40,
							// received 42, so the values are stored and recomputed, while a
							// repeated 40 leaves the turn untouched.
							if (currentMarker > lastMarker) {	

								_Logs.SystemLog("OPERATION_GET_MULTI_MARKER - TURN CHANGED", _Global.LOG_STATE);
								_Logs.SystemLog("numberMarker: "+ currentMarker + " |lastNumberMarker: " +lastMarker, _Global.LOG_STATE);

								// The order matters. Fresh marker values must be stored before the
								// estimate is recomputed, because updateEstimateTime parses the
								// estimate the server just sent, and the people in front that
								// updateTurnState recalculates.
								SingletonArray.UpdateMarkerValuesByPosition(markerNumber, markerEstimateTime, markerNextNumbers, itemPosition);
								updateTurnState(itemPosition);
								updateEstimateTime(itemPosition);
								checkErrors();
							}

							// Set by pushUpdate, which restarted the timer at its usual pace. It is
							// restarted here with a short delay, and FLAG_UPDATE is already true
							// from above, so the next tick sends a request.
							if(_Global.FLAG_PUSH_UPDATE) {								
								_Logs.SystemLog("Force to update the marker by PUSH NOTIFICATION", _Global.LOG_STATE);
								_Global.FLAG_PUSH_UPDATE = false;
								stopTimer("OPERATION_GET_MULTI_MARKER");
								updateTimerToGetMarkers(INIT_DELAY_TIME);
								checkErrors();
							}	

						}else {
							// The marker's start date changed, so the turn is marked as passed
							// with state 3 and animation 3, and its estimate is blanked.
							SingletonArray.ARRAY_TURNS.get(itemPosition).setState(3);
							SingletonArray.ARRAY_TURNS.get(itemPosition).setAnimationType(3);
							SingletonArray.ARRAY_TURNS.get(itemPosition).setMarkerEstimateTime("-");
							addNotificationToArray(getString(R.string.passed_turn), itemPosition);
						}
					}
				} catch (Exception ex) {
					_Logs.SystemLog("OPERATION_GET_MULTI_MARKER - Error: "+ ex.toString(), _Global.LOG_STATE);
					// Even after a failed parse, the flag is set so that polling continues to
					// request markers. checkErrors can still stop the timer if the app error flag
					// is set.
					_Global.FLAG_UPDATE = true;
					checkErrors();
				}

			}else if (httpStatusCode == 204) {
				_Logs.SystemLog("OPERATION_GET_MULTI_MARKER - No content", _Global.LOG_STATE);
			}else {
				// Any other status only checks the app error flag. The flag is not re-armed on
				// this path.
				checkErrors();
			}
			break;

		case OPERATION_POST_REMOVE_NUMBER:
			if (httpStatusCode == 200) {
				_Logs.MessageLogs("OPERATION_POST_REMOVE_NUMBER", "Number deleted correctly", "i", _Global.LOG_STATE);

				// The body is parsed as an integer index and passed to RemoveTurn.
				SingletonArray.RemoveTurn(Integer.parseInt(result));
				// Closes open swipe rows and rebinds, so the removed row disappears.
				reloadLayout();

				// When no turns are left, the screen returns to the main activity.
				if(SingletonArray.NumberOfTurns() == 0) {
					this.finish();
					goToMainActivity(this);
				}else {
					// removeTurn stopped the timer; the remaining turns are polled again.
					updateTimerToGetMarkers(INIT_DELAY_TIME);
				}
			}else {
				_Logs.MessageLogs("OPERATION_POST_REMOVE_NUMBER", "It is not possible to remove the number", "e", _Global.LOG_STATE);
				// removeTurn stopped the timer before the request, so a failed removal must
				// restart it.
				updateTimerToGetMarkers(INIT_DELAY_TIME);
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		// Any key, not only Back, leads to the main activity. Returning false reports the key as
		// not consumed.
		goToMainActivity(this);
		return false;
	}

	/**
	 * Asks for markers at once, bypassing FLAG_UPDATE, and restarts the timer, whatever the
	 * response. A response that updates a turn restarts it with a short delay because
	 * FLAG_PUSH_UPDATE is set.
	 */
	public void pushUpdate() {
		stopTimer("pushUpdate");
		_Global.FLAG_PUSH_UPDATE = true;
		updateMarkers();
		updateTimerToGetMarkers(TIME);
	}

	public void removeTurn(String businessName, String queueName, String qrCode, int position) {
		// Stops polling while the removal is pending. Both outcomes of
		// OPERATION_POST_REMOVE_NUMBER restart it, unless the last turn was removed.
		stopTimer("removeTurn");
		analyticsEvent("Turn", "Cancel Turn", businessName + " : [" + queueName + "]", null);
		// The list position is sent as a string.
		aTasks.PostRemoveNumber(this, _Global.IMEI_DEVICE, qrCode, String.valueOf(position));
	}

	@Override 
	protected void onStart() {	
		super.onStart();
		// Records a screen view in Google Analytics on each start.
		easyTracker.set(Fields.SCREEN_NAME, getString(R.string.analytics_turn));
		easyTracker.send(MapBuilder.createAppView().build());
	}

	@Override
	protected void onResume() {
		_Logs.SystemLog("ShowMultiTicket - onResume", _Global.LOG_STATE);
		super.onResume();

		// Exposes this instance through _Global while it exists, and onDestroy clears it.
		_Global.SHOW_MULTI_TICKET = this;
		// Removing pending posts first keeps resume from adding a second chain beside one that is
		// already running.
		stopTimer("onResume");
		updateTimerToGetMarkers(INIT_DELAY_TIME);
	}	

	@Override
	protected void onPause() {
		_Logs.SystemLog("ShowMultiTicket - onPause", _Global.LOG_STATE);
		super.onPause();
		switchOption = 0;

		// Persists the turns so that initialize can reload them with GetArrayFromShared when the
		// activity is recreated.
		SingletonArray.StoreArrayInShared(this);
	}

	@Override
	protected void onStop() {
		_Logs.SystemLog("ShowMultiTicket - onStop", _Global.LOG_STATE);
		// Polling stops while the screen is not visible, and onResume starts it again.
		stopTimer("onStop");

		easyTracker.activityStop(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		_Logs.SystemLog("ShowMultiTicket - onDestroy", _Global.LOG_STATE);
		// Drops the global reference before teardown.
		_Global.SHOW_MULTI_TICKET = null;
		stopTimer("onDestroy");
		super.onDestroy();
	}

	///////////////////////////////////////////////// ROUTINES /////////////////////////////////////////////////

	private void addNotificationToArray(String message, int position) {
		// Stores the message on the turn and refreshes the list so it is shown at once.
		SingletonArray.ARRAY_TURNS.get(position).setNotificationMessage(message);
		swipeLayoutListAdapter.notifyDataSetChanged();
	}

	private void analyticsEvent(String category, String action, String label, Long value)
	{
		easyTracker.send(MapBuilder.createEvent(category, action, label, value).build());
	}

	private void checkErrors() {
		// FLAG_ERROR_APP is reset in initialize and not set in this class. When it is set, polling
		// stops and an alert is shown whose OK button returns to the main activity.
		if(_Global.FLAG_ERROR_APP) {
			_Logs.SystemLog("checkErrors - FLAG_ERROR_APP", _Global.LOG_STATE);
			stopTimer("FLAG_ERROR_APP");
			showAlertDialog(getString(R.string.error), getString(R.string.message_error_app), false);
		}
	}

	private void goToMainActivity(Context ctx) {
		Intent i = new Intent(ctx, MainActivity.class);
		// CLEAR_TOP reuses a MainActivity already on the stack and removes the activities above
		// it.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ctx.startActivity(i);
		// Finishes this activity whichever context started the intent.
		finish();
	}


	private void initializeEnvironment() {
		//Views
		lvTurns = (ListView) findViewById(android.R.id.list);	
		ivAds = (ImageView) findViewById(R.id.iv_ImageAds);	

		//Buttons
		ibLeftArrow = (ImageButton) findViewById(R.id.ib_LeftArrow);
		ibLeftArrow.setVisibility(View.VISIBLE);
		ibLeftArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stops polling before leaving, so no tick fires while the screen closes.
				stopTimer("initializeEnvironment");
				goToMainActivity(ShowMultiTicket.this);
			}
		});
	}

	private void initialize(Bundle savedInstanceState) {

		SingletonArray.getInstance();
		_Global.getInstance();
		// The device IMEI identifies the user to the request methods in _Asynctasks.
		_Global.IMEI_DEVICE = _Utility.getImei(this);

		easyTracker = EasyTracker.getInstance(this);
		
		//Get values from the Bundle
		Bundle b = getIntent().getExtras();

		//Get the switch option
		switchOption = b.getInt(_Global.SWITCH_OPTION);	

		aTasks = new _Asynctasks(this);

		//Initialize the Handler
		handlerTimer = new Handler();

		// Both flags are reset so that values left by an earlier instance do not trigger the error
		// alert or the push restart.
		_Global.FLAG_ERROR_APP = false;
		_Global.FLAG_PUSH_UPDATE = false;

		// After recreation, the list is reloaded from shared storage and the stored-turns path is
		// forced.
		if(savedInstanceState != null) {
			_Logs.SystemLog("Come back from Background", _Global.LOG_STATE);
			SingletonArray.GetArrayFromShared(this);
			switchOption = 2;
		}

		//Execute the correct option
		switch (switchOption) {
		case 1:
			_Logs.SystemLog("switchOption - Take a new turn", _Global.LOG_STATE);
			showNewTurn();
			break;

		case 2:
			_Logs.SystemLog("switchOption - Show turn", _Global.LOG_STATE);
			showTurns();
			break;

		case 3:
			_Logs.SystemLog("switchOption - Push show turn", _Global.LOG_STATE);
			showTurnsByPushNotification();
			break;
		}
	}

	/**
	 * Closes the first item and every adapter row, then rebinds the adapter, so all rows are
	 * rebuilt closed.
	 */
	private void reloadLayout() {
		swipeLayout.close(true);
		swipeLayoutListAdapter.closeAllItems();
		lvTurns.setAdapter(swipeLayoutListAdapter);
		swipeLayoutListAdapter.notifyDataSetChanged();
	}

	/**
	 * takeNewTurn chooses the buttons. With true, OK calls showNewTurn and a Cancel button is
	 * added. With false, OK returns to MainActivity.
	 */
	private void showAlertDialog(String title, String message, final boolean takeNewTurn) {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(title); 
		alert.setMessage(message);
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (takeNewTurn) {
					showNewTurn();
				}else {
					Intent i = new Intent(ShowMultiTicket.this, MainActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				}
			}
		});

		if (takeNewTurn) {
			alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
		}
		alert.show();
	}

	/**
	 * Shows the list and starts polling after the short initial delay.
	 */
	private void showNewTurn() {
		swipeLayout(lvTurns, SingletonArray.ARRAY_TURNS);
		swipeLayoutListAdapter.notifyDataSetChanged();			

		updateTimerToGetMarkers(INIT_DELAY_TIME);
	}

	/**
	 * Stops any chain first, then posts the runnable directly, which has the same effect as
	 * updateTimerToGetMarkers.
	 */
	private void showTurns() {
		_Logs.SystemLog("showTurn - Show the previous turn", _Global.LOG_STATE);
		stopTimer("showTurns");
		swipeLayout(lvTurns, SingletonArray.ARRAY_TURNS);
		handlerTimer.postDelayed(CheckMarkerRunnable, INIT_DELAY_TIME);
	}

	private void showTurnsByPushNotification() {
		// Polling stays stopped until the CHECK_MULTI_NUMBER response restarts it.
		stopTimer("pushShowTurn");
		aTasks.CheckMultiNumber(this, _Utility.getImei(this));
	}

	private void stopTimer(String functionName) {
		if(handlerTimer != null) {
			// Removes every pending post of the runnable, which ends the polling chain until
			// something posts it again.
			handlerTimer.removeCallbacks(CheckMarkerRunnable);
			_Logs.SystemLog("stopTimer - "+functionName, _Global.LOG_STATE);
		}
	}

	private void swipeLayout(ListView listView, ArrayList<MultiTicketBusiness> array) {

		//Swipe functionality
		if (swipeLayout == null) {
			swipeLayout = (SwipeLayout)findViewById(R.id.include_FirstItem);
		}
		swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
		swipeLayout.setDragEdge(SwipeLayout.DragEdge.Right);
		// On opening, a swipe plays a Tada animation on the item's trash view.
		swipeLayout.addSwipeListener(new SimpleSwipeListener() {
			@Override
			public void onOpen(SwipeLayout layout) {
				YoYo.with(Techniques.Tada)
				.duration(500)
				.delay(100)
				.playOn(layout.findViewById(R.id.trash));
			}
		});

		if(swipeLayoutListAdapter == null) {
			// The adapter keeps the array passed on this first call, so later calls rebind the
			// same adapter and data.
			swipeLayoutListAdapter =  new SwipeLayoutListAdapter(this, R.layout.show_multi_ticket_item, listView, ivAds, array);
		}
		swipeLayoutListAdapter.setMode(Attributes.Mode.Multiple);				
		listView.setAdapter(swipeLayoutListAdapter);		
		listView.setOnTouchListener(swipeLayoutListAdapter);
		listView.setOnItemClickListener(swipeLayoutListAdapter);
	}

	/**
	 * Turns the stored per-person estimate, in seconds, into minutes for this turn, then picks the
	 * polling period.
	 */
	private void updateEstimateTime(int position) {

		String mTime = SingletonArray.ARRAY_TURNS.get(position).getMarkerEstimateTime();
		String mPeople = SingletonArray.ARRAY_TURNS.get(position).getMarkerPeopleInFront();
		int peopleInFront;
		int estimateTime;

		if(!mPeople.equals("-") && !mTime.equals("-")) {
			peopleInFront = Integer.parseInt(mPeople);
			// Multiplying before dividing keeps the fraction. For example, "150" with 4 people in
			// front gives (150*4)/60 = 10, shown as 10'.
			estimateTime = ((Integer.parseInt(mTime))*peopleInFront)/60;
			SingletonArray.ARRAY_TURNS.get(position).setMarkerEstimateTime(estimateTime+"'");

			_Logs.SystemLog("Calculate estimate time: "+estimateTime+
					"\nQueueNumber: "+peopleInFront
					,_Global.LOG_STATE);

			// Example: "20" with 2 people in front gives 40/60 = 0, so the value shown is "<1'".
			if(estimateTime <= 1) {
				SingletonArray.ARRAY_TURNS.get(position).setMarkerEstimateTime("<1'");
				_Logs.SystemLog("Estimate time - (<=1): "+estimateTime, _Global.LOG_STATE);
			} else {
				_Logs.SystemLog("Estimate time - (>1): "+estimateTime, _Global.LOG_STATE);
			}
		}

		// Polls every MIN_TIME when ExistSmallestValueOfPeopleInFront returns true, and otherwise
		// at the slower MIN_TIME*FACTOR.
		if(SingletonArray.ExistSmallestValueOfPeopleInFront()) {
			TIME = MIN_TIME;
		}else {
			TIME = MIN_TIME*FACTOR;
		}
		_Logs.SystemLog("Current TIME: "+TIME, _Global.LOG_STATE);
	}

	/**
	 * Recomputes a turn's state, animation and people in front from the marker values already
	 * stored by UpdateMarkerValuesByPosition.
	 */
	private void updateTurnState(int position){

		boolean flagYourTurnOrTurnPassed = false;
		int peopleInFront = 0;

		if (!SingletonArray.ARRAY_TURNS.get(position).isEmpty()){

			String[] nextNumbers = SingletonArray.ARRAY_TURNS.get(position).getMarkerNextNumbers();

			if (!SingletonArray.ARRAY_TURNS.get(position).getMarkerPeopleInFront().equals("-")) {
				peopleInFront = Integer.parseInt(SingletonArray.ARRAY_TURNS.get(position).getMarkerPeopleInFront());
			}

			String sUserNumber = SingletonArray.ARRAY_TURNS.get(position).getQueueNumber();
			int queueNumber = Integer.parseInt(SingletonArray.ARRAY_TURNS.get(position).getQueueNumber());
			int markerNumber = Integer.parseInt(SingletonArray.ARRAY_TURNS.get(position).getMarkerNumber());
			int posInArray = Arrays.asList(nextNumbers).indexOf(sUserNumber);

			// A -1 index is replaced by 0, but the index is only used in the branch where the
			// user's number is in the list.
			if (posInArray == -1) {
				posInArray = 0;
			}

			// Branches are checked in order: marker equals the user's number, the number is in
			// num_sigs, the marker is already past it, and otherwise the number is further back
			// than the list.
			if (queueNumber == markerNumber) {

				//Configurando "Your turn!"											
				SingletonArray.ARRAY_TURNS.get(position).setAnimationType(0);
				addNotificationToArray(getString(R.string.message_your_turn), position);
				flagYourTurnOrTurnPassed = true;

			}else if(Arrays.asList(nextNumbers).contains(sUserNumber)) {

				SingletonArray.ARRAY_TURNS.get(position).setAnimationType(2);
				// Inside the list, the index is the number of people in front. Example: index 3
				// means 3 people ahead.
				SingletonArray.ARRAY_TURNS.get(position).setMarkerLastPeopleInFront(String.valueOf(posInArray));
				peopleInFront = posInArray;
				_Logs.SystemLog("Change number in Array", _Global.LOG_STATE);

				if (posInArray == 0) {

					//Configurando "You're the next person in queue"
					SingletonArray.ARRAY_TURNS.get(position).setAnimationType(1);
					addNotificationToArray(getString(R.string.message_you_are_next), position);					
					_Logs.SystemLog("Array - You are the next!!", _Global.LOG_STATE);					
				}

			} else if(queueNumber < markerNumber){

				//Turno pasado
				SingletonArray.ARRAY_TURNS.get(position).setState(3);
				SingletonArray.ARRAY_TURNS.get(position).setAnimationType(3);
				SingletonArray.ARRAY_TURNS.get(position).setMarkerEstimateTime("-");
				addNotificationToArray(getString(R.string.passed_turn), position);
				flagYourTurnOrTurnPassed = true;

			}else {
				//Configurar "sigue estando el mismo turno de alguien que estaba adelante"
				int markerLastNumber = Integer.parseInt(SingletonArray.ARRAY_TURNS.get(position).getMarkerLastNumber());
				// Outside the list, the count drops by as many numbers as the marker moved. For
				// example, 12 in front with the last marker at 40 and a new one at 43 gives 9.
				if (markerNumber > markerLastNumber) {
					SingletonArray.ARRAY_TURNS.get(position).setMarkerLastNumber(String.valueOf(markerNumber));						
					SingletonArray.ARRAY_TURNS.get(position).setAnimationType(2);
					peopleInFront -= markerNumber - markerLastNumber;
					_Logs.SystemLog("Change number when out of Array", _Global.LOG_STATE);
				}				
			}

			// For "your turn" or a passed turn, both the estimate and the count are blanked.
			// Otherwise the recomputed count is stored.
			if (flagYourTurnOrTurnPassed == true) {
				SingletonArray.ARRAY_TURNS.get(position).setMarkerEstimateTime("-");
				SingletonArray.ARRAY_TURNS.get(position).setMarkerPeopleInFront("-");
			}else {
				SingletonArray.ARRAY_TURNS.get(position).setMarkerPeopleInFront(String.valueOf(peopleInFront));
			}				
		}
		reloadLayout();
	}

	private void updateMarkers() {
		// Only the ids that GetActiveQueuesId returns are queried.
		String[] queuesId = SingletonArray.GetActiveQueuesId();
		aTasks.GetMultiMarker(this, queuesId);        		
	}

	private void updateTimerToGetMarkers(int time) {
		// Posts without removing earlier posts, so callers stop the timer first when a chain may
		// already be running.
		handlerTimer.postDelayed(CheckMarkerRunnable, time);
	}

	///////////////////////////////////////////////// CALLBACK FUNCTION /////////////////////////////////////////////////

	private Runnable CheckMarkerRunnable = new Runnable() {
		@Override
		public void run() {
			_Logs.MessageLogs("checkMarkerRunnable", "----- Updating marker -----", "i", _Global.LOG_STATE);
			// Reposting before the request keeps the chain ticking every TIME ms whether or not a
			// request is sent.
			handlerTimer.postDelayed(CheckMarkerRunnable, TIME);
			// A request is sent only when the flag is set, and clearing it holds back further
			// requests until a 200 marker response re-arms it.
			if (_Global.FLAG_UPDATE) {
				_Logs.SystemLog("Update Marker & disable FLAG_UPDATE", _Global.LOG_STATE);
				_Global.FLAG_UPDATE = false;
				updateMarkers();
			}
			_Logs.MessageLogs("CheckMarkerRunnable", "---------------------------", "i", _Global.LOG_STATE);
		}
	};
}
