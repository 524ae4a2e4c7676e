package ru.obtatix.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/** The launcher screen. */
public final class MainActivity extends Activity {
    static final String EXTRA_TARGET = "target";

    /**
     * Opens this screen on one of its targets: "connection" (home), "payment" or "updates". An
     * existing screen is brought to the front and receives the target in onNewIntent.
     */
    static Intent notificationIntent(Context context, String target) {
        return new Intent(context, MainActivity.class)
                .setAction("ru.obtatix.vpn.open." + target)
                .putExtra(EXTRA_TARGET, target)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText("OBTATIX VPN");
        title.setTextSize(24);
        title.setGravity(Gravity.CENTER);
        setContentView(title);
    }
}
