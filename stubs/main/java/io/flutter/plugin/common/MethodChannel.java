/* Stand-in for Flutter's method channel, which can't run here; those of one name on a view are one. */
package io.flutter.plugin.common;

import io.flutter.view.FlutterView;

public class MethodChannel {
    private final FlutterView mView;
    private final String mName;

    public MethodChannel(FlutterView view, String name) {
        mView = view;
        mName = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        mView.platformHandlers.put(mName, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        MethodCallHandler handler = mView.dartHandlers.get(mName);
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
