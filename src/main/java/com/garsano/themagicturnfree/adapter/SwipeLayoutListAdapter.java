/*
 * Turns a list of MultiTicketBusiness entries into a swipeable ListView, with entry 0 shown in a
 * separate expanded panel of the activity layout instead of as a normal row. Row 0 gets a
 * placeholder layout. Entries whose isEmpty is true get an "add turn" layout, and the rest get a
 * swipe row whose trash button opens the swipe to reveal a remove button that calls
 * ShowMultiTicket.removeTurn. Tapping a filled row swaps it into slot 0, reloads the ads for it
 * and calls notifyDataSetChanged, which re-fills the rows and the expanded panel; tapping an empty
 * row goes back to MainActivity. Each entry's pending animation type is played when it is bound
 * and then reset to -1, and the context must be an Activity, and a ShowMultiTicket for removals.
 */
package com.garsano.themagicturnfree.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.garsano.themagicturnfree.MainActivity;
import com.garsano.themagicturnfree.R;
import com.garsano.themagicturnfree.ShowMultiTicket;
import com.garsano.themagicturnfree._Global;
import com.garsano.themagicturnfree._Logs;
import com.garsano.themagicturnfree._Utility;
import com.garsano.themagicturnfree.data.AuthImageDownloader;
import com.garsano.themagicturnfree.data.MultiTicketBusiness;

import java.util.ArrayList;

/**
 * The backing list is kept as the same reference the caller passed, so the swaps done in
 * onItemClick change the caller's list as well.
 */
public class SwipeLayoutListAdapter extends BaseSwipeAdapter implements View.OnTouchListener, AdapterView.OnItemClickListener{
	
	
	///////////////////////////////////////////////////
	//Elements of Class
	///////////////////////////////////////////////////
	
	
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Layout resource for filled rows; it must contain a SwipeLayout with the id returned by
	 * getSwipeLayoutResourceId, or generateView fails on the cast or the listener call.
	 */
	private int layoutItem; 
	private ListView listView;
	
	/**
	 * Image view for URL-based ads, supplied by the caller; showAdsOrAdMob checks it for null
	 * before hiding it.
	 */
	private ImageView	adsView;
	/**
	 * Null until the first loadAdMob call, which replaces it with a new banner each time.
	 */
	private AdView		adMobView;
	
	private ArrayList<MultiTicketBusiness> arrayBusinesses;
	
	/**
	 * Both holders are replaced on every bind, so each refers only to the row or panel bound most
	 * recently.
	 */
	public SwipeListViewHolder 		holderListView;
	public SwipeExpandedHolder 		holderExpanded;
	
	/**
	 * Stops initializeExpandedHolder, which runs for every filled row bound, from reloading ads on
	 * each bind; the remove button clears it so the next bind loads ads for the new first entry.
	 */
	private boolean flagAdsShowed = false;
	
	/**
	 * Milliseconds, used by both startAnimation overloads; the delay of 0 starts animations at
	 * once.
	 */
	private long ANIMATION_DURATION = 500;
	private long ANIMATION_DELAY	= 0;

	
	///////////////////////////////////////////////////
	//Constructor
	///////////////////////////////////////////////////
	
	
	public SwipeLayoutListAdapter(Context context, int layoutItem, ListView listView, ImageView IvAds, ArrayList<MultiTicketBusiness> arrayBusinesses){
		this.context 		= context;
		this.layoutItem  	= layoutItem;
		this.listView		= listView;
		this.adsView		= IvAds;
		this.arrayBusinesses= arrayBusinesses;
		this.inflater 		= LayoutInflater.from(context);
		
		// Only called for its side effect; the returned instance is not kept.
		_Global.getInstance();
		
	}
	
	
	
	
	
	///////////////////////////////////////////////////
	//Inherent methods
	///////////////////////////////////////////////////
	
	
	
	public int getCount() {
		// Counts entry 0 too, even though its data is shown in the expanded panel and its row is
		// only a placeholder.
		return arrayBusinesses.size();
	}

	
	public Object getItem(int position) {
		return arrayBusinesses.get(position);
	}

	
	public long getItemId(int position) {
		// The id is the position, so ids move with the entries when onItemClick swaps them.
		return position;
	}

