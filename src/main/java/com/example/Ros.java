/*
 * Keeps one WebSocket connection to a server speaking a JSON protocol and routes each incoming
 * message, by its "topic" field, to the callbacks registered for that topic. connect() must run
 * before call(). Incoming messages arrive on the socket's thread and pass through handleMessage,
 * which shares the callback map with the register and deregister methods under this object's lock.
 */
package com.example;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class Ros {
    private URI uri;
    /**
     * Maps a topic name to its callbacks in registration order; a key stays only while its list is
     * non-empty, since deregistering the last callback removes it.
     */
    private HashMap<String, ArrayList<CallbackRos>> callbacks;
    private WebSocketClient mWebSocketClient;

    public Ros(String link) {
        try {
            // Created before the URI is parsed, so the map exists even when the link is invalid;
            // in that case uri stays null.
            callbacks = new HashMap<>();
            uri = new URI(link);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    public URI getURI() {return uri;}

    public void connect() {
        // Any earlier connection is closed first, so only one client feeds handleMessage at a
        // time.
        if (mWebSocketClient != null) {
            mWebSocketClient.close();
        }
        mWebSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
            }

            public void onMessage(String message) {
                try {
                    handleMessage(new JSONObject(message));
                } catch (JSONException e) {
                    // messages that are not valid JSON are ignored
                }

            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception e) {
            }


        };
        try {
            // Returns once the socket is open or has failed.
            mWebSocketClient.connectBlocking();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the object as JSON text; connect() must have run first, because mWebSocketClient is
     * only created there.
     */
    public void call(JSONObject obj) {
        mWebSocketClient.send(obj.toString());
    }

    /**
     * Callbacks run on the calling thread while the Ros lock is held, so a registration from
     * another thread waits until they return.
     */
    public synchronized void handleMessage(JSONObject json) {
        String topic = new String();
        try {
            topic = json.getString("topic");
        }
        catch (JSONException e) {
            // no topic: the empty topic is looked up
        }
        
        ArrayList<CallbackRos> callbacks = this.callbacks.get(topic);

        if (callbacks != null) {
            // For example, {"topic":"/a"} with no "msg" reaches each /a callback as {}.
            JSONObject msg = new JSONObject();
            try {
                msg = json.getJSONObject("msg");
            }
            catch (JSONException e) {
                // no message body: callbacks get an empty object
            }

            for (CallbackRos cb : callbacks) {
                cb.handleMessage(msg);
            }
        }
    }

    public synchronized void registerTopicCallback(String topic, CallbackRos cb) {
        if (!callbacks.containsKey(topic)) {
            callbacks.put(topic, new ArrayList<CallbackRos>());
        }

        // Duplicates are kept, so a callback registered twice is called twice for each message.
        callbacks.get(topic).add(cb);
    }

    public synchronized void deregisterTopicCallback(String topic, CallbackRos cb) {
        if (callbacks.containsKey(topic)) {
            ArrayList<CallbackRos> callbacks = this.callbacks.get(topic);

            // remove drops only the first matching entry, so one deregistration undoes one
            // registration.
            if (callbacks.contains(cb)) {
                callbacks.remove(cb);
            }

            if (callbacks.size() == 0) {
                this.callbacks.remove(topic);
            }
        }
    }


}
