// Uses the library as a caller would: subscribes to /chatter, publishes each further argument on it
// and prints what comes back. Start a server first, such as the stand-in in stubs/.
import com.example.Ros;
import com.example.Topic;

public class Chatter {
    public static void main(String[] args) throws InterruptedException {
        Ros ros = new Ros(args.length > 0 ? args[0] : "ws://localhost:9090");
        ros.connect();
        Topic chatter = new Topic(ros, "/chatter", "std_msgs/String", 0);
        chatter.subscribe(msg -> System.out.println("received " + msg));
        for (int i = 1; i < args.length; i++) {
            chatter.publish(args[i]);
        }
        Thread.sleep(1000);
        System.exit(0);
    }
}
