/*
 * Static helpers shared by the app's screens, most of them stateless wrappers over Android
 * services for screen sizes, the keyboard, connectivity, fonts, dialogs and toasts. The one piece
 * of kept state is a private SharedPreferences file that holds a recently used business list,
 * stored as a JSON array, and a tutorial flag. checkBusinessInArray updates that list by reading
 * it through getArrayBusinessFromShared, reordering it in memory and writing it back through
 * setArrayBusinessToShared. Nothing is cached between calls, so every read goes back to the
 * preferences file.
 */
package com.garsano.themagicturnfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class _Utility{

	/**
	 * Keeps the list most-recent-first with at most five entries. For example, adding F to
	 * [A,B,C,D,E] drops E and gives [F,A,B,C,D], while re-adding C gives [C,A,B,D,E].
	 */
	public static void checkBusinessInArray(Context ctx, String businessId)
	{

		ArrayList<String> arrayBusiness = getArrayBusinessFromShared(ctx);
		//CHECK IF EXIST
		if(searchBusinessInArray(arrayBusiness,businessId))
		{
			//IF EXIST CHECK POSITION
			int pos= arrayBusiness.indexOf(businessId);
			// An id already at the front needs no move, but the list is still written back below.
			if(pos!=0)
			{
				arrayBusiness.remove(pos);				//REMOVE BUSINESS FROM POS = POS
				arrayBusiness.add(0, businessId);		//ADD BUSINESS FIRST
			}

		}else
		{
			//IF NOT EXIST CHECK MAXIMUM 5 BUSINESS
			if(arrayBusiness.size() == 5)
			{	arrayBusiness.remove(arrayBusiness.size() - 1);}

			//ADD BUSINESS FIRST
			arrayBusiness.add(0, businessId);
		}

		//SAVE ARRAY IN SHARED PERFERENCES
		setArrayBusinessToShared(ctx,arrayBusiness);

	}

	public static boolean checkIfTutorialShowed(Context ctx) 
	{
		// Stays false when the key was never written, so only a stored true reports the tutorial
		// as seen.
		boolean showed = false;

		SharedPreferences confShared = ctx.getSharedPreferences(_Global.SHARED_NAME,Context.MODE_PRIVATE);

		if(confShared!=null)
		{
			if(confShared.contains(_Global.SHARED_TUTORIAL))
			{
				boolean temp_tutorialShowed = confShared.getBoolean(_Global.SHARED_TUTORIAL,false);
				if(temp_tutorialShowed)
				{	showed = true;}
			}
		}

		return showed;
	}

	public static void closeKeyboard(Context ctx)
	{
		// toggleSoftInput flips the keyboard's current state rather than always hiding it, so
		// calling this while the keyboard is closed can open it.
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
		{  imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0); }
	}

	public static int dpToPx(Context ctx, int dp)
	{
		DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
		// Scales by horizontal dpi over the 160 dpi baseline. At xdpi 320 the factor is 2, so 10
		// dp becomes 20 px.
		float dpi = displayMetrics.xdpi;
		float fpixels = dpi / 160f;
		int px = Math.round(dp * fpixels);

		return px;
	}

	public static ArrayList<String> getArrayBusinessFromShared(Context ctx)
	{
		_Logs.SystemLog("getArrayBusinessFromShared", _Global.LOG_STATE);
		Gson gson = new Gson();
		SharedPreferences confShared 	= ctx.getSharedPreferences(_Global.SHARED_NAME,Context.MODE_PRIVATE);
		// Starts as an empty list, which is what callers get when the key has never been saved.
		ArrayList<String> arrayBusiness	= new ArrayList<String>();

		String businesses;
		if(confShared != null)
		{
			if(confShared.contains(_Global.SHARED_LAST_BUSINESSES))
			{
				businesses 				= confShared.getString(_Global.SHARED_LAST_BUSINESSES, null);
				// The TypeToken keeps the generic element type so Gson builds an ArrayList of
				// String from the JSON array.
				Type typeBusiness 		= new TypeToken<ArrayList<String>>(){}.getType();
				arrayBusiness 			= gson.fromJson(businesses, typeBusiness);
			}
		}

		return arrayBusiness;
	}

	//GET IMEI MOBILE
	public static String getImei(Context ctx) 
	{
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String imei			= tm.getDeviceId();
		return imei;
	}
	
	//GET LAST THREE CHARACTERS FROM STRING
		public static String getLastThreeChars(String text)
		{
			String result;
			int textLenght = text.length();

			// Only strings of four or more characters are cut. "ABCDE" gives "CDE", while "ABC" is
			// returned unchanged.
			if(textLenght >= 4)
			{
				int firstPos = textLenght - 3;
				result = text.substring(firstPos);
			}else
			{
				result = text;
			}

			return result;
		}

	//GET THE VERSION CODE OF AN APP ALREADY INSTALLED
	public static int getVersionAppInstalled(Context ctx)
	{
		// Stays 0 when the package is not installed, because NameNotFoundException is caught and
		// only logged.
		int version = 0;

		PackageInfo infoApp;
		try 
		{
			PackageManager pkgManager = ctx.getPackageManager();
			infoApp = pkgManager.getPackageInfo(_Global.SMARTQ_PACKAGE, 0);
			version = infoApp.versionCode;
		} catch (PackageManager.NameNotFoundException e1) 
		{	    	    
			e1.printStackTrace();}

		return version;
	}

	public static int getScreenDimension(Activity activity,String heightOrWidth)
	{
		int size = 0;
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		// The key is matched case-sensitively, and any value other than "HEIGHT" or "WIDTH"
		// returns 0.
		if(heightOrWidth.equals("HEIGHT"))
		{	size = displaymetrics.heightPixels;}

		if(heightOrWidth.equals("WIDTH"))
		{	size = displaymetrics.widthPixels;}

		return size;
	}

	//CHECK IF HAS INTERNET
	public static boolean hasInternet(Context ctx) 
	{
		boolean hasInternet			= false;
		ConnectivityManager conMgr 	= (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo i 				= conMgr.getActiveNetworkInfo();

		// A null active network counts as no internet. Otherwise both isConnected and isAvailable
		// must be true.
		if (i != null)
		{
			if (!i.isConnected())
			{	hasInternet = false;}
			else
			{
				if (!i.isAvailable())
				{	hasInternet = false;}
				else
				{	hasInternet = true;}
			}
		}
		return hasInternet;
	}
	
	public static void hideKeyboard(Activity activity)
	{
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	    //Find the currently focused view, so we can grab the correct window token from it.
	    View view = activity.getCurrentFocus();
	    //If no view currently has focus, there is no window token to hide the keyboard from
	    if (view != null) 
	        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public static int pxToDp(Context ctx, int px)
	{
		DisplayMetrics displayMetrics 	= ctx.getResources().getDisplayMetrics();
		float dpi = displayMetrics.xdpi;
		// Inverse of dpToPx with the same xdpi factor. At xdpi 320, 20 px becomes 10 dp.
		int dp = Math.round(px / (dpi / 160f));

		return dp;
	}

	public static String removeIllegalCharacters(Editable text)
	{
		int length = text.length();
		// Walks from the end so that deleting a character does not shift the positions still to be
		// checked. The passed Editable is changed in place.
		for(int i = length; i > 0; i--)
		{
			if(text.subSequence(i -1,  i).toString().equals("\n") || text.subSequence(i -1, i).toString().equals(" "))
			{	text.replace(i -1, i, "");}
		}
		return text.toString();
	}

	public static String roundToOneDecimal(String valueStr)
	{
		double valueDouble 					= Double.parseDouble(valueStr);
		// String.format uses the default locale, so the decimal separator can be a comma.
		// "3.14159" gives "3.1", and a non-numeric string throws NumberFormatException.
		String valueRoundedStr              = String.format("%.1f", valueDouble);
		
		return valueRoundedStr;
	}

	public static boolean searchBusinessInArray(ArrayList<String> arrayBusiness, String businessId)
	{
		return arrayBusiness.contains(businessId);
	}

	public static void setArrayBusinessToShared(Context ctx, ArrayList<String> arrayBusiness)
	{
		_Logs.SystemLog("setArrayBusinessToShared", _Global.LOG_STATE);

		Gson gson 						= new Gson();
		SharedPreferences confShared 	= ctx.getSharedPreferences(_Global.SHARED_NAME,Context.MODE_PRIVATE);
		SharedPreferences.Editor editShared = confShared.edit();

		String list = gson.toJson(arrayBusiness);
		editShared.putString(_Global.SHARED_LAST_BUSINESSES, list);
		// commit writes synchronously, so a read made right after this call sees the new list.
		editShared.commit();
	}

	public static void setFont(Context ctx, TextView text, String fontName)
    {
    	// Fonts are read from the assets "fonts/" folder, and the Typeface is created again on
    	// every call.
    	Typeface font = Typeface.createFromAsset(ctx.getAssets(),"fonts/" + fontName);
    	text.setTypeface(font);
    }
	
	public static void setFontButton(Context ctx, Button text, String fontName)
    {
    	Typeface font = Typeface.createFromAsset(ctx.getAssets(),"fonts/" + fontName);
    	text.setTypeface(font);
    }

	public static void setTextToDifferentResolution(Context ctx,int textSize)
	{
		TextView text = new TextView(ctx);
		text.setText("text");
		text.setTextSize(textSize * ctx.getResources().getDisplayMetrics().density);
	}

	public static void setTutorialShowedInShared(Context ctx, boolean value) 
	{
		SharedPreferences confShared 		= ctx.getSharedPreferences(_Global.SHARED_NAME,Context.MODE_PRIVATE);
		SharedPreferences.Editor editShared = confShared.edit();
		editShared.putBoolean(_Global.SHARED_TUTORIAL, value);
		editShared.commit();		
	}

	/** Method to show alert with option Ok and Cancel, checking that you want to go to other activity. (go to Class)**/
	public static void showAlertDialogToGoClass(final Activity current, final Class<?> goToClass, String title, String message, final boolean goToAnother)
	{
		new AlertDialog.Builder(current)
		.setTitle(title)
		.setMessage(message)
		.setNegativeButton(android.R.string.cancel, null)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				// OK opens goToClass only when a class is given and goToAnother is true. In either
				// case OK finishes the current activity, while Cancel just dismisses the dialog.
				if(goToClass!= null && goToAnother)
				{
					Intent i = new Intent().setClass(current, goToClass);
					current.startActivity(i);
					current.finish();
				}else
				{  current.finish(); }
			}
		})
		.show();
	}

	public static void showSingleAlert(final Activity current, String title, String message)
	{
		new AlertDialog.Builder(current)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int which) 
	           {
	        	   // Pressing OK clears the shared no-internet flag, whatever message this alert
	        	   // showed.
	        	   if(_Global.FLAG_SHOWING_NO_INTERNET)
	        	   {	_Global.FLAG_SHOWING_NO_INTERNET = false;}
	           }
	       })
		.show();		
	}

	public static void showToast(Context ctx, String message, String duration)
	{
		// Only the exact strings "SHORT" and "LONG" show a toast; any other value shows nothing.
		if(duration.equals("SHORT"))
		{	Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();}
		if(duration.equals("LONG"))
		{	Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();}
	}
}
