/*
 * Shows a seven-page swipeable tutorial. The ViewPager's adapter chooses Spanish or English image
 * URIs from the device language, and a caption TextView is filled from a parallel array of HTML
 * strings while the pager scrolls. Each page's image is loaded through the Universal Image Loader
 * singleton, which is initialized on first use. A circle indicator mirrors the pager and passes
 * page changes to the adapter, which sends an analytics event when the last page is selected. The
 * skip button saves a tutorial-shown flag and opens MainActivity.
 */
package com.garsano.themagicturnfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Locale;

public class ShowTutorial extends Activity {

	private TextView tvInstructions;
	private Button btnSkipIntro;

	private float density;

	private ViewPager mPager;
	private MyPagerAdapter mPagerAdapter;
	
	private String drawable = "drawable://";
	/**
	 * Resource ids in page order: index n of the image array built from these must match index n
	 * of arrayTexts.
	 */
	private int IMAGE_TUTORIAL_1_ES = R.drawable.background_tuto_1_es;
	private int IMAGE_TUTORIAL_2_ES = R.drawable.background_tuto_2_es;
	private int IMAGE_TUTORIAL_3_ES = R.drawable.background_tuto_3_es;
	private int IMAGE_TUTORIAL_4_ES = R.drawable.background_tuto_4_es;
	private int IMAGE_TUTORIAL_5_ES = R.drawable.background_tuto_5_es;
	private int IMAGE_TUTORIAL_6_ES = R.drawable.background_tuto_6_es;
	private int IMAGE_TUTORIAL_7_ES = R.drawable.background_tuto_7_es;
	private int IMAGE_TUTORIAL_1_EN = R.drawable.background_tuto_1_en;
	private int IMAGE_TUTORIAL_2_EN = R.drawable.background_tuto_2_en;
	private int IMAGE_TUTORIAL_3_EN = R.drawable.background_tuto_3_en;
	private int IMAGE_TUTORIAL_4_EN = R.drawable.background_tuto_4_en;
	private int IMAGE_TUTORIAL_5_EN = R.drawable.background_tuto_5_en;
	private int IMAGE_TUTORIAL_6_EN = R.drawable.background_tuto_6_en;
	private int IMAGE_TUTORIAL_7_EN = R.drawable.background_tuto_7_en;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.show_tutorial_pager);
		// Order matters: initialize finds tvInstructions and btnSkipIntro, and setCustomFonts
		// dereferences them.
		initialize();
		setCustomFonts();

	} // End onCreate

	/**
	 * Uses easyTracker assigned in initialize; label and value may be null, as in the completion
	 * event.
	 */
	private void analyticsEvent(String category, String action, String label, Long value){
		easyTracker.send(MapBuilder
			      .createEvent(category, // Event category
			                   action,  // Action
			                   label,  // Label
			                   value)   // Value
			      .build());
	}

	private void initialize() {
		_Global.getInstance();
		// Two-letter language code of the default locale, kept in the shared global and passed to
		// the adapter to pick the image set.
		_Global.LANGUAGE = Locale.getDefault().getLanguage();

		// Assigned here in onCreate, which runs before onStart and onStop, so both lifecycle
		// methods see a non-null tracker.
		easyTracker = EasyTracker.getInstance(this);

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
	    density = displayMetrics.density;

		tvInstructions = (TextView) findViewById(R.id.tv_Instructions);
		btnSkipIntro = (Button) findViewById(R.id.btn_SkipIntro);

		mPager = (ViewPager) findViewById(R.id.pager);
		mPagerAdapter = new MyPagerAdapter(_Global.LANGUAGE);
		mPager.setAdapter(mPagerAdapter);

		CirclePageIndicator circleIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		circleIndicator.setViewPager(mPager);
		// Radius of 8 dp converted to pixels, for example density 2.0 gives 16 px and density 1.5
		// gives 12 px.
		circleIndicator.setRadius(8 * density);
		// Set after setViewPager so the adapter receives the scroll and selection callbacks it
		// uses for captions and the completion event.
		circleIndicator.setOnPageChangeListener(mPagerAdapter);

		btnSkipIntro.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flag is saved before navigating; finish removes this screen so back does not
				// return to the tutorial.
				_Utility.setTutorialShowedInShared(ShowTutorial.this, true);

				Intent intent = new Intent(ShowTutorial.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});

	} // end initialize

	// Google analytics
	private EasyTracker easyTracker;

	/******************************************************/
	// UNIVERSAL IMAGE LOADER configuration

	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	@SuppressWarnings("deprecation")
	private void loadImageLoader(String pathImg, ImageView imageView) {

		// Called once per page from instantiateItem, so options and config are rebuilt on every
		// page, but init below runs only while the singleton is not yet initialized.
		imageLoader = ImageLoader.getInstance();

		// Disk and memory caching are off, so each recreated page decodes its drawable again;
		// RGB_565 stores two bytes per pixel instead of four.
		options = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
		.cacheOnDisk(false)
		.cacheInMemory(false)
		.resetViewBeforeLoading(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.RGB_565) // qualitat i memoria.
		.considerExifParams(true)
		.displayer(new FadeInBitmapDisplayer(300))
		.build();

		// One loader thread means page images decode one after another rather than in parallel.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
		.threadPoolSize(1)
		.denyCacheImageMultipleSizesInMemory()
		.memoryCacheSize(10 * 1024 * 1024)
		.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1000 * 1000)) // Calcula la cache amb la freqüència de l'ús.
		.memoryCacheExtraOptions(1024, 1024)
		.discCacheExtraOptions(1024, 1024, null)
		.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
		.build();

		// Only the first call initializes; later calls reuse the existing configuration and only
		// display.
		if (imageLoader != null && imageLoader.isInited() == false) {
			_Logs.SystemLog("Initialize imageLoader", _Global.LOG_STATE);
			imageLoader.init(config);
		}

		imageLoader.displayImage(pathImg, imageView, options, new SimpleImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {


			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				// Maps the failure type to a localized message that is only logged; a type not
				// listed leaves message null, so the log shows "null".
				String message = null;
				switch (failReason.getType()) {
				case IO_ERROR:
					message = getString(R.string.message_error_io);
					break;
				case DECODING_ERROR:
					message = getString(R.string.message_error_decoding);
					break;
				case NETWORK_DENIED:
					message = getString(R.string.message_error_network_denied);
					break;
				case OUT_OF_MEMORY:
					message = getString(R.string.message_error_oom);
					break;
				case UNKNOWN:
					message = getString(R.string.message_error_unknown);
					break;
				}
				_Logs.SystemLog("Error in load image: " + message, _Global.LOG_STATE);

			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {


			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {


			}

		}, new ImageLoadingProgressListener() {

			@Override
			public void onProgressUpdate(String imageUri, View view, int current, int total) {


			}
		});




	} // End loadImageLoader

	// END UNIVERSAL IMAGE LOADER
	/******************************************************/

	private void setCustomFonts() {
		_Utility.setFont(this, tvInstructions, _Global.FONT_PTSANS_BOLD);
		_Utility.setFontButton(this, btnSkipIntro, _Global.FONT_PTSANS_BOLD);
	}

	@Override
	protected void onStart() {
		super.onStart();

		easyTracker.set(Fields.SCREEN_NAME, getString(R.string.analytics_tuto));
		easyTracker.send(MapBuilder.createAppView().build());

	}

	@Override
	protected void onStop() {
		super.onStop();
		easyTracker.activityStop(this);
	}

	/**
	 * Serves page views and also listens for page changes, because it holds arrayTexts that the
	 * caption needs.
	 */
	private class MyPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

		private LayoutInflater inflater;
		private String[] arrayImages;
		private String[] arrayTexts;
		private View view;
		private ImageView ivTutorial;


		/**
		 * Only the exact code "es" picks Spanish; every other language, including an empty string,
		 * gets the English images.
		 */
		public MyPagerAdapter(String language) {

			// Depending on the user's language, it uses images in spanish or english.
			if (language.equals("es")) {
				_Logs.SystemLog("Show tutorial in ES", _Global.LOG_STATE);
				arrayImages = new String[] {
						drawable+IMAGE_TUTORIAL_1_ES,
						drawable+IMAGE_TUTORIAL_2_ES,
						drawable+IMAGE_TUTORIAL_3_ES,
						drawable+IMAGE_TUTORIAL_4_ES,
						drawable+IMAGE_TUTORIAL_5_ES,
						drawable+IMAGE_TUTORIAL_6_ES,
						drawable+IMAGE_TUTORIAL_7_ES
				};

			} else {
				_Logs.SystemLog("Show tutorial in EN", _Global.LOG_STATE);

				arrayImages = new String[] {
						drawable+IMAGE_TUTORIAL_1_EN,
						drawable+IMAGE_TUTORIAL_2_EN,
						drawable+IMAGE_TUTORIAL_3_EN,
						drawable+IMAGE_TUTORIAL_4_EN,
						drawable+IMAGE_TUTORIAL_5_EN,
						drawable+IMAGE_TUTORIAL_6_EN,
						drawable+IMAGE_TUTORIAL_7_EN
				};

			}// end else

			// Seven captions to match the seven images; getCount uses the image array, so the two
			// arrays must stay the same length or onPageScrolled would index past the end.
			arrayTexts = new String[] {
					getString(R.string.txt_message_first_page),
					getString(R.string.txt_message_second_page),
					getString(R.string.txt_message_third_page),
					getString(R.string.txt_message_fourth_page),
					getString(R.string.txt_message_fifth_page),
					getString(R.string.txt_message_sixth_page),
					getString(R.string.txt_message_seventh_page)
			};


		}

		@Override
		public int getItemPosition(Object object){
			_Logs.SystemLog("getItemPosition - Position: " + POSITION_NONE, _Global.LOG_STATE);

			// POSITION_NONE makes the pager treat every page as gone on a data-set change, so the
			// pages are rebuilt instead of reused.
			return POSITION_NONE;
		}


		public int getCount() {
			// Always seven, since both language branches build seven entries.
			return arrayImages.length;
		}

		@SuppressLint("InflateParams")
		public Object instantiateItem(View container, int position) {

			inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.show_tutorial_image, null);

			ivTutorial = (ImageView) view.findViewById(R.id.iv_Tutorial);

			loadImageLoader(arrayImages[position], ivTutorial);

			((ViewPager) container).addView(view, 0);

			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity test works because instantiateItem returns the page view itself as its key.
			return view == object;
		}

		@Override
		public Parcelable saveState() {
			// Nothing is saved, and restoreState ignores its input, so pages are rebuilt from the
			// arrays.
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public void onPageScrollStateChanged(int position) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			// Position is the leftmost visible page, so while dragging toward the previous page
			// the caption switches at once to that page's text.
			_Logs.SystemLog("onPageScrolled - Position: " + position, _Global.LOG_STATE);

			tvInstructions.setText(Html.fromHtml(arrayTexts[position]));
		}

		/**
		 * Last index is 6 for seven captions; the event is sent again each time page 6 is
		 * selected, for example after swiping away and back.
		 */
		@Override
		public void onPageSelected(int position) {
			// Called once each time a page settles, unlike onPageScrolled, which fires many times
			if (position == arrayTexts.length -1) {
				// Analytics
				analyticsEvent("Tutorial", "Tutorial Completed", null, null);
			}
		}

	}

} // End ShowTutorial
