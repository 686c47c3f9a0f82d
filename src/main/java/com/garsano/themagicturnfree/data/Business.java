/*
 * Serializable record of one business: id, name, address, latitude and longitude (all strings),
 * and an optional list of queues. toString returns only the name, and that is the text
 * SearchAdapter's filter matches against.
 */
package com.garsano.themagicturnfree.data;

import java.io.Serializable;
import java.util.ArrayList;

public class Business implements Serializable {
    /**
     * A fixed value keeps instances serialized earlier readable as long as the fields stay
     * compatible; changing it makes those instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    public String businessId;
    public String businessName;
    public String businessAddress;
    public String businessLatitude;
    public String businessLongitude;
    public ArrayList<Queue> queues;


    /**
     * All fields start null, including queues.
     */
    public Business(){

    }

    public Business(String name){
        this.businessName = name;

    }

    /**
     * queues stays null with this constructor.
     */
    public Business(String id,String name, String address, String lat, String lon){
        this.businessId = id;
        this.businessName = name;
        this.businessAddress = address;
        this.businessLatitude = lat;
        this.businessLongitude = lon;

    }

    /**
     * Copies the given queues into a new list, so later changes to the caller's list do not reach
     * this object; a null argument makes addAll throw NullPointerException.
     */
    public Business(String id, String name, String address, String lat, String lon, ArrayList<Queue> queues){
        this.businessId = id;
        this.businessName = name;
        this.businessAddress = address;
        this.businessLatitude = lat;
        this.businessLongitude = lon;
        this.queues = new ArrayList<Queue>();
        this.queues.addAll(queues);



    }


    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getBusinessAddress() {
        return businessAddress;
    }

    public void setBusinessAddress(String address) {
        this.businessAddress = address;
    }

    public String getBusinessLatitude() {
        return businessLatitude;
    }

    public void setBusinessLatitude(String latitude) {
        this.businessLatitude = latitude;
    }

    public String getBusinessLongitude() {
        return businessLongitude;
    }

    public void setBusinessLongitude(String longitude) {
        this.businessLongitude = longitude;
    }

    /**
     * Unlike the constructor, this keeps the given list itself, so the caller and this object
     * share it.
     */
    public void setQueues(ArrayList<Queue> queues){
        this.queues = queues;
    }

    /**
     * Returns the stored list and not a copy; it is null when no queues were ever given.
     */
    public ArrayList<Queue> getQueues(){
        return this.queues;

    }

    /**
     * The business name, which the adapters' filters match a typed prefix against.
     */
    @Override
    public String toString() {
        return businessName;
    }

}
