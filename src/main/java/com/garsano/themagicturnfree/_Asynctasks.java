/*
 * Wraps each call to the REST service at _Global.URL_BASE_API in its own inner AsyncTask. Each
 * task is started by a matching public method, which first checks connectivity; when offline, the
 * method shows a no-internet alert once and starts nothing. Each task logs in onPreExecute, and
 * some also show a non-cancelable ProgressDialog. In doInBackground it runs the HTTP request with
 * a fresh DefaultHttpClient and reduces the reply to a JSON string or to a sentinel such as
 * "ERROR", "NO_CONTENT" or "INACTIVE_QUEUE". onPostExecute dismisses any dialog, then calls
 * asynctaskResponse with that string, an OPERATION_ constant naming the task, and 200, 204 or 400.
 * The tasks share the enclosing ctx and statusCode fields and signal failures through static flags
 * on _Global.
 */
package com.garsano.themagicturnfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.garsano.themagicturnfree.data.AsynctaskInterface;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class _Asynctasks {

    /**
     * Context used for connectivity checks, string resources and progress dialogs. Every inner
     * task constructor overwrites it with its context argument, which the public methods pass in
     * as this same field. The offline branch casts it to Activity, so it must be one whenever that
     * branch can run.
     */
    private Context ctx;
    /**
     * Shared by all tasks and overwritten by each request. getApiVersionFromServer,
     * getBusinesses and getMarker read it only to log non-200 replies, and postRemoveNumber to
     * tell a removal from a failure.
     */
    private int statusCode;

    public _Asynctasks(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * GETs turnos/{param[0]} and expects a JSON object holding a "turnos" array. An empty array
     * becomes "NO_CONTENT", and a non-empty one is returned as its JSON text.
     */
    protected class checkMultiNumber extends AsyncTask<String, Void, String> {
        private AsynctaskInterface serviceInterface = null;

        protected checkMultiNumber(AsynctaskInterface serviceinterfaceAux, Context context) {
            // Assigns the enclosing _Asynctasks.ctx, not a field of this task; every other task
            // constructor does the same.
            ctx = context;
            serviceInterface = serviceinterfaceAux;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            _Logs.MessageLogs("checkMultiNumber", "Checking number in server", "i", _Global.LOG_STATE);
        }

        protected String doInBackground(String... param) {
            String result = null;
            HttpClient httpClient = new DefaultHttpClient();
            // param[0] is appended to the path as given, with no URL encoding, and no other
            // parameter is read.
            HttpGet httpGet = new HttpGet(_Global.URL_BASE_API + "turnos/" + param[0]);

            // The same JSON content-type and Accept headers are set on every request in this
            // class, including the GETs and the DELETE, which send no body.
            httpGet.setHeader("content-type", "application/json");
            httpGet.setHeader("Accept", "application/json");

            try {
                HttpResponse resp = httpClient.execute(httpGet);
                String respStr = EntityUtils.toString(resp.getEntity());
                // Stored but not used to decide the result: a non-200 reply whose body still has a
                // "turnos" array is handled as success.
                statusCode = resp.getStatusLine().getStatusCode();

                JSONObject respJSON = new JSONObject(respStr);
                // Throws JSONException if the body is not a JSON object or has no "turnos" array;
                // the catch then turns that into "ERROR".
                JSONArray jsonArray = respJSON.getJSONArray("turnos");

                // Example: {"turnos":[]} gives "NO_CONTENT", while {"turnos":[{...}]} returns the
                // text of that one-element array.
                if (jsonArray.length() == 0) {
                    result = "NO_CONTENT";
                } else {
                    result = jsonArray.toString();
                }
                _Logs.SystemLog("checkMultiNumber - Result: " + result, _Global.LOG_STATE);

            } catch (Exception ex) {
                _Logs.MessageLogs("checkMultiNumber", "Is not possible get the number", "w", _Global.LOG_STATE);
                result = "ERROR";
                // Raises the app-wide error flag; nothing in this class clears it again.
                _Global.FLAG_ERROR_APP = true;
            }
            return result;
        }

        /**
         * Runs on the UI thread. Maps "NO_CONTENT" to 204, "ERROR" to 400 and any other string to
         * 200, always reporting OPERATION_CHECK_MULTI_NUMBER.
         */
        protected void onPostExecute(String result) {
            if (result == null || result.equals("ERROR") || result.equals("NO_CONTENT")) {
                if (result.equals("NO_CONTENT")) {
                    serviceInterface.asynctaskResponse(result, AsynctaskInterface.OPERATION_CHECK_MULTI_NUMBER, 204);
                } else {
                    serviceInterface.asynctaskResponse(result, AsynctaskInterface.OPERATION_CHECK_MULTI_NUMBER, 400);
                }
            } else {
                serviceInterface.asynctaskResponse(result, AsynctaskInterface.OPERATION_CHECK_MULTI_NUMBER, 200);
            }
        }
    }

    /**
     * GETs the same turnos/{param[0]} path as checkMultiNumber but expects a single "turno"
     * object, returned as JSON text. A body of exactly "[]" means no content.
     */
    protected class checkNumber extends AsyncTask<String, Void, String> {
        private AsynctaskInterface serviceInterface = null;

        protected checkNumber(AsynctaskInterface serviceinterfaceAux, Context context) {
            ctx = context;
            serviceInterface = serviceinterfaceAux;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            _Logs.MessageLogs("checkNumber", "Checking number in server", "i", _Global.LOG_STATE);
        }

        protected String doInBackground(String... param) {
            String result = null;
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(_Global.URL_BASE_API + "turnos/" + param[0]);

            httpGet.setHeader("content-type", "application/json");
            httpGet.setHeader("Accept", "application/json");

            try {
                HttpResponse resp = httpClient.execute(httpGet);
                String respStr = EntityUtils.toString(resp.getEntity());
                statusCode = resp.getStatusLine().getStatusCode();

                // Compared as raw text before parsing, because "[]" is a JSON array and new
                // JSONObject would throw on it. A variant such as "[ ]" or "[]" with a trailing
                // newline skips this test and ends as "ERROR".
                if (respStr.equals("[]")) {
                    result = "NO_CONTENT";
                } else {
                    JSONObject respJSON = new JSONObject(respStr);
                    // An object body with no "turno" object throws here and yields "ERROR".
                    JSONObject objeto = respJSON.getJSONObject("turno");
                    result = objeto.toString();
                }
                _Logs.SystemLog("checkNumber - Result: " + result, _Global.LOG_STATE);

            } catch (Exception ex) {
                _Logs.MessageLogs("checkNumber", "Is not possible get the number", "w", _Global.LOG_STATE);
                result = "ERROR";
                _Global.FLAG_ERROR_APP = true;
            }

            return result;
        }

        /**
         * Same mapping as checkMultiNumber, reported as OPERATION_CHECK_NUMBER: "NO_CONTENT" gives
         * 204, "ERROR" gives 400, and any other text gives 200.
         */
        protected void onPostExecute(String result) {
            if (result == null || result.equals("ERROR") || result.equals("NO_CONTENT")) {
                if (result.equals("NO_CONTENT")) {
                    serviceInterface.asynctaskResponse(result, AsynctaskInterface.OPERATION_CHECK_NUMBER, 204);
                } else {
                    serviceInterface.asynctaskResponse(result, AsynctaskInterface.OPERATION_CHECK_NUMBER, 400);
                }
            } else {
                serviceInterface.asynctaskResponse(result, AsynctaskInterface.OPERATION_CHECK_NUMBER, 200);
            }
        }
    }

    /**
     * GETs clients/version and passes the raw body on unparsed. It takes no parameters, so
     * GetApiVersionFromServer executes it with none.
     */
    protected class getApiVersionFromServer extends AsyncTask<String, Void, String> {
        private AsynctaskInterface serviceInterface = null;

        protected getApiVersionFromServer(AsynctaskInterface serviceinterfaceAux, Context context) {
            ctx = context;
            serviceInterface = serviceinterfaceAux;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            _Logs.MessageLogs("getApiVersionFromServer", "Getting api version from the server", "i", _Global.LOG_STATE);
        }

        protected String doInBackground(String... param) {
            String result = null;
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(_Global.URL_BASE_API + "clients/version");

            httpGet.setHeader("content-type", "application/json");
            httpGet.setHeader("Accept", "application/json");

            try {
                HttpResponse resp = httpClient.execute(httpGet);
                String respStr = EntityUtils.toString(resp.getEntity());
                statusCode = resp.getStatusLine().getStatusCode();

                // A non-200 status is only logged. The body is still returned, so the listener
                // receives it with 200 whenever the request itself completes.
                if (statusCode != 200) {
                    _Logs.MessageLogs("HTTP State", "Error " + statusCode + " for URL " + _Global.URL_BASE_API + "turnomarcadors/", "e", _Global.LOG_STATE);
                }
                result = respStr;
                _Logs.SystemLog("getApiVersionFromServer - Result: " + result, _Global.LOG_STATE);

            } catch (Exception ex) {
                // Only a failed request or body read can reach here, since nothing is parsed. No
                // _Global flag is set on this failure.
                _Logs.MessageLogs("getApiVersionFromServer", "Is not possible to update the marker", "e", _Global.LOG_STATE);
                result = "ERROR";
            }
            return result;
        }

        protected void onPostExecute(String result) {
            if (result == null || result.equals("ERROR")) {
                serviceInterface.asynctaskResponse(result, AsynctaskInterface.OPERATION_GET_API_VERSION, 400);
            } else {
                serviceInterface.asynctaskResponse(result, AsynctaskInterface.OPERATION_GET_API_VERSION, 200);
            }
        }
    }

    /**
     * GETs businesses near a latitude and longitude, optionally filtered by name, and returns the
     * "negocios" array as JSON text. An empty array is passed on as "[]" with 200, not as
     * "NO_CONTENT".
     */
    protected class getBusinesses extends AsyncTask<String, Void, String> {
        private AsynctaskInterface serviceInterface = null;

        protected getBusinesses(AsynctaskInterface serviceinterfaceAux, Context context) {
            ctx = context;
            serviceInterface = serviceinterfaceAux;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            _Logs.MessageLogs("getBusinesses", "Getting businesses data", "i", _Global.LOG_STATE);
        }

        protected String doInBackground(String... param) {
            String result = null;
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet;

            // A null param[2] selects the unfiltered path. Example: ("40.4", "-3.7", null)
            // requests negocios/lat/40.4/long/-3.7, while ("40.4", "-3.7", "bar") appends
            // /name/bar. All values are concatenated without encoding.
            if (param[2] == null) {
                httpGet = new HttpGet(_Global.URL_BASE_API + "negocios/" + "lat/" + param[0] + "/long/" + param[1]);
            } else {
                httpGet = new HttpGet(_Global.URL_BASE_API + "negocios/" + "lat/" + param[0] + "/long/" + param[1] + "/name/" + param[2]);
            }

            httpGet.setHeader("content-type", "application/json");
            httpGet.setHeader("Accept", "application/json");

            try {
                HttpResponse resp = httpClient.execute(httpGet);
                String respStr = EntityUtils.toString(resp.getEntity());
                statusCode = resp.getStatusLine().getStatusCode();

                // The log rebuilds the same URL chosen above. The body is still parsed afterwards,
                // so a non-200 reply with a valid "negocios" array still succeeds.
                if (statusCode != 200) {
                    if (param[2] == null) {
                        _Logs.MessageLogs("HTTP State", "Error " + statusCode + " for URL " + _Global.URL_BASE_API + "negocios/" + "lat/" + param[0] + "/long/" + param[1], "e", _Global.LOG_STATE);
                    } else {
                        _Logs.MessageLogs("HTTP State", "Error " + statusCode + " for URL " + _Global.URL_BASE_API + "negocios/" + "lat/" + param[0] + "/long/" + param[1] + "/name/" + param[2], "e", _Global.LOG_STATE);
                    }
                }

                JSONObject respJSON = new JSONObject(respStr);
                JSONArray jsonArray = respJSON.getJSONArray("negocios");
                result = jsonArray.toString();

                _Logs.SystemLog("getBusinesses - Result: " + result, _Global.LOG_STATE);

            } catch (Exception ex) {
                // Logs the exception text itself, whereas the other tasks log fixed messages.
                _Logs.MessageLogs("getBusinesses - Error: ", ex.toString(), "e", _Global.LOG_STATE);
                result = "ERROR";
                _Global.FLAG_ERROR_APP = true;
            }
            return result;
        }

        /**
         * Only "ERROR" maps to 400 under OPERATION_GET_BUSINESSES; every other result, the empty
         * array included, goes out with 200.
         */
        protected void onPostExecute(String result) {
            if (result == null || result.equals("ERROR")) {
                serviceInterface.asynctaskResponse(result, AsynctaskInterface.OPERATION_GET_BUSINESSES, 400);
            } else {
                serviceInterface.asynctaskResponse(result, AsynctaskInterface.OPERATION_GET_BUSINESSES, 200);
            }
        }
    }

    /**
     * POSTs a list of business ids to negocios and returns the matching "negocios" array. The
     * AsyncTask parameter type is the whole ArrayList, so param[0] is that list.
     */
    protected class getBusinessesById extends AsyncTask<ArrayList<String>, Void, String> {
        private AsynctaskInterface serviceInterface = null;

        protected getBusinessesById(AsynctaskInterface serviceinterfaceAux, Context context) {
            ctx = context;
            serviceInterface = serviceinterfaceAux;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            _Logs.MessageLogs("getBusinessesById", "Getting server data", "i", _Global.LOG_STATE);
        }

        protected String doInBackground(ArrayList<String>... param) {
            String result = null;
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(_Global.URL_BASE_API + "negocios");

            httpPost.setHeader("content-type", "application/json");
            httpPost.setHeader("Accept", "application/json");

            try {
                JSONObject dato = new JSONObject();
                // JSONArray(Collection) turns each string of the list into one array element.
                // Example: ["a1","b2"] becomes the body {"negocios":["a1","b2"]}.
                JSONArray jsonArray = new JSONArray(param[0]);
                dato.put("negocios", jsonArray);
                StringEntity entity = new StringEntity(dato.toString());
                httpPost.setEntity(entity);

                HttpResponse resp = httpClient.execute(httpPost);
                // No status code is read here, so the reply is judged only by its body.
                String respStr = EntityUtils.toString(resp.getEntity());

                JSONObject respJSON = new JSONObject(respStr);
                jsonArray = respJSON.getJSONArray("negocios");

                // An empty "negocios" array in the reply becomes "NO_CONTENT", which the listener
                // receives with 204.
                if (jsonArray.length() == 0) {
                    result = "NO_CONTENT";
                } else {
                    result = jsonArray.toString();
                }
                _Logs.SystemLog("getBusinessesById - Result: " + result, _Global.LOG_STATE);
            } catch (Exception ex) {
                // No _Global flag is raised on this failure, unlike getBusinesses.
                _Logs.MessageLogs("getBusinessesById", "Is not possible to get the businesses", "e", _Global.LOG_STATE);
                result = "ERROR";
            }
            return result;
        }

        /**
         * "NO_CONTENT" gives 204, "ERROR" gives 400 and any other text gives 200, all under
         * OPERATION_GET_BUSINESSES_ID.
         */
        protected void onPostExecute(String result) {
            if (result == null || result.equals("ERROR") || result.equals("NO_CONTENT")) {
                if (result.equals("NO_CONTENT")) {
                    serviceInterface.asynctaskResponse(result, AsynctaskInterface.OPERATION_GET_BUSINESSES_ID, 204);
                } else {
                    serviceInterface.asynctaskResponse(result, AsynctaskInterface.OPERATION_GET_BUSINESSES_ID, 400);
                }

            } else {
                serviceInterface.asynctaskResponse(result, AsynctaskInterface.OPERATION_GET_BUSINESSES_ID, 200);
            }
        }
    }

    /**
     * GETs turnomarcadors/{param[0]} and returns the "turnoMarcador" object as JSON text. A
     * progress dialog appears only if _Global.FLAG_MARKER was set.
     */
    protected class getMarker extends AsyncTask<String, Void, String> {
        private AsynctaskInterface serviceInterface = null;
        /**
         * Stays null when FLAG_MARKER was false, which is why every dismiss below checks for null
         * first.
         */
        private AlertDialog aDialog;

        protected getMarker(AsynctaskInterface serviceinterfaceAux, Context context) {
            ctx = context;
            serviceInterface = serviceinterfaceAux;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // FLAG_MARKER is cleared as soon as it is read as true, and getMultiMarker does the
            // same. As a result, only the first marker request after the flag is set shows the
            // dialog, and later ones run without it.
            if (_Global.FLAG_MARKER) {
                _Logs.MessageLogs("getMarker", "Getting server data", "i", _Global.LOG_STATE);
                _Global.FLAG_MARKER = false;

                // ProgressDialog extends AlertDialog, so it fits the field type.
                // setCancelable(false) keeps the back button from closing it before the reply
                // arrives.
                aDialog = new ProgressDialog(ctx);
                aDialog.setMessage(ctx.getString(R.string.message_checking_marker));
                aDialog.setCancelable(false);
                aDialog.show();
            }
        }

        protected String doInBackground(String... param) {
            String result = null;
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(_Global.URL_BASE_API + "turnomarcadors/" + param[0]);

            httpGet.setHeader("content-type", "application/json");
            httpGet.setHeader("Accept", "application/json");

            try {
                HttpResponse resp = httpClient.execute(httpGet);
                String respStr = EntityUtils.toString(resp.getEntity());
                statusCode = resp.getStatusLine().getStatusCode();

                // Only logged; the body is still parsed below, so the status does not decide the
                // outcome.
                if (statusCode != 200) {
                    _Logs.MessageLogs("HTTP State", "Error " + statusCode + " for URL " + _Global.URL_BASE_API + "turnomarcadors/", "e", _Global.LOG_STATE);
                }

                JSONObject respJSON = new JSONObject(respStr);
                // A body without a "turnoMarcador" object throws and takes the failure path.
                JSONObject objeto = respJSON.getJSONObject("turnoMarcador");
                result = objeto.toString();

                _Logs.SystemLog("getMarker - Result: " + result, _Global.LOG_STATE);


            } catch (Exception ex) {
                _Logs.SystemLog("Activate FLAG_UPDATE", _Global.LOG_STATE);
                _Logs.MessageLogs("getMarker", "Is not possible to update the marker", "e", _Global.LOG_STATE);
                // Marker failures raise FLAG_UPDATE rather than FLAG_ERROR_APP.
                _Global.FLAG_UPDATE = true;

                // The dialog is closed here as well as in onPostExecute; the isShowing test there
                // skips the second dismiss.
                if (aDialog != null && aDialog.isShowing()) {
                    aDialog.dismiss();
                }

                result = "ERROR";
            }
            return result;
        }

        /**
         * Dismisses the dialog before notifying the listener, then maps "ERROR" to 400 and any
         * other result to 200 under OPERATION_GET_MARKER.
         */
        protected void onPostExecute(String result) {
            if (aDialog != null && aDialog.isShowing()) {
                aDialog.dismiss();
            }

            if (result == null || result.equals("ERROR")) {
                serviceInterface.asynctaskResponse(result, AsynctaskInterface.OPERATION_GET_MARKER, 400);
            } else {
                serviceInterface.asynctaskResponse(result, AsynctaskInterface.OPERATION_GET_MARKER, 200);
            }
        }
    }

    /**
     * POSTs several marker ids at once to turnomarcadors and returns the "turnoMarcadores" array.
     * The task's single parameter is a String[] handed in by GetMultiMarker.
     */
    protected class getMultiMarker extends AsyncTask<String[], Void, String> {
        private AsynctaskInterface serviceInterface = null;
        private AlertDialog aDialog;

        protected getMultiMarker(AsynctaskInterface serviceinterfaceAux, Context context) {
            ctx = context;
            serviceInterface = serviceinterfaceAux;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            if (_Global.FLAG_MARKER) {
                _Logs.MessageLogs("getMultiMarker", "Getting server data", "i", _Global.LOG_STATE);
                _Global.FLAG_MARKER = false;
                aDialog = new ProgressDialog(ctx);
                aDialog.setMessage(ctx.getString(R.string.message_checking_marker));
                aDialog.setCancelable(false);
                aDialog.show();
            }
        }

        /**
         * param[0] is the id array itself, because GetMultiMarker wraps it in a one-row
         * String[][].
         */
        protected String doInBackground(String[]... param) {
            String result = null;
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(_Global.URL_BASE_API + "turnomarcadors");

            httpPost.setHeader("content-type", "application/json");
            httpPost.setHeader("Accept", "application/json");

            try {
                JSONObject dato = new JSONObject();
                JSONArray jArray = new JSONArray();
                // Copies the ids one by one into a JSONArray. Example: {"7","9"} gives the body
                // {"turnomarcadors":["7","9"]}, and an empty array sends an empty list.
                for (int i = 0; i < param[0].length; i++) {
                    jArray.put(param[0][i]);
                }
                dato.put("turnomarcadors", jArray);
                StringEntity entity = new StringEntity(dato.toString());
                httpPost.setEntity(entity);
                HttpResponse resp = httpClient.execute(httpPost);
                String respStr = EntityUtils.toString(resp.getEntity());

                JSONObject respJSON = new JSONObject(respStr);
                // The reply key "turnoMarcadores" is spelled differently from the request key
                // "turnomarcadors". If the reply lacks it, this throws and yields "ERROR".
                JSONArray jsonArray = respJSON.getJSONArray("turnoMarcadores");

                if (jsonArray.length() == 0) {
                    result = "NO_CONTENT";
                } else {
                    result = jsonArray.toString();
                }
                _Logs.SystemLog("getMultiMarker - Result: " + result, _Global.LOG_STATE);

            } catch (Exception ex) {
                if (aDialog != null && aDialog.isShowing()) {
                    aDialog.dismiss();
                }
                _Logs.SystemLog("Activate FLAG_UPDATE", _Global.LOG_STATE);
                _Logs.MessageLogs("getMultiMarker", "Is not possible to update the marker", "e", _Global.LOG_STATE);
                _Global.FLAG_UPDATE = true;
                result = "ERROR";
            }
            return result;
        }

        /**
         * Only null and "ERROR" map to 400 here. Any other string, "NO_CONTENT" included, reaches
         * the listener with 200, whereas checkMultiNumber and getBusinessesById report
         * "NO_CONTENT" as 204.
         */
        protected void onPostExecute(String result) {
            if (aDialog != null && aDialog.isShowing()) {
                aDialog.dismiss();
            }

            if (result == null || result.equals("ERROR")) {
                serviceInterface.asynctaskResponse(result, AsynctaskInterface.OPERATION_GET_MULTI_MARKER, 400);
            } else {
                serviceInterface.asynctaskResponse(result, AsynctaskInterface.OPERATION_GET_MULTI_MARKER, 200);
            }
        }
    }

    /**
     * POSTs a request for a new number and returns the server's JSON reply. A reply that mentions
     * "errorInactivo" becomes "INACTIVE_QUEUE" instead.
     */
    protected class postOrderNumber extends AsyncTask<String, Void, String> {
        private AsynctaskInterface serviceInterface = null;
        private AlertDialog aDialog;

        protected postOrderNumber(AsynctaskInterface serviceinterfaceAux, Context context) {
            ctx = context;
            serviceInterface = serviceinterfaceAux;
        }

        /**
         * Unlike the marker tasks, this shows the dialog on every call, with no flag check.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            _Logs.MessageLogs("postOrderNumber", "Getting number from the server", "i", _Global.LOG_STATE);
            aDialog = new ProgressDialog(ctx);
            aDialog.setMessage(ctx.getString(R.string.message_getting_turn));
            aDialog.setCancelable(false);
            aDialog.show();
        }

        protected String doInBackground(String... param) {
            String result = null;
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(_Global.URL_BASE_API + "turnos");

            httpPost.setHeader("content-type", "application/json");
            httpPost.setHeader("Accept", "application/json");

            try {
                // Builds {"turnoapp": {...}}: dato holds the fields and objeto wraps it under
                // "turnoapp".
                JSONObject dato = new JSONObject();
                JSONObject objeto = new JSONObject();
                // The four params in order: param[0] idusuarioapp, param[1] bidinegocio, param[2]
                // tokenpush and param[3] idioma. PostOrderNumber passes exactly these four.
                dato.put("idusuarioapp", param[0]);
                dato.put("bidinegocio", param[1]);
                dato.put("tokenpush", param[2]);
                dato.put("idioma", param[3]);
                // plataforma is sent as the number 0 on every request.
                dato.put("plataforma", 0);

                objeto.put("turnoapp", dato);

                StringEntity entity = new StringEntity(objeto.toString());
                httpPost.setEntity(entity);
                HttpResponse resp = httpClient.execute(httpPost);
                String respStr = EntityUtils.toString(resp.getEntity());

                // Parsing and re-serializing requires the reply to be a JSON object; any other
                // body throws and becomes "ERROR". The listener receives the re-serialized text,
                // not the raw body.
                JSONObject respJSON = new JSONObject(respStr);
                result = respJSON.toString();
                _Logs.SystemLog("postOrderNumber - Result: " + result, _Global.LOG_STATE);

                // A plain substring test over the whole reply, so "errorInactivo" as a key or
                // inside any value triggers it. Example: {"errorInactivo":true} gives
                // "INACTIVE_QUEUE" and then 204.
                if (result.contains("errorInactivo")) {
                    _Logs.SystemLog("Inactive Business", _Global.LOG_STATE);
                    result = "INACTIVE_QUEUE";
                }

            } catch (Exception ex) {
                _Logs.MessageLogs("postOrderNumber", "Is not possible to store your number", "e", _Global.LOG_STATE);
                if (aDialog != null && aDialog.isShowing()) {
                    aDialog.dismiss();
                }

                // Raises the app-wide error flag, as the number checks and getBusinesses do.
                _Global.FLAG_ERROR_APP = true;
                result = "ERROR";
            }
            return result;
        }

        protected void onPostExecute(String result) {
            if (aDialog != null && aDialog.isShowing()) {
                aDialog.dismiss();
            }

            // "INACTIVE_QUEUE" gives 204, "ERROR" gives 400 and any other reply text gives 200,
            // all under OPERATION_POST_ORDER_NUMBER.
            if (result == null || result.equals("ERROR") || result.equals("INACTIVE_QUEUE")) {
                if (result.equals("INACTIVE_QUEUE")) {
                    serviceInterface.asynctaskResponse(result, AsynctaskInterface.OPERATION_POST_ORDER_NUMBER, 204);
                } else {
                    serviceInterface.asynctaskResponse(result, AsynctaskInterface.OPERATION_POST_ORDER_NUMBER, 400);
                }
            } else {
                serviceInterface.asynctaskResponse(result, AsynctaskInterface.OPERATION_POST_ORDER_NUMBER, 200);
            }
        }
    }

    /**
     * Sends a DELETE for a number at a business and, on a 2xx reply, returns param[2] unchanged as
     * the result.
     */
    protected class postRemoveNumber extends AsyncTask<String, Void, String> {
        private AsynctaskInterface serviceInterface = null;
        private AlertDialog aDialog;

        protected postRemoveNumber(AsynctaskInterface serviceinterfaceAux, Context context) {
            ctx = context;
            serviceInterface = serviceinterfaceAux;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            _Logs.MessageLogs("postRemoveNumber", "Removing your number from server", "i", _Global.LOG_STATE);
            aDialog = new ProgressDialog(ctx);
            aDialog.setMessage(ctx.getString(R.string.message_removing_turn));
            aDialog.setCancelable(false);
            aDialog.show();
        }

        protected String doInBackground(String... param) {
            String result = null;
            HttpClient httpClient = new DefaultHttpClient();

            // Example: ("15", "b3", x) deletes turnos/15/bidinegocios/b3; param[2] plays no part
            // in the request.
            HttpDelete httpDel = new HttpDelete(_Global.URL_BASE_API + "turnos/" + param[0] + "/bidinegocios/" + param[1]);

            httpDel.setHeader("content-type", "application/json");
            httpDel.setHeader("Accept", "application/json");

            try {
                HttpResponse resp = httpClient.execute(httpDel);
                // The body is not read. A 2xx status returns param[2] with 200; any other status,
                // like a thrown exception, yields "ERROR".
                statusCode = resp.getStatusLine().getStatusCode();
                // Integer division keeps only the hundreds digit. For example, 204 / 100 is 2, so
                // param[2] is returned, while 404 / 100 is 4, giving "ERROR".
                result = statusCode / 100 == 2 ? param[2] : "ERROR";
                _Logs.SystemLog("postRemoveNumber - Result: " + result, _Global.LOG_STATE);
            } catch (Exception ex) {
                if (aDialog != null && aDialog.isShowing()) {
                    aDialog.dismiss();
                }
                _Logs.MessageLogs("postRemoveNumber", "Is not possible to remove the number", "e", _Global.LOG_STATE);
                result = "ERROR";
            }
            return result;
        }

        /**
         * Maps "ERROR" to 400 and the echoed param[2] to 200 under OPERATION_POST_REMOVE_NUMBER.
         * If param[2] was null, the result is null and is reported as 400 even after a 2xx reply.
         */
        protected void onPostExecute(String result) {
            if (aDialog != null && aDialog.isShowing()) {
                aDialog.dismiss();
            }

            if (result == null || result.equals("ERROR")) {
                serviceInterface.asynctaskResponse(result, AsynctaskInterface.OPERATION_POST_REMOVE_NUMBER, 400);
            } else {
                serviceInterface.asynctaskResponse(result, AsynctaskInterface.OPERATION_POST_REMOVE_NUMBER, 200);
            }
        }
    }

    //Functions
    public void CheckMultiNumber(AsynctaskInterface serviceInterface, String... param) {

        // When offline, no task is created and the listener is never called, so the caller gets no
        // response for this request.
        if (_Utility.hasInternet(ctx)) {
            checkMultiNumber cmn = new checkMultiNumber(serviceInterface, ctx);
            // Only param[0] is forwarded and extra values are ignored. A call with no values
            // throws ArrayIndexOutOfBoundsException here, on the caller's thread.
            cmn.execute(param[0]);
        } else {
            // The flag is set before the alert is shown, and nothing in this class clears it.
            // While it stays set, later offline calls from any of these methods return without
            // showing anything.
            if (!_Global.FLAG_SHOWING_NO_INTERNET) {
                _Global.FLAG_SHOWING_NO_INTERNET = true;
                // The cast requires ctx to be an Activity; any other Context type throws
                // ClassCastException here.
                _Utility.showSingleAlert(((Activity) ctx), ctx.getResources().getString(R.string.warning), ctx.getResources().getString(R.string.message_no_internet));
            }
        }
    }

    public void CheckNumber(AsynctaskInterface serviceInterface, String... param) {

        if (_Utility.hasInternet(ctx)) {
            checkNumber cn = new checkNumber(serviceInterface, ctx);
            // Each call creates a new task instance, since an AsyncTask can be executed only once.
            cn.execute(param[0]);
        } else {
            if (!_Global.FLAG_SHOWING_NO_INTERNET) {
                _Global.FLAG_SHOWING_NO_INTERNET = true;
                _Utility.showSingleAlert(((Activity) ctx), ctx.getResources().getString(R.string.warning), ctx.getResources().getString(R.string.message_no_internet));
            }
        }
    }

    public void GetApiVersionFromServer(AsynctaskInterface serviceInterface) {
        if (_Utility.hasInternet(ctx)) {
            getApiVersionFromServer gvs = new getApiVersionFromServer(serviceInterface, ctx);
            // Executed with no parameters, because doInBackground never reads param.
            gvs.execute();
        } else {
            if (!_Global.FLAG_SHOWING_NO_INTERNET) {
                _Global.FLAG_SHOWING_NO_INTERNET = true;
                _Utility.showSingleAlert(((Activity) ctx), ctx.getResources().getString(R.string.warning), ctx.getResources().getString(R.string.message_no_internet));
            }
        }
    }

    public void GetBusinesses(AsynctaskInterface serviceinterface, String... param) {
        if (_Utility.hasInternet(ctx)) {
            getBusinesses gbll = new getBusinesses(serviceinterface, ctx);
            // param must hold at least three entries; pass null as param[2] to skip the name
            // filter.
            gbll.execute(param[0], param[1], param[2]);
        } else {
            if (!_Global.FLAG_SHOWING_NO_INTERNET) {
                _Global.FLAG_SHOWING_NO_INTERNET = true;
                _Utility.showSingleAlert(((Activity) ctx), ctx.getResources().getString(R.string.warning), ctx.getResources().getString(R.string.message_no_internet));
            }
        }
    }

    public void GetBusinessesById(AsynctaskInterface serviceInterface, ArrayList<String> bidiarray) {
        if (_Utility.hasInternet(ctx)) {
            getBusinessesById gbid = new getBusinessesById(serviceInterface, ctx);
            // The whole list travels as the single AsyncTask parameter.
            gbid.execute(bidiarray);
        } else {
            if (!_Global.FLAG_SHOWING_NO_INTERNET) {
                _Global.FLAG_SHOWING_NO_INTERNET = true;
                _Utility.showSingleAlert(((Activity) ctx), ctx.getResources().getString(R.string.warning), ctx.getResources().getString(R.string.message_no_internet));
            }
        }
    }

    public void GetMarker(AsynctaskInterface serviceInterface, String... param) {
        if (_Utility.hasInternet(ctx)) {
            getMarker gm = new getMarker(serviceInterface, ctx);
            // Only param[0], the marker id, is forwarded.
            gm.execute(param[0]);
        } else {
            if (!_Global.FLAG_SHOWING_NO_INTERNET) {
                _Global.FLAG_SHOWING_NO_INTERNET = true;
                _Utility.showSingleAlert(((Activity) ctx), ctx.getResources().getString(R.string.warning), ctx.getResources().getString(R.string.message_no_internet));
            }
        }
    }

    public void GetMultiMarker(AsynctaskInterface serviceInterface, String[] param) {
        if (_Utility.hasInternet(ctx)) {
            getMultiMarker gmm = new getMultiMarker(serviceInterface, ctx);
            // Wrapping param in a String[][] makes it a single varargs element, so doInBackground
            // sees the whole array as param[0] instead of each id as a separate parameter.
            gmm.execute(new String[][]{param});
        } else {
            if (!_Global.FLAG_SHOWING_NO_INTERNET) {
                _Global.FLAG_SHOWING_NO_INTERNET = true;
                _Utility.showSingleAlert(((Activity) ctx), ctx.getResources().getString(R.string.warning), ctx.getResources().getString(R.string.message_no_internet));
            }
        }
    }

    public void PostOrderNumber(AsynctaskInterface serviceInterface, String... param) {

        if (_Utility.hasInternet(ctx)) {
            postOrderNumber pon = new postOrderNumber(serviceInterface, ctx);
            // Needs four values, in the order idusuarioapp, bidinegocio, tokenpush, idioma.
            pon.execute(param[0], param[1], param[2], param[3]);
        } else {
            if (!_Global.FLAG_SHOWING_NO_INTERNET) {
                _Global.FLAG_SHOWING_NO_INTERNET = true;
                _Utility.showSingleAlert(((Activity) ctx), ctx.getResources().getString(R.string.warning), ctx.getResources().getString(R.string.message_no_internet));
            }
        }
    }
    
    public void PostRemoveNumber(AsynctaskInterface serviceInterface, String... param) {
        if (_Utility.hasInternet(ctx)) {
            postRemoveNumber prn = new postRemoveNumber(serviceInterface, ctx);
            // Needs three values. param[2] is not sent to the server; it comes back to the
            // listener as the success result.
            prn.execute(param[0], param[1], param[2]);
        } else {
            if (!_Global.FLAG_SHOWING_NO_INTERNET) {
                _Global.FLAG_SHOWING_NO_INTERNET = true;
                _Utility.showSingleAlert(((Activity) ctx), ctx.getResources().getString(R.string.warning), ctx.getResources().getString(R.string.message_no_internet));
            }
        }
    }
}
