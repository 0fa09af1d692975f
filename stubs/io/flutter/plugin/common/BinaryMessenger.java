// Stand-in for Flutter's BinaryMessenger: it carries method calls as objects, with no codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    void send(String channel, MethodCall call, MethodChannel.Result reply);

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
