/*
 * Builds the JSON subscribe and publish requests for one named, typed topic and sends them through
 * a shared Ros connection. Subscribing also registers the callback with Ros, so incoming messages
 * on this topic reach it.
 */
package com.example;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Topic {
    private Ros ros;
    private String topic;
    private String type;
    private int throttleRate;
    /**
     * Holds the most recent request; each subscribe or publish replaces it.
     */
    private JSONObject call;
    private ArrayList<CallbackRos> callbacks;

    public Topic(Ros ros, String topic, String type, int throttleRate) {
        this.ros = ros;
        this.topic = topic;
        this.type = type;
        this.throttleRate = throttleRate;
        this.callbacks = new ArrayList<CallbackRos>();
    }

    public Topic(Ros ros, String topic, String type) {
        this.ros = ros;
        this.topic = topic;
        this.type = type;
        // Throttle rate used when none is given.
        this.throttleRate = 200;
        this.callbacks = new ArrayList<CallbackRos>();
    }

    public void subscribe(CallbackRos cb) {
        // The callback is registered before the request is sent, so the first replies find it.
        ros.registerTopicCallback(topic, cb);
        callbacks.add(cb);

        call =  new JSONObject();
        try {
            call.put("op", "subscribe");
            call.put("topic", topic);
            call.put("type", type);
            call.put("throttle_rate", throttleRate);
        }  catch (JSONException e) {
            // the request is sent with whatever fields were set
        }

        // Every call sends a fresh subscribe request, even for a topic that is already subscribed.
        ros.call(call);
    }

    public void publish(String message) {
        call =  new JSONObject();
        try {
            call.put("op", "publish");
            call.put("topic", topic);
            call.put("type", type);
            // The message string is parsed into an object, so it goes out as nested JSON rather
            // than as a quoted string.
            call.put("msg", new JSONObject(message));
        }  catch (JSONException e) {
            // invalid message JSON: the request is sent without "msg"
        }

        ros.call(call);
    }






}
