/* Stand-in for the Flutter tool's generated plugin registrant: this app has no plugins. */
package io.flutter.plugins;

import io.flutter.app.FlutterActivity;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterActivity registry) {
    }
}
