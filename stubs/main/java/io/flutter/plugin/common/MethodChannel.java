/* Stand-in for Flutter's method channel, which can't run here; those of one name on a view are one. */
package io.flutter.plugin.common;

import io.flutter.view.FlutterView;

public class MethodChannel {
    private final FlutterView view;
    private final String name;

    public MethodChannel(FlutterView view, String name) {
        this.view = view;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        view.platformHandlers.put(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        MethodCallHandler handler = view.dartHandlers.get(name);
        if (handler != null) {
            handler.onMethodCall(new MethodCall(method, arguments), null);
        }
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);
    }
}
