/*
 * Quick Settings tile that mirrors ObtatixVpnService's snapshot. While listening, a receiver for
 * the status broadcast calls refresh, which maps mode() and the sign-in state onto the tile's
 * state, label or subtitle, and description. A tap disconnects when the tunnel is not off;
 * otherwise it opens a permission helper or the app, or starts the service in the foreground,
 * unlocking the device first if needed. Failures to start a service fall back to opening the app.
 */
package ru.obtatix.vpn;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.net.VpnService;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/** Quick Settings tile that shows the VPN connection state and toggles it. */
public final class VpnTileService extends TileService {
    /**
     * Guards against double registration; set only after registerReceiver succeeds.
     */
    private boolean listening;
    private final BroadcastReceiver status = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { refresh(); }
    };

    /**
     * Presence is also recorded in onStartListening, since listening implies the tile is added.
     */
    @Override public void onTileAdded() { super.onTileAdded(); QuickControlWizard.setTileAdded(this, true); }
    @Override public void onTileRemoved() { super.onTileRemoved(); QuickControlWizard.setTileAdded(this, false); }

    @Override public void onStartListening() {
        super.onStartListening();
        QuickControlWizard.setTileAdded(this, true);
        if (!listening) {
            IntentFilter filter = new IntentFilter("ru.obtatix.vpn.action.STATUS");
            // API 33+ requires an explicit export flag; NOT_EXPORTED limits delivery to the app's
            // own broadcasts. On failure listening stays false, so the next onStartListening tries
            // again.
            try { if (Build.VERSION.SDK_INT >= 33) registerReceiver(status, filter, Context.RECEIVER_NOT_EXPORTED); else registerReceiver(status, filter); listening = true; }
            catch (RuntimeException ignored) {}
        }
        // Refreshes at once because broadcasts sent while not listening were missed.
        refresh();
    }

    @Override public void onStopListening() {
        if (listening) { try { unregisterReceiver(status); } catch (RuntimeException ignored) {} listening = false; }
        super.onStopListening();
    }

    /**
     * TrafficFormat.OFF idle, CONNECTING starting, CONNECTED connected. A "starting" snapshot
     * counts only while the service is alive, so a stale state reads as idle.
     */
    private static int mode() {
        ObtatixVpnService.Snapshot snapshot = ObtatixVpnService.snapshot();
        if (snapshot.isConnected()) return TrafficFormat.CONNECTED;
        if ("starting".equals(snapshot.state) && ObtatixVpnService.isServiceAlive()) return TrafficFormat.CONNECTING;
        return TrafficFormat.OFF;
    }

    private void refresh() {
        Tile tile = getQsTile(); if (tile == null) return;
        boolean ru = ControlNotifications.ru();
        int state = mode();
        int tileState; String tail;
        // Off and signed out gives unavailable with a sign-in hint. Off otherwise is inactive,
        // showing the expiry text when the snapshot says "expired". Active shows the country name,
        // falling back to the state word while connecting or when the name is empty.
        if (state == TrafficFormat.OFF && !ControlNotifications.signedIn()) { tileState = Tile.STATE_UNAVAILABLE; tail = AppUpdates.tr("Нужен вход", "Sign in"); }
        else if (state == TrafficFormat.OFF) { tileState = Tile.STATE_INACTIVE; tail = "expired".equals(ObtatixVpnService.snapshot().state) ? AppUpdates.tr("Доступ закончился", "Access expired") : TrafficFormat.stateWord(TrafficFormat.OFF, ru); }
        else { tileState = Tile.STATE_ACTIVE; tail = countryName(); if (state == TrafficFormat.CONNECTING || tail.isEmpty()) tail = TrafficFormat.stateWord(state, ru); }
        tile.setState(tileState);
        // Tile subtitles exist only from API 29, so older systems, and the named manufacturer, put
        // the state in the label.
        boolean stateInLabel = Build.VERSION.SDK_INT < 29 || "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
        if (stateInLabel) tile.setLabel(tail);
        else { tile.setLabel("Sample Tunnel"); tile.setSubtitle(tail); }
        tile.setContentDescription("Sample Tunnel, " + tail);
        tile.setIcon(Icon.createWithResource(this, R.drawable.ic_stat_obtatix)); tile.updateTile();
    }

    private String countryName() { return TrafficFormat.countryName(ObtatixVpnService.currentLocation(), AppLanguage.resolved()); }

    @Override public void onClick() {
        super.onClick();
        // Any non-off state, including connecting, is treated as a disconnect tap.
        if (mode() != TrafficFormat.OFF) {
            try { startService(new Intent(this, ObtatixVpnService.class).setAction("ru.obtatix.vpn.action.DISCONNECT")); }
            catch (RuntimeException error) { openApp(); }
            return;
        }
        if (!ControlNotifications.canConnectWithoutApp(this)) {
            boolean helper;
            // The helper is used only when signed in, with no conflicting VPN, and
            // VpnService.prepare returns an intent, meaning consent is still needed; any exception
            // falls back to the app.
            try { helper = ControlNotifications.signedIn() && !VpnConflict.present(this) && VpnService.prepare(this) != null; }
            catch (RuntimeException error) { helper = false; }
            if (helper) openHelper(); else openApp();
            return;
        }
        Runnable connect = () -> {
            try { startForegroundService(new Intent(this, ObtatixVpnService.class).setAction("ru.obtatix.vpn.action.CONNECT")); }
            catch (RuntimeException error) { openApp(); }
        };
        // When locked, unlockAndRun defers the connect until the user unlocks.
        if (isLocked()) unlockAndRun(connect); else connect.run();
    }

    private void openHelper() {
        Intent intent = new Intent(this, ConnectPermissionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // API 34+ needs the PendingIntent overload; request codes 6 here and 5 in openApp keep the
        // two PendingIntents distinct.
        try { if (Build.VERSION.SDK_INT >= 34) startActivityAndCollapse(PendingIntent.getActivity(this, 6, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)); else startActivityAndCollapse(intent); }
        catch (RuntimeException error) { openApp(); }
    }

    private void openApp() {
        Intent intent = MainActivity.notificationIntent(this, "connection").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { if (Build.VERSION.SDK_INT >= 34) startActivityAndCollapse(PendingIntent.getActivity(this, 5, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)); else startActivityAndCollapse(intent); } catch (RuntimeException ignored) {}
    }
}