	/**
	 * The three row layouts of generateView, so that the list recycles a row only into one of
	 * its own kind. */
	@Override
	public int getViewTypeCount() {
		// Matches the three layouts chosen in generateView and the three values from
		// getItemViewType.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// Follows the same order as generateView: position 0 is type 0 whatever its data, so for
		// example position 0 with an empty entry gives 0, position 3 with an empty entry gives 1,
		// and position 3 with a filled entry gives 2.
		return position == 0 ? 0 : arrayBusinesses.get(position).isEmpty() ? 1 : 2;
	}

	
	/**
	 * IMPORTANT
	 * Elements in this method load only once; 
	 * WHY? because is created only once so we must separate the initialization of View elements from "fillValues()" */
	public View generateView(int position, ViewGroup parent) {
		View v;
		
		
		// Position 0 is tested before isEmpty, so the first slot always gets the placeholder
		// layout.
		if(position == 0){
			v = inflater.inflate(R.layout.show_multi_ticket_null_item, null);
		}else if(arrayBusinesses.get(position).isEmpty()){
			v = inflater.inflate(R.layout.show_multi_ticket_empty_item, null);
			setCustomFontsEmptyItem(v);
		}else{
			v = inflater.inflate(layoutItem, null);
			// Looked up through getSwipeLayoutResourceId, so the filled-row layout must declare
			// that id.
			SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(position));

			// Added only when the view is created, so a recycled row does not gather extra
			// listeners.
			swipeLayout.addSwipeListener(new SimpleSwipeListener() {
				@Override
				public void onOpen(SwipeLayout layout) {
					// Plays the Tada effect on the revealed trash view 100 ms after the swipe
					// finishes opening.
					YoYo.with(Techniques.Tada)
					.duration(500)
					.delay(100)
					.playOn(layout.findViewById(R.id.trash));
				}
			});
		}

