// A small stand-in for a rosbridge server (which runs inside ROS and can't run here): it serves
// only the subscribe and publish operations that this library sends.
import java.net.InetSocketAddress;
import java.util.HashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class RosbridgeStub extends WebSocketServer {
    // per connection: topic -> {throttle rate in ms, time of the last message sent}
    private final HashMap<WebSocket, HashMap<String, long[]>> subscriptions = new HashMap<>();

    public RosbridgeStub(int port) {
        super(new InetSocketAddress("localhost", port));
    }

    public static void main(String[] args) {
        new RosbridgeStub(args.length > 0 ? Integer.parseInt(args[0]) : 9090).start();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        synchronized (subscriptions) {
            subscriptions.put(conn, new HashMap<>());
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (subscriptions) {
            subscriptions.remove(conn);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        synchronized (subscriptions) {
            handle(conn, message);
        }
    }

    private void handle(WebSocket conn, String message) {
        try {
            JSONObject call = new JSONObject(message);
            String topic = call.getString("topic");
            if (call.optString("op").equals("subscribe")) {
                subscriptions.get(conn).put(topic, new long[] {call.optLong("throttle_rate"), 0});
            } else if (call.optString("op").equals("publish")) {
                String out = new JSONObject().put("op", "publish").put("topic", topic)
                        .put("msg", call.optJSONObject("msg", new JSONObject())).toString();
                long now = System.currentTimeMillis();
                subscriptions.forEach((to, topics) -> {
                    long[] sub = topics.get(topic);
                    if (sub != null && now - sub[1] >= sub[0]) {
                        sub[1] = now;
                        to.send(out);
                    }
                });
            }
        } catch (JSONException e) {
            // text that isn't JSON, or has no topic, is ignored
        }
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onStart() {
    }
}
