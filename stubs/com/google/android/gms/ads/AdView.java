// Stand-in for the ad SDK (not the real library): a placeholder banner that "loads" at once,
// reports the load to its listener once it is neither paused nor destroyed, and shows no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean loaded;
    private boolean paused;
    private boolean destroyed;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(255, 224, 130));
        setTextColor(Color.BLACK);
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        handler.post(this::report);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void destroy() {
        destroyed = true;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        handler.post(this::report);
    }

    private void report() {
        if (loaded && !paused && !destroyed && listener != null) {
            loaded = false;
            listener.onAdLoaded();
        }
    }
}
