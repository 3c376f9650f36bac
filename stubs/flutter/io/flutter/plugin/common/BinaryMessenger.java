// Stand-in for Flutter's engine, which no registry here serves: it joins Dart's side and the
// plug-ins' channels in process.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {

    /** Dart's side: receives each call that a plug-in invokes on a channel. */
    public interface Dart {
        void onCall(String channel, String method, Object arguments);
    }

    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    Dart dart = (channel, method, arguments) -> { };

    public void setDart(Dart dart) {
        this.dart = dart;
    }

    /** The handler that the channel's plug-in registered: Dart's side delivers its calls there. */
    public MethodChannel.MethodCallHandler handler(String channel) {
        return handlers.get(channel);
    }
}
