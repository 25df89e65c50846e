// Stand-in for the Flutter embedding's BinaryMessenger: the engine's side of the channels.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/** Holds the handler of each channel by name and delivers the host's calls to it. */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** Delivers a call to the channel's handler; a channel without one answers notImplemented. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            // Calls the handler directly with no codec, unlike Flutter's messenger, which carries
            // encoded bytes.
            handler.onMethodCall(call, result);
        }
    }
}
