/*
 * Callback for background requests: it receives the response JSON, one of the OPERATION_ codes
 * naming the request it answers, and a status value.
 */
package com.garsano.themagicturnfree.data;

public interface AsynctaskInterface {
    public static final int  OPERATION_CHECK_MULTI_NUMBER=0;
    public static final int  OPERATION_CHECK_NUMBER=1;
    public static final int  OPERATION_GET_API_VERSION=2;
    public static final int  OPERATION_GET_BUSINESSES=3;
    public static final int  OPERATION_GET_BUSINESSES_ID=4;
    public static final int  OPERATION_GET_MARKER=5;
    public static final int  OPERATION_GET_MULTI_MARKER=6;
    public static final int  OPERATION_POST_ORDER_NUMBER=7;
    public static final int  OPERATION_POST_REMOVE_NUMBER=8;


    void asynctaskResponse(String json, int operation, int status);
}
