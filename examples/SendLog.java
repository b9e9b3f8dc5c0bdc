/*
 * Example: sends entries to a log server with each of LogConnection's three ways of sending.
 *
 * Run after the build, with the stand-in log server started:
 *     java -cp target/classes examples/SendLog.java localhost 8090
 */
import java.util.Arrays;

import com.midadex.logging.LogConnection;
import com.midadex.logging.LogEntry;

public class SendLog {

    public static void main(String[] args) throws Exception {
        // The port is passed on as the command-line string; the tests use a constructor that takes
        // an int port.
        LogConnection connection = new LogConnection(args[0], args[1]);

        LogEntry entry = new LogEntry();
        entry.putString("message", "started, 0% done");
        entry.putInt("step", 1);
        entry.putDouble("load", 0.25);
        entry.putList("tags", Arrays.asList("example", "send"));
        connection.log(entry);

        // The same entry is sent again: "message" and "step" are replaced, while "load" and "tags"
        // keep the values put above.
        entry.putString("message", "working, 50% done");
        entry.putInt("step", 2);
        System.out.println("logAndWait returned " + connection.logAndWait(entry));

        for (int step = 3; step <= 5; step++) {
            // Each step gets its own copy, which carries "load" and "tags" from entry; puts on the
            // copy don't reach entry.
            LogEntry background = new LogEntry(entry);
            background.putString("message", "in the background");
            background.putInt("step", step);
            connection.logAsynchronously(background);
        }
        // The worker is a daemon thread: give it time to send before the program ends.
        Thread.sleep(2000);
    }
}
