// Stand-in for the Cocos2d-x engine's activity, which is not part of this project. The engine
// itself (GL surface, renderer, native library) is not rebuilt: this is a plain Activity whose GL
// thread is the main looper.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {

    private final Handler glHandler = new Handler(Looper.getMainLooper());

    /**
     * Queues the task where the engine's GL thread would run it.
     */
    public void runOnGLThread(Runnable task) {
        glHandler.post(task);
    }
}
