/*
 * Captures one event and one exception with the Java server SDK and closes the client, which
 * sends them to POST {host}/batch. Run from /work/main after `mvn -pl 001_metrics install`:
 *
 *   java -cp 001_metrics/target/classes 001_metrics/src/example/java/com/cyrolin/metrics/example/ServerExample.java [host]
 *
 * host defaults to the stand-in server (java stubs/server/ModeServer.java --port 8787 ...).
 */
package com.cyrolin.metrics.example;

import com.cyrolin.metrics.CaptureOptions;
import com.cyrolin.metrics.ModeMetrics;
import com.cyrolin.metrics.Options;

import java.util.Map;

public class ServerExample {
    public static void main(String[] args) {
        Options options = new Options("example-key", args.length > 0 ? args[0] : "http://127.0.0.1:8787");
        options.debug = true;
        ModeMetrics metrics = new ModeMetrics(options);

        CaptureOptions attribution = new CaptureOptions();
        attribution.groups = Map.of("company", "acme");
        metrics.capture("user-42", "order_completed", Map.of("total", 129.9, "currency", "EUR"), attribution);

        try {
            Integer.parseInt("not a number");
        } catch (NumberFormatException error) {
            metrics.captureException(error, "user-42", Map.of("job", "import"), true, "manual");
        }

        // Flushes the queue (retrying as the contract says) and stops the worker thread.
        metrics.close();
        System.out.println("captured an event and an exception, closed the client (host " + options.host + ")");
    }
}
