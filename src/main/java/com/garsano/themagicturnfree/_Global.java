/*
 * Holds app-wide settings, font file names and preference key strings as public static fields that
 * every screen shares. The fields are only filled when the private constructor runs, which happens
 * once, on the first getInstance call; code that reads them earlier sees null or false. Some
 * fields are overwritten at runtime, such as IMEI_DEVICE in Splash.checkNumber.
 */
package com.garsano.themagicturnfree;

public class _Global {
	
	// Local global variables
	public static boolean LOG_STATE;
	public static boolean ADMOB_MODE_EMULATOR;
	public static String AD_UNIT_ID;
	public static String API_VERSION;
	public static String SENDER_ID;
	public static String SMARTQ_PACKAGE;
	public static String URL_GOOGLE_PLAY;
	public static String URL_WEB;
	public static String IP;
	public static String URL_BASE_API;
	
	// Activity flags showing info
	public static boolean
							FLAG_BUSINESS_INFO_CLICK,
							FLAG_ERROR_APP,
							FLAG_MARKER,
							FLAG_SHOWING_NO_INTERNET,
							FLAG_SHOWING_GPS_ALERT,
							FLAG_PUSH_UPDATE,
							FLAG_UPDATE,
							FLAG_SHOWING_TOAST,
							FLAG_VIEW;
	
	// Font texts
	public static String FONT_BRANDON_BLACK,
						 FONT_BRANDON_MEDIUM,
						 FONT_PTSANS_REGULAR,
						 FONT_PTSANS_BOLD;
	
	// Singleton Instance
	private static _Global instance = null;
	
	// Shared Preferences
	public static String ADS_URL,
						 IMEI_DEVICE,
						 LANGUAGE,
						 QUEUE_ID,
						 SHARED_API_VERSION,
						 SHARED_ARRAY_BUSINESSES,
						 SHARED_LAST_BUSINESSES,
						 SHARED_NAME,
						 SHARED_TICKET_STATE,
					     SHARED_TUTORIAL,
					     SWITCH_OPTION,
					     TOKEN_PUSH;
	
	public static ShowMultiTicket SHOW_MULTI_TICKET;
	
	// Constructor: sets the global values
	private _Global(){
		LOG_STATE = false;
		ADMOB_MODE_EMULATOR = false;
		AD_UNIT_ID = "YOUR_AD_UNIT_ID";
		// Splash parses this with Integer.parseInt and compares it with the server's version, so
		// it must stay a plain integer string.
		API_VERSION = "3";
		SENDER_ID = "YOUR_SENDER_ID";
		SMARTQ_PACKAGE = "com.garsano.themagicturnfree";
		// Built from SMARTQ_PACKAGE, so that assignment has to come first; URL_BASE_API below
		// likewise embeds API_VERSION, and "3" gives a path ending in "/v3/".
		URL_GOOGLE_PLAY = "market://details?id=" + SMARTQ_PACKAGE;
		URL_WEB = "http://www.queue-service.example/qrRedireccion";
		IP = "192.168.1.100";
		URL_BASE_API = "http://api.queue-service.example/api/v" + API_VERSION + "/";
		
		FLAG_BUSINESS_INFO_CLICK = false;
		FLAG_ERROR_APP = false;
		FLAG_MARKER = false;
		FLAG_SHOWING_NO_INTERNET = false;
		FLAG_SHOWING_GPS_ALERT = false;
		FLAG_PUSH_UPDATE = false;
		FLAG_UPDATE = true;
		FLAG_SHOWING_TOAST = false;
		FLAG_VIEW = false;
		
		FONT_BRANDON_BLACK = "Brandon_black.otf";
		FONT_BRANDON_MEDIUM = "Brandon_med.otf";
		FONT_PTSANS_REGULAR = "PTSans_regular.ttf";
		FONT_PTSANS_BOLD = "PTSans_bold.ttf";
		
		ADS_URL = "ADS_URL";
		IMEI_DEVICE = null;
		LANGUAGE = null;
		QUEUE_ID = null;
		SHARED_API_VERSION = "API_VERSION";
		SHARED_ARRAY_BUSINESSES = "ARRAY_BUSINESSES";
		SHARED_LAST_BUSINESSES = "LAST_BUSINESSES";
		SHARED_NAME = "SMARTQ";
		SHARED_TICKET_STATE = "TICKET_STATE";
		SHARED_TUTORIAL = "TUTORIAL_SHOWED";
		SWITCH_OPTION = "SWITCH_OPTION";
		TOKEN_PUSH = null;
		SHOW_MULTI_TICKET = null;
	}
	
	/*
	 * Function that returns the instance
	 */
	public static _Global getInstance(){
		// Later calls return the cached instance without rerunning the constructor, so values
		// changed at runtime are not reset.
		if (_Global.instance == null){
			_Global.instance = new _Global();
		}
		return _Global.instance;
	}
}
