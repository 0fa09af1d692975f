// Stand-in for Flutter's DartExecutor: two ends of one messenger, the platform's and Dart's. A
// call sent from one end goes by channel name to the handler that the other end set for it.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor {

    private final End platform = new End();

    private final End dart = new End();

    public DartExecutor() {
        platform.peer = dart;
        dart.peer = platform;
    }

    public BinaryMessenger getBinaryMessenger() {
        return platform;
    }

    /** The Dart side's end: it sends calls to the platform side and hears the platform's calls. */
    public BinaryMessenger getDartEnd() {
        return dart;
    }

    private static class End implements BinaryMessenger {

        private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

        private End peer;

        @Override
        public void send(String channel, MethodCall call, MethodChannel.Result reply) {
            MethodChannel.MethodCallHandler handler = peer.handlers.get(channel);
            if (handler == null) {
                reply.notImplemented();
            } else {
                handler.onMethodCall(call, reply);
            }
        }

        @Override
        public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
            handlers.put(channel, handler);
        }
    }
}
