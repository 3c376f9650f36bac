package io.flutter.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Dart's side in the tests: sends calls as Dart does and keeps the replies and the calls that reach it. */
class DartSide implements MethodChannel.Result {

    final PluginRegistry.Registrar registrar = new PluginRegistry.Registrar();
    final List<MethodCall> calls = new ArrayList<>();
    private Object reply;

    DartSide() {
        registrar.messenger().setDart((channel, method, arguments) -> calls.add(new MethodCall(method, arguments)));
    }

    /** Sends method with its key, value pairs on channel, idles the main looper and gives the reply. */
    Object send(String channel, String method, Object... pairs) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) arguments.put((String) pairs[i], pairs[i + 1]);
        reply = null;
        registrar.messenger().handler(channel).onMethodCall(new MethodCall(method, arguments), this);
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    @Override public void success(Object result) { reply = result; }
    @Override public void error(String code, String message, Object details) { reply = "error " + code; }
    @Override public void notImplemented() { reply = "notImplemented"; }
}