		return  v;
	}

	
	/**
	 * Elements in this method load with every scroll in the view. 
	 * Separate elements with "if" statements, where be idle for each position */
	@Override
	public void fillValues(int position, View convertView) {

		// The empty-row branch binds only the add-turn view and never touches the expanded panel.
		if(arrayBusinesses.get(position).isEmpty()){
			initializeListViewHolder(inflater.inflate(R.layout.show_multi_ticket_empty_item, null), position, 0);
		}else{
			// Row 0 gets no row holder; its data is bound through initializeExpandedHolder
			// instead.
			if(position== 0){
				inflater.inflate(R.layout.show_multi_ticket_null_item, null);
			}else{					
				initializeListViewHolder(convertView, position, 1);
			}

			// Runs for every filled row bound, so after a swap and notifyDataSetChanged the panel
			// shows whatever entry now sits at index 0.
			initializeExpandedHolder();
		}
		
	}

	
	@Override
	public int getSwipeLayoutResourceId(int position) {
		// Every filled row uses the same id for its swipe layout, whatever its position.
		return R.id.swipe;
	}

	/**
	 * Initializes the "Expanded Holder" with the first business */
	public void initializeExpandedHolder(){

		/**
		 * The expanded view elements belong to the activity layout,
		 * not to the list rows, so they are looked up from the content view.
		 * */
		final View rootView = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);

		// A new holder on each call; its views are looked up again in the activity's content view
		// each time.
		holderExpanded = new SwipeExpandedHolder();
		
		holderExpanded.layoutBackground     = (RelativeLayout) rootView.findViewById(R.id.RelativeLayout_BackgroundExpanded);
		holderExpanded.layoutTicketInfo	    = (RelativeLayout) rootView.findViewById(R.id.Relative_TicketInfo);
		holderExpanded.layoutPeopleInFront  = (RelativeLayout) rootView.findViewById(R.id.Relative_PeopleInFrontExpanded);
		holderExpanded.layoutEstimateTime   = (RelativeLayout) rootView.findViewById(R.id.Relative_EstimateTimeExpanded);
		
		holderExpanded.layoutMarker         = (LinearLayout) rootView.findViewById(R.id.LinearLayout_MarkerInfoExpanded);
		holderExpanded.layoutNotification   = (LinearLayout) rootView.findViewById(R.id.LinearLayout_NotificationExpanded);

		holderExpanded.businessName         = (TextView) rootView.findViewById(R.id.tv_BusinessNameExpanded);
		holderExpanded.queueName	        = (TextView) rootView.findViewById(R.id.tv_QueueNameExpanded);
		holderExpanded.txtYourTurn	        = (TextView) rootView.findViewById(R.id.text_YourTurn);
		holderExpanded.number 		        = (TextView) rootView.findViewById(R.id.tv_NumberExpanded);
		holderExpanded.peopleInFront        = (TextView) rootView.findViewById(R.id.tv_PeopleInFrontExpanded);
		holderExpanded.estimateTime		    = (TextView) rootView.findViewById(R.id.tv_EstimateTimeExpanded);
		holderExpanded.notification		    = (TextView) rootView.findViewById(R.id.tv_NotificationExpanded);

		holderExpanded.ivTicket 	        = (ImageView) rootView.findViewById(R.id.iv_Ticket);

		holderExpanded.openRemoveTurn       = (ImageButton) rootView.findViewById(R.id.ib_TrashExpanded);
		holderExpanded.confirmRemoveTurn    = (Button) rootView.findViewById(R.id.btn_ConfirmRemove);

		
		/* Check if business sends a animate message and no marker info */
		if(arrayBusinesses.get(0).getNotificationMessage() != null){
			holderExpanded.layoutMarker.setVisibility(View.GONE);
			holderExpanded.layoutNotification.setVisibility(View.VISIBLE);

			holderExpanded.notification.setText(arrayBusinesses.get(0).getNotificationMessage());
			
			// bringToFront makes the visible block draw above its sibling, and invalidate asks for
			// a redraw with the new order.
			holderExpanded.layoutNotification.bringToFront();
			holderExpanded.layoutNotification.invalidate();
			
		}else{
			holderExpanded.layoutMarker.setVisibility(View.VISIBLE);
			holderExpanded.layoutNotification.setVisibility(View.GONE);

			holderExpanded.layoutMarker.bringToFront();
			holderExpanded.layoutMarker.invalidate();
		}

		
		setCustomFontsExpandableLayout();
		// Passes a null row view: for entry 0 startAnimation only animates the given views, and
		// for type 2 at position 0 it uses BounceInUp on them, so the row view is never read.
		checkAnimation(null, holderExpanded.notification, holderExpanded.peopleInFront, holderExpanded.estimateTime, 0);
		
		
		// Ads load only on the first bind after the flag is cleared, not on every scroll.
		if(!flagAdsShowed){
			flagAdsShowed = true;
			showAdsOrAdMob(0);
		}

		holderExpanded.businessName.setText(arrayBusinesses.get(0).businessName);
		holderExpanded.queueName.setText(arrayBusinesses.get(0).getQueueName());				
		// The letter prefix, or an empty string when it is null, goes in front of the queue
		// number; a letter "A" and number 12 read as "A12".
		holderExpanded.number.setText((arrayBusinesses.get(0).getQueueLetterNumber() != null ? arrayBusinesses.get(0).getQueueLetterNumber() : "") + arrayBusinesses.get(0).getQueueNumber());
		holderExpanded.peopleInFront.setText(arrayBusinesses.get(0).getMarkerPeopleInFront()); 
		holderExpanded.estimateTime.setText(arrayBusinesses.get(0).getMarkerEstimateTime());

		// Opens the swipe of the first item included in the activity layout, which reveals the
		// confirm button.
		holderExpanded.openRemoveTurn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_Logs.SystemLog("Click", _Global.LOG_STATE);
				((SwipeLayout) rootView.findViewById(R.id.include_FirstItem)).open(true);
			}
		});

		holderExpanded.confirmRemoveTurn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cleared before the removal so that the next panel bind loads ads for the entry
				// that becomes first.
				flagAdsShowed = false;
				((ShowMultiTicket) context).removeTurn(arrayBusinesses.get(0).getBusinessName(), 
						arrayBusinesses.get(0).getQueueName(),arrayBusinesses.get(0).getQueueId(), 0);
			}
		});
		
	}
	
	/**
	 * Initializes the "List View Holder" of a row */
	public void initializeListViewHolder(View convertView, final int position, int opc){
		
		// A fresh holder on each bind; listeners below capture this call's position, not the
		// holder.
		holderListView = new SwipeListViewHolder();
		
		// opc 0 is the add-turn layout, which only needs its one container and gets no listeners
		// or data.
		if(opc==0){
			
			holderListView.layoutAddTurn      = (LinearLayout) convertView.findViewById(R.id.layout_AddTurn);
			
		}else{
			
			holderListView.layoutNames        = (LinearLayout) convertView.findViewById(R.id.layout_Names);

			holderListView.businessName       = (TextView) convertView.findViewById(R.id.tv_BusinessNameItem);
			holderListView.queueName          = (TextView) convertView.findViewById(R.id.tv_QueueNameItem);
			holderListView.number 		      = (TextView) convertView.findViewById(R.id.tv_NumberItem);
			holderListView.peopleInFront      = (TextView) convertView.findViewById(R.id.tv_PeopleInFrontItem);
			holderListView.estimateTime       = (TextView) convertView.findViewById(R.id.tv_EstimateTimeItem);
			holderListView.notification       = (TextView) convertView.findViewById(R.id.tv_NotificationItem);

			holderListView.openRemoveTurn 	  = (ImageButton) convertView.findViewById(R.id.ib_TrashItem);
			holderListView.confirmRemoveTurn  = (Button) convertView.findViewById(R.id.btn_ConfirmRemove);



			/* Check if business sends a animate message and no marker info */
			if(arrayBusinesses.get(position).getNotificationMessage() != null){
				holderListView.businessName.setVisibility(View.GONE);
				holderListView.notification.setVisibility(View.VISIBLE);
				holderListView.notification.setText(arrayBusinesses.get(position).getNotificationMessage());
			}else{
				holderListView.businessName.setVisibility(View.VISIBLE);
				holderListView.notification.setVisibility(View.GONE);
			}

			setCustomFontsList();
			// Passes the row view, because for animation type 2 at positions other than 0
			// startAnimation flips the whole row.
			checkAnimation(convertView, holderListView.notification, holderListView.peopleInFront, holderListView.estimateTime, position);

			holderListView.businessName.setText(arrayBusinesses.get(position).getBusinessName());
			holderListView.queueName.setText(arrayBusinesses.get(position).getQueueName());

			// The letter is used only when it is non-null and non-empty; otherwise only the queue
			// number is shown.
			if(arrayBusinesses.get(position).getQueueLetterNumber() != null && !arrayBusinesses.get(position).getQueueLetterNumber().equals("")){
				holderListView.number.setText(arrayBusinesses.get(position).getQueueLetterNumber() + arrayBusinesses.get(position).getQueueNumber());
			}else{
				holderListView.number.setText(arrayBusinesses.get(position).getQueueNumber());			
			}
			
			holderListView.peopleInFront.setText(arrayBusinesses.get(position).getMarkerPeopleInFront());
			holderListView.estimateTime.setText(arrayBusinesses.get(position).getMarkerEstimateTime());

			// Converts the adapter position to a visible-child index: position 5 with first
			// visible position 3 gives child 2. The position is fixed when the row is bound.
			holderListView.openRemoveTurn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((SwipeLayout) listView.getChildAt(position - listView.getFirstVisiblePosition())).open(true);
				}
			});

			// Removes the entry at the position captured when this row was bound, passing that
			// index to removeTurn.
			holderListView.confirmRemoveTurn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((ShowMultiTicket) context).removeTurn(arrayBusinesses.get(position).getBusinessName(),
							arrayBusinesses.get(position).getQueueName(),
							arrayBusinesses.get(position).getQueueId(),
							position);

				}
			});
		}
	}

	

	
	///////////////////////////////////////////////////
	//Methods
	///////////////////////////////////////////////////


	
	/**
	 * Do animation only in bottom holder of items
	 * */
	private void animationInExpandedView() {
		
		// All seven animations start together with no delay and run for 500 ms, so the panel's
		// parts drop, slide and bounce in at the same time.
		YoYo.with(Techniques.DropOut)
		.duration(500)
		.delay(0)
		.interpolate(new BounceInterpolator())
		.playOn(holderExpanded.businessName);

		YoYo.with(Techniques.DropOut)
		.duration(500)
		.delay(0)
		.interpolate(new BounceInterpolator())
		.playOn(holderExpanded.queueName);

		YoYo.with(Techniques.SlideInUp)
		.duration(500)
		.delay(0)
		.interpolate(new LinearInterpolator())
		.playOn(holderExpanded.ivTicket);

		YoYo.with(Techniques.SlideInUp)
		.duration(500)
		.delay(0)
		.interpolate(new LinearInterpolator())
		.playOn(holderExpanded.layoutTicketInfo);

		YoYo.with(Techniques.SlideInLeft)
		.duration(500)
		.delay(0)
		.interpolate(new LinearInterpolator())
		.playOn(holderExpanded.layoutPeopleInFront);

		YoYo.with(Techniques.SlideInRight)
		.duration(500)
		.delay(0)
		.interpolate(new LinearInterpolator())
		.playOn(holderExpanded.layoutEstimateTime);

		YoYo.with(Techniques.SlideInRight)
		.duration(500)
		.delay(0)
		.interpolate(new LinearInterpolator())
		.playOn(holderExpanded.notification);

	}

	/**
	 * Plays the pending animation of an item (with sound and vibration for the first one) and resets it */
	private void checkAnimation(View rowView, View textNotification, View peopleInFront, View estimateTime, int position){
		// Types 0 and 1 drop the notification in with Landing, type 2 animates both marker values,
		// type 3 shakes the notification, and any other value, including the reset value -1, plays
		// nothing. Only entry 0 adds sound and vibration.
		if(arrayBusinesses.get(position).getAnimationType() == 0){
			startAnimation(rowView, textNotification, position, 1);
			
			if(position == 0){
				/** {Delay, time vibrated, time paused, time vibrated, time paused ......,n times} */
				long[] vibrationPattern={0, 600, 300, 600, 300, 600, 300, 600};
				playSoundAndVibrate(R.raw.alarm, vibrationPattern);
			}
		}

		if(arrayBusinesses.get(position).getAnimationType() == 1){
			startAnimation(rowView, textNotification, position, 1);
			
			if(position == 0){
				/** {Delay, time vibrated, time paused, time vibrated, time paused ......,n times} */
				long[] vibrationPattern={0, 500};
				playSoundAndVibrate(R.raw.change_number, vibrationPattern);
			}
		}

		if(arrayBusinesses.get(position).getAnimationType() == 2){
			startAnimation(rowView, peopleInFront, position, 2);
			startAnimation(rowView, estimateTime, position, 2);
			
			if(position == 0){
				/** {Delay, time vibrated, time paused, time vibrated, time paused ......,n times} */
				long[] vibrationPattern={0, 500};
				playSoundAndVibrate(R.raw.change_number, vibrationPattern);
			}
		}


		if(arrayBusinesses.get(position).getAnimationType() == 3){
			startAnimation(rowView, textNotification, position, 3);
		}

		/* Reset animation */
		arrayBusinesses.get(position).setAnimationType(-1);
	}
	
	/**
	 * Creates the AdMob banner inside the activity's ad container and loads it
	 * */
	private void loadAdMob(){
		
		// The context is cast to an Activity, so this adapter only works when built with one.
		final Activity activity = (Activity) context;
		// The banner is added to the activity's FrameLayout_AdView container, not to a list row.
		// Each call replaces the AdView in it with a new one.
		final FrameLayout layoutAdMob = (FrameLayout) activity.
				getWindow().getDecorView().findViewById(R.id.FrameLayout_AdView);

		// Create an ad.
		adMobView = new AdView(activity, AdSize.SMART_BANNER, _Global.AD_UNIT_ID);
		// Puts the banner at the bottom centre of its container.
		adMobView.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
		
		// Listener
		adMobView.setAdListener(new AdListener() {
			
			@Override
			public void onReceiveAd(Ad ad) {
				// The container is shown and slid in only once an ad actually arrives; a failed
				// request is only logged.
				layoutAdMob.setVisibility(View.VISIBLE);
				startAnimation(layoutAdMob, "IN");
			}

			@Override
			public void onPresentScreen(Ad ad) {
			}
			
			@Override
			public void onLeaveApplication(Ad ad) {
			}

			@Override
			public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
				_Logs.MessageLogs("onFailedToReceiveAd", 
						"Ad: " + ad + " /ErrorCode: " + errorCode, "e", _Global.LOG_STATE);
			}

			@Override
			public void onDismissScreen(Ad ad) {
			}
		});
		
		
		// Drops any earlier banner before adding the new one, so the container holds a single
		// AdView.
		layoutAdMob.removeAllViews();
		layoutAdMob.addView(adMobView); // Add  elements
		// Initiate a generic request to load it with an ad.
		AdRequest adRequest = new AdRequest();
		
		/* Request test ads when running on the emulator */
		if(_Global.ADMOB_MODE_EMULATOR){
			// Test ads are requested only when _Global.ADMOB_MODE_EMULATOR is set.
			adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
		}
		
		// The request is asynchronous; the result reaches the listener above.
		adMobView.loadAd(adRequest);
		
	}

	/**
	 * Load Dynamic Ads */
	private void loadAds(String imageUri){
		
		final DisplayImageOptions displayOptions;
		final ImageLoaderConfiguration configuration; 
		final ImageLoader imageLoader = ImageLoader.getInstance();
		
		// An empty URI loads nothing; showAdsOrAdMob already passes only non-empty URLs.
		if(!imageUri.isEmpty()){
			
			_Logs.SystemLog("loadAds - imageUri: " + imageUri, _Global.LOG_STATE);

			// Images are cached on disk but not in memory. RGB_565 uses 2 bytes per pixel instead
			// of the 4 of ARGB_8888, and the image fades in over 300 ms.
			displayOptions = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(true)
			.cacheOnDisk(true)
			.cacheInMemory(false)
			.resetViewBeforeLoading(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.bitmapConfig(Bitmap.Config.RGB_565) 
			.considerExifParams(true)
			.displayer(new FadeInBitmapDisplayer(300))
			.build();

			// The configuration is built on every call but only takes effect on the first one,
			// before ImageLoader is initialised.
			configuration = new ImageLoaderConfiguration.Builder(this.context)
			.threadPoolSize(1)
			.denyCacheImageMultipleSizesInMemory()
			.imageDownloader(new AuthImageDownloader(this.context, 10000, 10000))
			.memoryCacheSize(10 * 1024 * 1024) //10MB
			.memoryCache(new UsingFreqLimitedMemoryCache(2000000))
			.memoryCacheExtraOptions(1024, 1024)
			.discCacheExtraOptions(1024, 1024, null)
			.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
			.build();

			// Initialize ImageLoader with configuration. Do it once.
			if(!imageLoader.isInited()) {
				imageLoader.init(configuration);
			}

			// Load and display image.
			imageLoader.displayImage(imageUri, adsView, 
					displayOptions, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override 
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// Stays null for any fail type the switch does not list, and the log then
					// shows "null".
					String message = null;
					switch (failReason.getType()) {

					case IO_ERROR:
						message = context.getString(R.string.message_error_io);
						break;

					case DECODING_ERROR:
						message = context.getString(R.string.message_error_decoding);
						break;

					case NETWORK_DENIED:
						message = context.getString(R.string.message_error_network_denied);
						break;

					case OUT_OF_MEMORY:
						message = context.getString(R.string.message_error_oom);
						break;

					case UNKNOWN:
						message = context.getString(R.string.message_error_unknown);
						break;
					}
					_Logs.SystemLog("Error in load image: " + message, _Global.LOG_STATE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// The ad view is made visible and slid in only after the image has loaded.
					adsView.setVisibility(View.VISIBLE);
					startAnimation(view, "IN");
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}
			}, new ImageLoadingProgressListener() {
				@Override
				public void onProgressUpdate(String imageUri, View view, int current, int total) {

				}
			});
		}
		
	}



	/**
	 * Plays the given sound resource and vibrates with the given pattern */
	private void playSoundAndVibrate(int fileName, long[] vibrationPattern){

		// A new player is created for each alert, with its sound taken from the given raw
		// resource.
		final MediaPlayer sound = MediaPlayer.create(context, fileName);
		final Vibrator vibration = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		// Each alert has its own player, released once its sound ends
		sound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Frees the player once its sound ends, because no other reference to it is kept.
				mp.release();
			}
		});

		if (sound.isPlaying()) {
			sound.stop();
		}else{
			try {
				// Both channels play at 60% of full volume.
				sound.setVolume(0.6f, 0.6f);
				sound.start ();

				/** {
				 * Delay, time vibrated, time paused, time vibrated, time paused ......,n times} 
				 * repeat = -1 (no repeat) */
				vibration.vibrate(vibrationPattern, -1);

			}catch (IllegalStateException e){
				// A player in the wrong state only prints the stack trace, so the alert is skipped
				// without stopping the bind.
				e.printStackTrace();

			}
		}
	}

	
	/**
	 * Set Custom Fonts */
	private void setCustomFontsEmptyItem(View view){
		
		// Both texts of the add-turn layout use the same black font.
		TextView textAdd = (TextView) view.findViewById(R.id.text_Add);
		TextView textTurn = (TextView) view.findViewById(R.id.text_Turn);

		_Utility.setFont(context, textAdd, _Global.FONT_BRANDON_BLACK);
		_Utility.setFont(context, textTurn, _Global.FONT_BRANDON_BLACK);
		
	}
	
	/**
	 * Applied on every panel bind, because the holder's views are looked up again each time.
	 */
	private void setCustomFontsExpandableLayout(){
		_Utility.setFont(context, holderExpanded.businessName, 	_Global.FONT_BRANDON_BLACK);
		_Utility.setFont(context, holderExpanded.queueName, 	_Global.FONT_BRANDON_MEDIUM);
		_Utility.setFont(context, holderExpanded.txtYourTurn, 	_Global.FONT_BRANDON_MEDIUM);

		_Utility.setFont(context, holderExpanded.number, 		_Global.FONT_BRANDON_BLACK);
		_Utility.setFont(context, holderExpanded.peopleInFront, _Global.FONT_PTSANS_BOLD);
		_Utility.setFont(context, holderExpanded.estimateTime, 	_Global.FONT_PTSANS_BOLD);
		_Utility.setFont(context, holderExpanded.notification, 	_Global.FONT_BRANDON_BLACK);
	}

	/**
	 * Uses the views of the holder filled just before, so it must follow the findViewById calls in
	 * initializeListViewHolder.
	 */
	private void setCustomFontsList(){
		_Utility.setFont(context, holderListView.businessName, 	_Global.FONT_BRANDON_BLACK);
		_Utility.setFont(context, holderListView.queueName, 	_Global.FONT_BRANDON_MEDIUM);
		_Utility.setFont(context, holderListView.number, 		_Global.FONT_BRANDON_BLACK);
		_Utility.setFont(context, holderListView.peopleInFront, _Global.FONT_PTSANS_BOLD);
		_Utility.setFont(context, holderListView.estimateTime, 	_Global.FONT_PTSANS_BOLD);
		_Utility.setFont(context, holderListView.notification, 	_Global.FONT_BRANDON_BLACK);
	}

	/**
	 * A null or empty ad URL leaves any ad already on screen as it is.
	 */
	private void showAdsOrAdMob(int position) {
		
		/* Get url in each business for ads image */
		String adsURL = arrayBusinesses.get(position).getUrlAds();
		
		if(adsURL != null && adsURL.length() != 0){
			
			// Slides the image ad out and hides it before a new ad is loaded.
			if(adsView != null && adsView.getVisibility() == View.VISIBLE){
				_Logs.SystemLog("Hide adsView", _Global.LOG_STATE);
				
				startAnimation(adsView, "OUT");

				adsView.setVisibility(View.GONE);
			}

			if(adMobView != null && adMobView.getVisibility() == View.VISIBLE){
				_Logs.SystemLog("Hide adMobView", _Global.LOG_STATE);
				
				startAnimation(adMobView, "OUT");
				
				adMobView.setVisibility(View.GONE);
				// Clears the banner's children as well as hiding it; loadAdMob then builds a new
				// banner.
				adMobView.removeAllViews();
			}
			
			/* If URL is "FREE" load AdMobView */
			if(adsURL.equals("FREE")){
				_Logs.SystemLog("showAds - Free account", _Global.LOG_STATE);

				loadAdMob();

			}else{
				_Logs.SystemLog("showAds - NOT Free account", _Global.LOG_STATE);

				loadAds(adsURL);
			}
		}
	}

	/**
	 * Types 1, 3 and 4 animate the given view. Type 2 animates that view only at position 0; at
	 * other positions it flips rowView and does not use view.
	 */
	private void startAnimation(View rowView, View view, int position, int anitmationType){
		
		if(anitmationType == 1)
			YoYo.with(Techniques.Landing)
			.duration(ANIMATION_DURATION)
			.delay(ANIMATION_DELAY)
			.interpolate(new LinearInterpolator())
			.playOn(view);

		if(anitmationType == 2){
			if(position==0){
				YoYo.with(Techniques.BounceInUp)
				.duration(ANIMATION_DURATION)
				.delay(ANIMATION_DELAY)
				.interpolate(new BounceInterpolator())
				.playOn(view);		

			}else{
				YoYo.with(Techniques.FlipInX)
				.duration(ANIMATION_DURATION)
				.delay(ANIMATION_DELAY)
				.interpolate(new LinearInterpolator())
				.playOn(rowView);		
			}
		}
		
		if(anitmationType == 3)
			YoYo.with(Techniques.Shake)
			.duration(ANIMATION_DURATION)
			.delay(ANIMATION_DELAY)
			.interpolate(new LinearInterpolator())
			.playOn(view);
		
		if(anitmationType == 4)
			YoYo.with(Techniques.FlipInX)
			.duration(ANIMATION_DURATION)
			.delay(ANIMATION_DELAY)
			.interpolate(new LinearInterpolator())
			.playOn(view);
		
	}

	
	/**
	 * The type must be "IN" or "OUT"; any other string plays nothing.
	 */
	private void startAnimation(View view, String type){
		
		if(type.equals("IN"))
			YoYo.with(Techniques.SlideInLeft)
			.duration(ANIMATION_DURATION)
			.delay(ANIMATION_DELAY)
			.interpolate(new LinearInterpolator())
			.playOn(view);

		if(type.equals("OUT"))
			YoYo.with(Techniques.SlideOutLeft)
			.duration(ANIMATION_DURATION)
			.delay(ANIMATION_DELAY)
			.interpolate(new LinearInterpolator())
			.playOn(view);	}
	
	
	
	///////////////////////////////////////////////////
	//Listeners
	///////////////////////////////////////////////////

	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the event unconsumed, so it still reaches the list and the swipe
		// handling.
		Log.e("ListView", "OnTouch");
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		
		// Clicking filled position 3 swaps entries 0 and 3: the panel then shows the former entry
		// 3 and row 3 shows the former first entry. Ads are reloaded for the new first entry, and
		// notifyDataSetChanged rebinds every row and the panel.
		if(!arrayBusinesses.get(position).isEmpty()){
			MultiTicketBusiness temp = arrayBusinesses.get(0);
			arrayBusinesses.set(0, arrayBusinesses.get(position));
			arrayBusinesses.set(position, temp);

			showAdsOrAdMob(0);
			notifyDataSetChanged();
			
			/* Make animation in expanded view when user click other item in list */
			animationInExpandedView();
			
		}else{			
			// An empty row opens MainActivity and finishes this activity, so the user does not
			// come back to it with Back.
			context.startActivity(new Intent(context, MainActivity.class));
			((Activity) context).finish();
		}
	}
	
	
	
	
	
	
	///////////////////////////////////////////////////
	//Class View Holder
	///////////////////////////////////////////////////
	
	
	
	public class  SwipeListViewHolder{

		/**
		 * layoutAddTurn is filled only for add-turn rows; the other fields are filled only for
		 * ticket rows.
		 */
		public LinearLayout layoutAddTurn, layoutNames;
		
		public TextView businessName, queueName, number;
		public TextView peopleInFront, estimateTime;
		public TextView notification;

		public ImageButton	openRemoveTurn;
		public Button		confirmRemoveTurn;
	}

	
	/**
	 * Its views belong to the activity layout, not to a list row, and initializeExpandedHolder
	 * fills them again on every bind.
	 */
	public class SwipeExpandedHolder{
		
		public RelativeLayout layoutBackground;
		public RelativeLayout layoutTicketInfo; 
		public RelativeLayout layoutPeopleInFront; 
		public RelativeLayout layoutEstimateTime;

		public LinearLayout	layoutMarker, layoutNotification;

		public TextView		businessName, queueName;
		public TextView		peopleInFront, estimateTime;
		public TextView		notification;
		public TextView		txtYourTurn, number;

		public ImageView	ivTicket;

		public ImageButton 	openRemoveTurn;
		public Button		confirmRemoveTurn;

	}

}
