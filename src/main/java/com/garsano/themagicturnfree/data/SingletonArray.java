/*
 * Keeps the user's turns as a static list of MultiTicketBusiness slots, which starts as
 * NUM_MAX_ITEMS placeholders. getInstance must run before the static helpers, because its private
 * constructor is the only place that creates ARRAY_TURNS with placeholders. StoreArrayInShared
 * saves the list as JSON in SharedPreferences, and GetArrayFromShared loads it back in place of
 * the current one. AddTurn fills the first empty slot, and RemoveTurn drops a slot and appends a
 * placeholder at the end. So as long as only these two change slots, occupied slots stay packed at
 * the front.
 */
package com.garsano.themagicturnfree.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garsano.themagicturnfree._Global;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class SingletonArray {



    /**
     * Set by getInstance on its first call.
     */
    private static SingletonArray instance = null;
    /**
     * One mutable list shared by every static method here; it stays null until getInstance or
     * GetArrayFromShared sets it.
     */
    public static ArrayList<MultiTicketBusiness> ARRAY_TURNS;

    /**
     * Slot count used by the constructor and ResetAllItems; it is public and not final, so
     * changing it before getInstance changes the number of slots.
     */
    public static int NUM_MAX_ITEMS = 3;
    /**
     * Limit for ExistSmallestValueOfPeopleInFront: a count of 10 or fewer qualifies.
     */
    public static int MIN_PEOPLE_IN_FRONT = 10;

    private SingletonArray(){

        ARRAY_TURNS = new ArrayList<MultiTicketBusiness>();
//Se añaden los 3 items en modo "vacio"
        for(int i=0; i < NUM_MAX_ITEMS; i++){

            MultiTicketBusiness mtb = new   MultiTicketBusiness(true);

            ARRAY_TURNS.add(mtb);
        }
    }

    public static SingletonArray getInstance(){
        // Later calls return the same instance and leave ARRAY_TURNS as it is, even if
        // GetArrayFromShared replaced it.
        if(instance == null){
            instance = new SingletonArray();

        }
        return instance;
    }

    public static void AddTurn(String qId, String qNumber, String qLetterNumber, String qName, String bName, String urlAds,
                               String mId, String mLastNumber, String mNumber, String mLastPeople, String mPeople, String mTime, String [] nextNumbers, String mInitDate, String notification, int state, int animationType,
                               boolean empty
    ){
        // Only the first slot flagged empty is filled; if every slot is occupied, nothing changes.
        for(int i=0; i < ARRAY_TURNS.size(); i++){

            if (ARRAY_TURNS.get(i).isEmpty()){
                ARRAY_TURNS.get(i).setQueueId(qId);
                ARRAY_TURNS.get(i).setQueueNumber(qNumber);
                ARRAY_TURNS.get(i).setQueueLetterNumber(qLetterNumber);
                ARRAY_TURNS.get(i).setQueueName(qName);
                ARRAY_TURNS.get(i).setBusinessName(bName);
                ARRAY_TURNS.get(i).setUrlAds(urlAds);
                ARRAY_TURNS.get(i).setMarkerId(mId);
                ARRAY_TURNS.get(i).setMarkerLastNumber(mLastNumber);
                ARRAY_TURNS.get(i).setMarkerNumber(mNumber);
                ARRAY_TURNS.get(i).setMarkerLastPeopleInFront(mLastPeople);
                ARRAY_TURNS.get(i).setMarkerPeopleInFront(mPeople);
                ARRAY_TURNS.get(i).setMarkerEstimateTime(mTime);
                ARRAY_TURNS.get(i).setMarkerNextNumbers(nextNumbers);
                ARRAY_TURNS.get(i).setMarkerInitDate(mInitDate);
                ARRAY_TURNS.get(i).setNotificationMessage(notification);
                ARRAY_TURNS.get(i).setState(state);
                ARRAY_TURNS.get(i).setAnimationType(animationType);
                // The caller's flag is stored, so passing true leaves the slot free for the next
                // AddTurn.
                ARRAY_TURNS.get(i).setEmpty(empty);
                break;
            }

        }
    }

    public static boolean ExistIdInArray(String queueId) {

        boolean result=false;

        for(int i=0; i<ARRAY_TURNS.size(); i++){


            // Placeholders have null queue ids, so they are skipped before equals is called.
            if(ARRAY_TURNS.get(i).getQueueId() != null) {
                if (ARRAY_TURNS.get(i).getQueueId().equals(queueId)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public static boolean ExistSmallestValueOfPeopleInFront() {
        //true if an active turn has at most MIN_PEOPLE_IN_FRONT people in front (or an unknown count)
        for(int i=0; i<ARRAY_TURNS.size(); i++) {

            if(!ARRAY_TURNS.get(i).isEmpty() &&  ARRAY_TURNS.get(i).getState() != 3) {
                // Any value other than "-" must parse as an int, or parseInt throws
                // NumberFormatException. For example, "7" gives 7 ≤ 10 and returns true, while
                // "12" moves on to the next slot.
                if(ARRAY_TURNS.get(i).getMarkerPeopleInFront().equals("-")){
                    return true;
                }else {
                    int peopleInFront = Integer.parseInt(ARRAY_TURNS.get(i).getMarkerPeopleInFront());
                    if (peopleInFront <= MIN_PEOPLE_IN_FRONT) {
                        return true;
                    }
                }
            }

        }

        return false;
    }



    public static String[] GetActiveQueuesId() {

        // The array's length is the number of non-empty slots, and only the first that many slots
        // are read; a slot that is empty or in state 3 leaves null at its index. For example, with
        // slots occupied, occupied in state 3, empty, the result is [id0, null].
        int totalItems = NumberOfTurns();

        String[] result = new String[totalItems];

        for(int i=0; i<totalItems; i++){

            if( !ARRAY_TURNS.get(i).isEmpty() &&  ARRAY_TURNS.get(i).getState() != 3 ){
                result[i]=ARRAY_TURNS.get(i).getQueueId();
            }

        }

        return result;
    }


    // Get Array Json From Shared And Set Again To The Array
    public static void GetArrayFromShared(Context ctx) {
        Gson gson = new Gson();
        SharedPreferences confShared = ctx.getSharedPreferences(_Global.SHARED_NAME, Context.MODE_PRIVATE);

        // With nothing saved, the slots are reset instead; ResetAllItems needs ARRAY_TURNS to be
        // non-null already, so getInstance must have run first.
        if(confShared != null && confShared.contains(_Global.SHARED_ARRAY_BUSINESSES)){

            String businesses = confShared.getString(_Global.SHARED_ARRAY_BUSINESSES, null);

            Type typeBusiness = new TypeToken<ArrayList<MultiTicketBusiness>>(){}.getType();
            // Replaces the list object itself, so the slot count becomes whatever was stored, and
            // references to the old list stop seeing changes.
            ARRAY_TURNS = gson.fromJson(businesses, typeBusiness);

        }else{
            ResetAllItems();
        }
    }

    public static int GetFirstEmptyPosition() {
        // With no empty slot the result is also 0, the same as when slot 0 is the first empty one.
        int result = 0;
        for(int i=0;i<ARRAY_TURNS.size();i++){

            if(ARRAY_TURNS.get(i).isEmpty()) {
                result = i;
                break;
            }

        }
        return result;
    }

    public static int GetPositionId(String mId) {

        // Returns -1 when no slot has this marker id. mId itself must not be null because equals
        // is called on it, while the null marker ids of placeholders simply do not match.
        int result = -1;

        for(int i=0; i<ARRAY_TURNS.size(); i++){

                if(mId.equals(ARRAY_TURNS.get(i).getMarkerId())){
                    result = i;
                    break;
                }
        }

        return result;
    }

    public static int NumberOfTurns() {

        int result = 0;


        for(int i=0; i<ARRAY_TURNS.size(); i++){


            if(!ARRAY_TURNS.get(i).isEmpty()) {
                result++;

            }
        }

        return result;
    }


    public static void RemoveTurn(int position){

        // For example, RemoveTurn(1) on [A, B, C] gives [A, C, empty]: later positions shift down
        // by one and the size stays the same. Any position outside the list throws
        // IndexOutOfBoundsException.
        ARRAY_TURNS.remove(position);
        //Se reemplaza el item eliminado por uno vacio
        ARRAY_TURNS.add(new MultiTicketBusiness(true));
    }

    //Reset All the Items of the array
    public static void ResetAllItems() {
        // One removal at index 0 per slot replaces every slot with a placeholder.
        for(int i=0;i<NUM_MAX_ITEMS; i++){
            // each removal shifts the remaining items to the front
            RemoveTurn(0);

        }
    }

    /**
     * Writes the whole list as JSON under SHARED_ARRAY_BUSINESSES; commit writes it synchronously
     * before returning.
     */
    public static void StoreArrayInShared(Context ctx){
        Gson gson = new Gson();
        SharedPreferences confShared = ctx.getSharedPreferences(_Global.SHARED_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editShared = confShared.edit();
        editShared.putString(_Global.SHARED_ARRAY_BUSINESSES, gson.toJson(SingletonArray.ARRAY_TURNS));
        editShared.commit();

    }

    /**
     * Updates only the first slot with a matching marker id and leaves its people-in-front fields
     * unchanged; an id that matches no slot changes nothing.
     */
    public static void UpdateMarkerValues(String mId, String mNumber, String mTime, String[] nextNumbers) {

        for(int i=0; i<ARRAY_TURNS.size(); i++){

            if(mId.equals(ARRAY_TURNS.get(i).getMarkerId())){
                ARRAY_TURNS.get(i).setMarkerNumber(mNumber);
                ARRAY_TURNS.get(i).setMarkerEstimateTime(mTime);
                ARRAY_TURNS.get(i).setMarkerNextNumbers(nextNumbers);
                break;
            }

        }
    }

    /**
     * Same three fields as UpdateMarkerValues, chosen by index; position must lie between 0 and
     * size minus 1, or get throws IndexOutOfBoundsException.
     */
    public static void UpdateMarkerValuesByPosition(String mNumber, String mTime, String[] nextNumbers, int position ) {

                ARRAY_TURNS.get(position).setMarkerNumber(mNumber);
                ARRAY_TURNS.get(position).setMarkerEstimateTime(mTime);
                ARRAY_TURNS.get(position).setMarkerNextNumbers(nextNumbers);

    }
}
