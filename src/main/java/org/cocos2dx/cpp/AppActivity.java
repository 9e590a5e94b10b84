/*
 * Binds the game's activity to the four managers and relays its lifecycle to them. onCreate sets
 * up the default FirebaseApp, then hands the activity to each manager's onInit. Pause, resume and
 * activity results reach the managers after the activity's own handling, while destroy reaches
 * them before it.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity. It sets the four managers going and forwards its lifecycle to them.
 */
public class AppActivity extends Cocos2dxActivity {

    /**
     * Builds a new array on each call, always in the same order, so each step reaches
     * StatsManager, IapManager, RemoteManager and SocialManager in turn.
     */
    private static ManagerHelper[] managers() {
        return new ManagerHelper[]{
                StatsManager.Instance(), IapManager.Instance(), RemoteManager.Instance(), SocialManager.Instance()
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Remote config and analytics need the default FirebaseApp before the managers start.
        FirebaseApp.initializeApp(this);
        for (ManagerHelper manager : managers()) manager.onInit(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (ManagerHelper manager : managers()) manager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (ManagerHelper manager : managers()) manager.onResume();
    }

    @Override
    protected void onDestroy() {
        // The managers see onDestroy before super.onDestroy runs.
        for (ManagerHelper manager : managers()) manager.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to all four managers, whatever its requestCode, so each manager must
        // pick out its own.
        for (ManagerHelper manager : managers()) manager.onActivityResult(requestCode, resultCode, data);
    }
}
