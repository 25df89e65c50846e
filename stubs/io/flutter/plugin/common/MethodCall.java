// Stand-in for the Flutter embedding's MethodCall: the members that BlePlugin uses.
package io.flutter.plugin.common;

import java.util.Map;

/** A call from Dart: the method's name and its arguments, a map of named values or null. */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The named argument, or null when there is none. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Non-map arguments give null here, unlike Flutter, which throws ClassCastException.
        return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
    }
}
