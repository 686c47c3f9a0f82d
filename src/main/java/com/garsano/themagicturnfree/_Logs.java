/*
 * Thin logging helpers that write only when the caller's flag is true; Splash passes
 * _Global.LOG_STATE, which _Global's constructor sets to false.
 */
package com.garsano.themagicturnfree;

import android.util.Log;

public class _Logs {
/*
 * Function that shows a message in the log
 */
public static void SystemLog(String texto, boolean activado){
	if (activado){
		System.out.println(texto);
	}
}

/*
 * Function that writes a message to the Android log with the given type
 */
public static void MessageLogs(String tag, String texto, String tipo, boolean activado){
	// Types other than "i", "v", "w", "e" and "wtf" write nothing, and a null type matches none.
	if (activado && "i".equals(tipo)){
		Log.i(tag, texto);
	}
	else if (activado && "v".equals(tipo)){
		Log.v(tag, texto);
	}
	else if (activado && "w".equals(tipo)){
		Log.w(tag, texto);
	}
	else if (activado && "e".equals(tipo)){
		Log.e(tag, texto);
	}
	else if (activado && "wtf".equals(tipo)){
		Log.wtf(tag, texto);
	}
}
}
