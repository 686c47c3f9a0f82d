/*
 * Serializable record of one ticket slot. It holds the queue and business it belongs to, marker
 * data (current and last number, people in front, estimated time, next numbers, start date), a
 * notification message, a state code, an animation type and an empty flag. SingletonArray keeps a
 * fixed set of these: it builds placeholders with the boolean constructor and then fills them in
 * place through the setters. All marker values are strings, and SingletonArray parses
 * markerPeopleInFront as an int unless it is "-".
 */
package com.garsano.themagicturnfree.data;

import java.io.Serializable;

//List Shared Item
public class MultiTicketBusiness implements Serializable {
    /**
     * A fixed value, so stored instances stay readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public String queueId;
    public String queueNumber;
    public String queueLetterNumber;
    public String queueName;
    public String businessName;
    public String urlAds;
    public String markerId;
    public String markerLastNumber;
    public String markerNumber;
    public String markerLastPeopleInFront;
    public String markerPeopleInFront;
    public String markerEstimateTime;
    /**
     * Kept by reference: the constructor and setter store the caller's array, and the getter
     * returns that same array.
     */
    public String[] markerNextNumbers;
    public String markerInitDate;
    public String notificationMessage;
    /**
     * SingletonArray treats a state of 3 as not active: it skips such slots when checking people
     * in front and when listing active queue ids.
     */
    public int state;
    /**
     * True marks a placeholder slot that AddTurn may overwrite; NumberOfTurns counts only the
     * slots where this is false.
     */
    public boolean empty;
    /**
     * Placeholders set this to -1; the full constructor does not set it, so it stays 0 there.
     */
    public int animationType;


    /**
     * Every field keeps its default: null strings, state 0, animationType 0 and empty false. An
     * object built this way therefore counts as an occupied slot.
     */
    public MultiTicketBusiness(){


    }

    /**
     * Only queueLetterNumber (empty string), animationType (-1) and the flag are set; the other
     * strings stay null and state stays 0. As a result, placeholders have null queue and marker
     * ids.
     */
    public MultiTicketBusiness(boolean empty){
        //para rellenar los arrays iniciales meterle un dummy y decir que todos estan vacios
        this.queueLetterNumber="";
        this.animationType=-1;
        this.empty = empty;

    }

    /**
     * Copies every argument as it is; the queueNumer argument fills queueNumber and
     * markerLastNUmber fills markerLastNumber. animationType is not a parameter.
     */
    public MultiTicketBusiness( String queueId, String queueNumer, String queueLetterNumber,  String queueName,
                               String businessName, String urlAds, String markerId, String markerLastNUmber, String markerNumber,
                               String markerLastPeopleInFront, String markerPeopleInFront, String markerEstimateTime, String[] markerNextNumbers , String markerInitDate,
                               String notificationMessage ,int state, boolean empty
    ){

        this.queueId = queueId;
        // Values are assigned without checks, so null arguments are stored as null.
        this.queueNumber=queueNumer;
        this.queueLetterNumber=queueLetterNumber;
        this.queueName = queueName;
        this.businessName = businessName;
        this.urlAds = urlAds;
        this.markerId=markerId;
        this.markerLastNumber=markerLastNUmber;
        this.markerNumber=markerNumber;
        this.markerLastPeopleInFront=markerLastPeopleInFront;
        this.markerPeopleInFront=markerPeopleInFront;
        this.markerEstimateTime=markerEstimateTime;
        // The caller's array is stored, not copied.
        this.markerNextNumbers=markerNextNumbers;
        this.markerInitDate=markerInitDate;
        this.notificationMessage=notificationMessage;
        this.state=state;
        this.empty=empty;


    }
    public String getQueueId() {
        return queueId;
    }

    public void setQueueId(String queueId) {
        this.queueId = queueId;
    }

    /**
     * queueNumber and queueLetterNumber are separate strings, and placeholders hold only the
     * second (as an empty string).
     */
    public String getQueueNumber() {
        return queueNumber;
    }

    public void setQueueNumber(String queueNumber) {
        this.queueNumber = queueNumber;
    }

    public String getQueueLetterNumber() {
        return queueLetterNumber;
    }

    public void setQueueLetterNumber(String queueLetterNumber) {
        this.queueLetterNumber = queueLetterNumber;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getUrlAds() {
        return urlAds;
    }

    public void setUrlAds(String urlAds) {
        this.urlAds = urlAds;
    }

    public String getMarkerId() {
        return markerId;
    }

    public void setMarkerId(String markerId) {
        this.markerId = markerId;
    }

    public String getMarkerLastNumber() {
        return markerLastNumber;
    }

    public void setMarkerLastNumber(String markerLastNumber) {
        this.markerLastNumber = markerLastNumber;
    }

    public String getMarkerNumber() {
        return markerNumber;
    }

    public void setMarkerNumber(String markerNumber) {
        this.markerNumber = markerNumber;
    }

    public String getMarkerLastPeopleInFront() {
        return markerLastPeopleInFront;
    }

    public void setMarkerLastPeopleInFront(String markerLastPeopleInFront) {
        this.markerLastPeopleInFront = markerLastPeopleInFront;
    }

    /**
     * A count held as text; SingletonArray expects either "-" or digits here for any active,
     * non-empty slot.
     */
    public String getMarkerPeopleInFront() {
        return markerPeopleInFront;
    }

    public void setMarkerPeopleInFront(String markerPeopleInFront) {
        this.markerPeopleInFront = markerPeopleInFront;
    }

    public String getMarkerEstimateTime() {
        return markerEstimateTime;
    }

    public void setMarkerEstimateTime(String markerEstimateTime) {
        this.markerEstimateTime = markerEstimateTime;
    }

    public String[] getMarkerNextNumbers() {
        return markerNextNumbers;
    }

    public void setMarkerNextNumbers(String[] markerNextNumbers) {
        this.markerNextNumbers = markerNextNumbers;
    }

    public String getMarkerInitDate() {
        return markerInitDate;
    }

    public void setMarkerInitDate(String markerInitDate) {
        this.markerInitDate = markerInitDate;
    }

    public String getNotificationMessage() {
        return notificationMessage;
    }

    public void setNotificationMessage(String notificationMessage) {
        this.notificationMessage = notificationMessage;
    }

    /**
     * No range is enforced; 3 is the only value the shown code treats specially.
     */
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getAnimationType() {
        return animationType;
    }

    /**
     * The argument named showAnimation is stored as animationType.
     */
    public void setAnimationType(int showAnimation) {
        this.animationType = showAnimation;
    }

    /**
     * Reports the placeholder flag, not whether the fields hold data: a fully built object passed
     * true still counts as empty.
     */
    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }
}
