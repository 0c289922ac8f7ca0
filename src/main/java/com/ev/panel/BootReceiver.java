/*
 * Starts the three background services each time this broadcast arrives, then checks the default
 * home screen setting through SetHome.ensure.
 */
package com.ev.panel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent i) {
        ctx.startService(new Intent(ctx, CloudflaredService.class));
        ctx.startService(new Intent(ctx, AlarmService.class));
        ctx.startService(new Intent(ctx, PanelApiService.class));
        if (PanelBridgeService.configured(ctx)) ctx.startService(new Intent(ctx, PanelBridgeService.class));
        // varsayılan Ana Ekran ayarını denetle
        SetHome.ensure(ctx);
    }
}
