/*
 * Launcher activity: shows the logo-and-loading view, then hands its own extras (target_url,
 * push_payload) on to MainActivity and finishes. MainActivity builds the same view as its splash
 * overlay until the page has loaded. sRemoteBitmap is the slot for a remote splash image, which
 * MainActivity shows instead and clears; this build configures no remote splash URL, so it stays
 * null.
 */
package com.calrirex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class SplashActivity extends Activity {

    /** 远程开屏图，MainActivity 显示后清空。 */
    static Bitmap sRemoteBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(buildLogoLoadingView(this));
        Intent intent = new Intent(this, MainActivity.class);
        Bundle extras = getIntent().getExtras();
        if (extras != null) intent.putExtras(extras);
        startActivity(intent);
        finish();
    }

    /** logo + loading，铺满 splashBg。 */
    static View buildLogoLoadingView(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(context.getColor(R.color.splashBg));

        ImageView logo = new ImageView(context);
        logo.setImageResource(R.mipmap.ic_launcher);
        int size = Math.round(96f * density);
        layout.addView(logo, new LinearLayout.LayoutParams(size, size));

        ProgressBar loading = new ProgressBar(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Math.round(24f * density);
        layout.addView(loading, lp);
        return layout;
    }
}
