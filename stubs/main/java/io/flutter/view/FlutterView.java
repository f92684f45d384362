/* Stand-in for the Flutter engine's view, which can't run here: it joins platform code and the Dart side by channel name. */
package io.flutter.view;

import android.content.Context;
import android.view.View;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class FlutterView extends View {
    /** Each channel's handlers: the Dart side calls platform code's, platform code the Dart side's. */
    public final Map<String, MethodChannel.MethodCallHandler> platformHandlers = new HashMap<>();
    public final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();

    public FlutterView(Context context) {
        super(context);
    }
}
