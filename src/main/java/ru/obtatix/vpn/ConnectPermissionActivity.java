package ru.obtatix.vpn;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

/** Asks for the VPN permission when needed, then starts the VPN service with the connect action. */
public final class ConnectPermissionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent authorization = null;
        try {
            // prepare returns null when consent is already given. If it throws, connecting is
            // still attempted.
            authorization = VpnService.prepare(this);
        } catch (RuntimeException ignored) {
        }
        if (authorization == null) {
            connect(); // permission already granted
            return;
        }
        try {
            startActivityForResult(authorization, 1);
        } catch (RuntimeException ignored) {
            finish(); // no handler for the consent intent
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK, including a cancelled dialog, closes without connecting.
        if (resultCode == RESULT_OK) connect();
        finish();
    }

    private void connect() {
        try {
            startForegroundService(new Intent(this, ObtatixVpnService.class).setAction("ru.obtatix.vpn.action.CONNECT"));
        } catch (RuntimeException ignored) {
        }
        finish();
    }
}
