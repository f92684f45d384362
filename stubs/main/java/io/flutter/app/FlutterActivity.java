/* Stand-in for the Flutter embedding's activity, which can't run here. */
package io.flutter.app;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.view.FlutterView;

public class FlutterActivity extends Activity {
    private FlutterView mFlutterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Flutter's, this onCreate starts no Dart code.
        mFlutterView = new FlutterView(this);
        setContentView(mFlutterView);
    }

    public FlutterView getFlutterView() {
        return mFlutterView;
    }
}
