/*
 * Runs the library against the stub rosbridge server over a real socket. The test starts the stub,
 * connects a Ros client to it and subscribes to /chatter. It then publishes three strings and
 * checks that they reach the subscriber in order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

import com.example.Ros;
import com.example.Topic;

public class RoundTripTest {
    @Test
    public void publishedMessagesReachTheSubscriber() throws Exception {
        CountDownLatch listening = new CountDownLatch(1);
        // Port 0 leaves the choice of port to the system. The onStart override releases the latch
        // once the server listens, so the client never connects too early.
        RosbridgeStub server = new RosbridgeStub(0) {
            @Override
            public void onStart() {
                listening.countDown();
            }
        };
        server.start();
        assertTrue(listening.await(10, TimeUnit.SECONDS));

        BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
        Ros ros = new Ros("ws://localhost:" + server.getPort());
        ros.connect();
        Topic chatter = new Topic(ros, "/chatter", "std_msgs/String", 0);
        chatter.subscribe(received::add);
        chatter.publish("{\"data\":\"hello\"}");
        chatter.publish("{\"data\":\"world\"}");
        // The test expects this text to arrive as an empty message body.
        chatter.publish("not JSON");
        // poll returns null after its timeout, so a message that never arrives fails here with a
        // NullPointerException rather than an assertion.
        assertEquals("hello", received.poll(10, TimeUnit.SECONDS).getString("data"));
        assertEquals("world", received.poll(10, TimeUnit.SECONDS).getString("data"));
        assertEquals(0, received.poll(10, TimeUnit.SECONDS).length());
        server.stop();
    }
}
