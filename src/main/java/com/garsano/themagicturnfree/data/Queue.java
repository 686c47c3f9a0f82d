/*
 * Serializable holder of a queue's id and name, so it can travel in an Intent or Bundle as an
 * extra.
 */
package com.garsano.themagicturnfree.data;

import java.io.Serializable;

/**
 * One queue ("lineal") of a business: its id and its name.
 */
public class Queue implements Serializable {
    /**
     * A fixed serialVersionUID keeps already serialized forms readable after compatible changes to
     * the class.
     */
    private static final long serialVersionUID = 1L;

    public String queueId;
    public String queueName;

    public Queue(String id, String name){
        this.queueId = id;
        this.queueName = name;
    }

    public String getId() {
        return queueId;
    }

    public String getQueueName() {
        return queueName;
    }
}
