/*
 * Registers the share-target and background-sync plugins before the bridge activity's own onCreate
 * runs, so the bridge starts with both.
 */
package app.newses;

import android.os.Bundle;

import app.newses.background.BackgroundSyncPlugin;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ShareTargetPlugin.class);
        registerPlugin(BackgroundSyncPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
