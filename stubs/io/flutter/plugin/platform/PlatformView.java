package io.flutter.plugin.platform;

import android.view.View;

/**
 * Stand-in for Flutter's platform view (flutter_embedding): an Android view the Flutter engine
 * shows inside the Dart widget tree, and lets go of with dispose.
 */
public interface PlatformView {
    /**
     * Only getView and dispose are declared here, unlike Flutter's interface, which also has
     * default hooks such as onFlutterViewAttached.
     */
    View getView();

    void dispose();
}
