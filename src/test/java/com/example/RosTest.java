/*
 * Tests topic dispatch in Ros without any server, by calling handleMessage directly with JSON
 * objects and recording which callbacks ran with which bodies. The cases cover duplicate
 * registrations, messages missing a topic or a msg, removing one registration at a time, and
 * changing registrations while another thread dispatches.
 */
package com.example;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class RosTest {
    private final Ros ros = new Ros("ws://localhost:9090");
    private final List<String> got = new ArrayList<>();
    /**
     * Each callback prefixes its letter, so an entry in got shows both the callback that ran and
     * the body it got.
     */
    private final CallbackRos a = msg -> got.add("a" + msg);
    private final CallbackRos b = msg -> got.add("b" + msg);
    private final CallbackRos c = msg -> got.add("c" + msg);

    @Test
    public void dispatchesByTopic() {
        ros.registerTopicCallback("/t", a);
        // The same callback is registered twice on /t, so the expected list holds two entries from
        // a for a single message.
        ros.registerTopicCallback("/t", a);
        ros.registerTopicCallback("/u", b);
        ros.registerTopicCallback("", c);
        ros.handleMessage(new JSONObject("{'topic':'/t','msg':{'x':1}}"));
        // no topic: only the empty topic's callbacks; no msg: an empty object
        ros.handleMessage(new JSONObject("{'msg':{'x':2}}"));
        // This message has a topic but no msg, so b receives an empty object and records b{}.
        ros.handleMessage(new JSONObject("{'topic':'/u'}"));
        assertEquals(Arrays.asList("a{\"x\":1}", "a{\"x\":1}", "c{\"x\":2}", "b{}"), got);
    }

    @Test
    public void deregisterTakesOneRegistrationAtATime() {
        ros.registerTopicCallback("/t", a);
        ros.registerTopicCallback("/t", a);
        // After two registrations, one call removes only one of them. The next message then
        // reaches a once, and after the second removal a gets nothing more.
        ros.deregisterTopicCallback("/t", a);
        ros.handleMessage(new JSONObject("{'topic':'/t'}"));
        ros.deregisterTopicCallback("/t", a);
        ros.handleMessage(new JSONObject("{'topic':'/t'}"));
        assertEquals(Arrays.asList("a{}"), got);
    }

    @Test
    public void registersWhileTheSocketThreadDispatches() throws Exception {
        List<Throwable> errors = new ArrayList<>();
        ros.registerTopicCallback("/t", msg -> {});
        // This thread plays the socket thread. Its 200000 dispatches run long enough to overlap
        // with the register and deregister loop below.
        Thread socket = new Thread(() -> {
            for (int i = 0; i < 200000; i++) {
                ros.handleMessage(new JSONObject("{'topic':'/t'}"));
            }
        });
        // Any exception thrown while dispatching ends up here and makes the final assertion fail.
        socket.setUncaughtExceptionHandler((t, e) -> errors.add(e));
        socket.start();
        while (socket.isAlive()) {
            ros.registerTopicCallback("/t", a);
            ros.deregisterTopicCallback("/t", a);
        }
        assertEquals(Arrays.asList(), errors);
    }
}
