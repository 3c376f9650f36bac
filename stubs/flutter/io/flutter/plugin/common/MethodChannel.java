// Stand-in for Flutter's engine, which no registry here serves: a named channel between Dart's
// side and a plug-in, working in process through its BinaryMessenger.
package io.flutter.plugin.common;

public final class MethodChannel {

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);
        void error(String errorCode, String errorMessage, Object errorDetails);
        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.handlers.put(name, handler);
    }

    /** Hands the call to Dart's side. */
    public void invokeMethod(String method, Object arguments) {
        messenger.dart.onCall(name, method, arguments);
    }
}
