/*
 * Shows a two-bar audio level meter. onStart reads saved preferences, opens an AudioRecord at
 * 44100 Hz 16-bit PCM in mono or stereo, and launches a SampleTask that loops on a pool thread,
 * turning each buffer's mean absolute amplitude into a logarithmic level. Each level is posted
 * through vuHandler to updateLevels on the UI thread, which clamps it to 0–120, slows its falls
 * and picks one of fifteen bar images per side. The worker and UI thread share running,
 * sampleTask, rawLeft and rawRight; onStop and onDestroy clear running and release the recorder,
 * and onStart rebuilds the recorder, images and task, so settings changed elsewhere apply on
 * return. MenuSlideTask animates a slide-out menu, and onResume fits the window to fullscreen and
 * display cutouts.
 */
package com.ralbedex.vuMeter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class vuMeter extends Activity {
    
    /**
     * Read from the set_fullscreen preference in onStart; onResume then chooses immersive
     * fullscreen or a plain window from it.
     */
    static boolean fullscreen = true;
    /**
     * Display density in pixels per dp, set in onCreate; MenuSlideTask multiplies its dp widths by
     * it.
     */
    public static float density = 1;
	/**
	 * Half the cutout's safe top inset in pixels, set by adjustForCutout; half of this again is
	 * added to the logo's top margin.
	 */
	public static int insetTop = 0;
	
	private LinearLayout parent;
    private LinearLayout plaque;
    private LinearLayout logo;
    private LinearLayout vuLeft;
    private LinearLayout vuRight;
    private LinearLayout menu;
    /**
     * Handlers made without a Looper argument bind to the thread that constructs the activity, so
     * runnables posted from worker threads run on the UI thread.
     */
    final Handler vuHandler = new Handler();
    final Handler menuHandler = new Handler();
    
    /**
     * Shared between MenuSlideTask, which changes its width on a pool thread, and
     * menuWidthUpdater, which applies it on the UI thread.
     */
    private FrameLayout.LayoutParams menuParams;
   
	/**
	 * String preference values, parsed in onStart; these defaults match the defaults passed to
	 * getString there.
	 */
	private String glowSetting = "1";
	private String updateSetting = "3";
	private String balanceSetting = "50";
	private String calibrationSetting = "100";
	private boolean stereo = false;
	private boolean keepScreenOn = true;
	private boolean running = false;
	/**
	 * When false, onDestroy ends the whole process; only the back key and the exit menu entry
	 * clear it, and each onStart sets it again.
	 */
	private boolean keepAlive = true;
	/**
	 * Channel balance from set_balvalue times 0.01; 0.5 leaves both channels unscaled.
	 */
	private float balance = 0.5f;
	/**
	 * Fraction of the gap to the previous level that is kept when a level falls; higher values
	 * make the bars drop more slowly.
	 */
	private float smoothing = 0.7f;
	private float average = 0;
	/**
	 * Multiplier on the natural log of the mean amplitude; calibration 100 gives 100 * 0.11 = 11.
	 */
	private float scale = 11;
	/**
	 * Number of shorts read per pass, capped at 1000 in onStart; audioBuffer is allocated with
	 * exactly this length.
	 */
	private int bufferSize = 0;

	/**
	 * Last displayed levels, which updateLevels uses as the starting point when smoothing a fall.
	 */
	private int prevRight = 0;
	private int prevLeft = 0;
	
	private int screenHeight = 0;
	private int screenWidth = 0;


	/**
	 * The raw values are written by SampleTask on a pool thread and read, clamped and smoothed by
	 * updateLevels on the UI thread; the level values are what gets drawn.
	 */
	private int rightLevel = 0;
	private int rawRight = 0;
	private int leftLevel = 0;
	private int rawLeft = 0;
	
	/**
	 * Slots 0–14 hold the left bar images and slots 20–34 the right ones, filled in onStart
	 * according to set_glow.
	 */
	private Drawable levelDrawables[] = new Drawable[35];
	private short[] audioBuffer;
	
	private AdView adView;
	private AudioRecord recorder;
	private SampleTask sampleTask;
    
    /**
     * Inflates R.layout.toast as the toast's view, writes the text into its toast_text TextView
     * and shows it for the given Toast duration constant.
     */
    public static void showToast(Context context, String text, int duration)
    {	
        final Toast t = new Toast(context);
        final LayoutInflater toastInflater = LayoutInflater.from(context);
        final View toastView = toastInflater.inflate(R.layout.toast, null);
        t.setView(toastView);
        t.setDuration(duration);
        final TextView textView = t.getView().findViewById(R.id.toast_text);
        textView.setText(text);
        t.show();
    }

	
	/**
	 * While running is true and no later start has replaced it, this worker reads one buffer,
	 * turns its mean absolute amplitude into scale * ln(mean) and posts the result to the UI thread.
	 */
	private class SampleTask extends AsyncTask<String, Void, Void> {
		/** The system calls this to perform work in a worker thread and
		 * delivers it the parameters given to AsyncTask.execute() */
		protected Void doInBackground(String... params) {
		 // The identity check makes an older task stop after its current pass once onStart has
		 // stored a newer one in sampleTask.
		 while (running && sampleTask == this) { 
			// average is a shared field, so it is reset here for each pass to sum only the current
			// buffer.
			average = 0;

			try {
				// read blocks until it fills the buffer. A negative return is an error code, for
				// instance while recording has not started because permission is pending, and the
				// 100 ms sleep keeps the loop from spinning on it.
				if (recorder.read(audioBuffer, 0, bufferSize) < 0) { Thread.sleep(100); }
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			if (stereo) {
				//split the buffer and process the left stereo channel (even samples) first
				for (int i=0;i<bufferSize;i+=2) {
					// Interleaved stereo stores left samples at even indices and right samples at
					// odd ones. The negation happens in int arithmetic, so -32768 becomes 32768
					// without wrapping.
					average += audioBuffer[i] < 0 ? audioBuffer[i] * -1 : audioBuffer[i];
				}
	
				//average of the buffer used to set the bar level
				average /= (bufferSize + 1) / 2;
				
				// Balance scales only the left channel, and only when balance is above 0.5. At
				// 0.75 the factor is 1 - 0.25 * 2 = 0.5, and at 1.0 it is 0. The sum covered only
				// the even samples, so it is divided by their count.
				rawLeft = (int)(scale * Math.log(average) * (balance < 0.5f ? 1.0f : 1.0f - (balance - 0.5f) * 2));
				
				//now process the right channel
				average = 0;

				// Starting at index 1 walks only the odd, right-channel samples.
				for (int i=1;i<bufferSize;i+=2) {
					average += audioBuffer[i] < 0 ? audioBuffer[i] * -1 : audioBuffer[i];
				}
				
				//average of the buffer used to set the right bar level
				average /= bufferSize / 2;
				
				// This mirrors the left rule: right is scaled only when balance is below 0.5, so
				// 0.25 gives 1 - 0.25 * 2 = 0.5. The odd samples' sum is divided by their count.
				rawRight = (int)(scale * Math.log(average) * (balance >= 0.5f ? 1.0f : 1.0f - (0.5f - balance) * 2));				
			}
			else { //mono mode
				
				// The loop covers the whole array, whose length equals bufferSize, so dividing by
				// bufferSize gives the mean absolute amplitude.
				for (int sample : audioBuffer) {
					average += sample < 0 ? sample * -1 : sample;
				}

				average /= bufferSize;
				
				// With scale 11, a mean of 1000 gives ln 1000 ≈ 6.908, so 11 * 6.908 = 75.98,
				// truncated to 75, which falls in the 75–79 band and selects image 9. Silence
				// gives a mean of 0, whose log is negative infinity; the cast turns that into
				// Integer.MIN_VALUE, and updateLevels clamps it to 0.
				rawLeft = (int)(scale * Math.log(average));
			}
			
			// One post per buffer read, so the bars refresh at the rate the recorder fills
			// audioBuffer.
			vuHandler.post(vuUpdater); //update the volume bars on the UI thread
		 }
		  return null;
		}

	}
	

	/**
	 * A single shared Runnable that SampleTask posts after each buffer, so that updateLevels
	 * touches the views only on the UI thread.
	 */
	final Runnable vuUpdater = new Runnable()
	{ 
		public void run() 
			{
				updateLevels();
			}
	};

	/**
	 * Posted by MenuSlideTask on each animation step to apply menuParams, whose width the task has
	 * just changed, on the UI thread.
	 */
	final Runnable menuWidthUpdater = new Runnable() { public void run() { menu.setLayoutParams(menuParams); }};

	
	/**
	 * Runs from the insets listener that onResume sets on Android P and later. It halves the
	 * cutout's safe top inset into insetTop and rebuilds the logo's layout. At 1080 px wide with a
	 * 100 px inset, the logo is 273 px tall (1080 * 0.2537), with a top margin of 18 + 25 = 43 and
	 * a bottom margin of -18. If the insets carry no cutout, the call on the null cutout throws,
	 * and the catch leaves the logo as it was.
	 */
	private WindowInsets adjustForCutout(View v, WindowInsets windowInsets) {
		try
		{
			// Sets the same short-edge cutout mode that onResume sets in fullscreen.
			getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			insetTop = (int) (windowInsets.getDisplayCutout().getSafeInsetTop() / 2f);
			FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(screenWidth * 0.2537f));					
			llp.topMargin = (int)(screenWidth / 60f) + insetTop / 2;
			llp.bottomMargin = (int)(screenWidth / -60f);
			logo.setLayoutParams(llp);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return windowInsets;
	}
	
	
	/**
	 * Runs on the UI thread for each posted reading. It clamps the raw values to 0..120, shows
	 * rises at once but eases falls using smoothing, and stores the results in the prev fields. It
	 * then maps each level to a bar image through fixed bands: below 29, 29–36, 37–43, 44–49, then
	 * five-wide bands from 50 to 99, and 100 or more. In mono mode only the left value is used,
	 * and both bars show the same band.
	 */
	private void updateLevels() {
		if (stereo) {
			if (rawLeft > 120) rawLeft = 120;
			if (rawRight > 120) rawRight =120;
			if (rawLeft < 0) rawLeft = 0;
			if (rawRight < 0) rawRight = 0;

			// With smoothing 0.7, prevLeft 80 and rawLeft 40 give 40 + 40 * 0.7 = 68, so the bar
			// steps down over several updates; a rawLeft of 90 would show 90 at once.
			if (rawLeft < prevLeft) { leftLevel = (int) (rawLeft + (prevLeft - rawLeft) * smoothing); } else { leftLevel = rawLeft; }
			if (rawRight < prevRight) { rightLevel = (int) (rawRight + (prevRight - rawRight) * smoothing); } else { rightLevel = rawRight; }
			
			// These must hold the displayed, smoothed levels rather than the raw ones, so that
			// each fall continues from where the bar actually is.
			prevLeft = leftLevel;
			prevRight = rightLevel;
				
			// The bands don't overlap, so exactly one setBackground runs for each bar; the left
			// bar uses slots 0–14.
			if (leftLevel < 29) { vuLeft.setBackground(levelDrawables[0]);  }
			if (leftLevel >= 29 && leftLevel < 37) { vuLeft.setBackground(levelDrawables[1]);  } 
			if (leftLevel >= 37 && leftLevel < 44) { vuLeft.setBackground(levelDrawables[2]);  } 
			if (leftLevel >= 44 && leftLevel < 50) { vuLeft.setBackground(levelDrawables[3]);  } 
			if (leftLevel >= 50 && leftLevel < 55) { vuLeft.setBackground(levelDrawables[4]);  } 
			if (leftLevel >= 55 && leftLevel < 60) { vuLeft.setBackground(levelDrawables[5]);  } 
			if (leftLevel >= 60 && leftLevel < 65) { vuLeft.setBackground(levelDrawables[6]);  } 
			if (leftLevel >= 65 && leftLevel < 70) { vuLeft.setBackground(levelDrawables[7]);  } 
			if (leftLevel >= 70 && leftLevel < 75) { vuLeft.setBackground(levelDrawables[8]);  } 
			if (leftLevel >= 75 && leftLevel < 80) { vuLeft.setBackground(levelDrawables[9]); } 
			if (leftLevel >= 80 && leftLevel < 85) { vuLeft.setBackground(levelDrawables[10]); } 
			if (leftLevel >= 85 && leftLevel < 90) { vuLeft.setBackground(levelDrawables[11]); } 
			if (leftLevel >= 90 && leftLevel < 95) { vuLeft.setBackground(levelDrawables[12]); } 
			if (leftLevel >= 95 && leftLevel < 100) { vuLeft.setBackground(levelDrawables[13]); } 
			if (leftLevel >= 100) { 
				vuLeft.setBackground(levelDrawables[14]); 
			}	
		
			// The right bar uses the same bands, with images from slots 20–34.
			if (rightLevel < 29) { vuRight.setBackground(levelDrawables[20]); } 
			if (rightLevel >= 29 && rightLevel < 37) { vuRight.setBackground(levelDrawables[21]);  } 
			if (rightLevel >= 37 && rightLevel < 44) { vuRight.setBackground(levelDrawables[22]);  } 
			if (rightLevel >= 44 && rightLevel < 50) { vuRight.setBackground(levelDrawables[23]);  } 
			if (rightLevel >= 50 && rightLevel < 55) { vuRight.setBackground(levelDrawables[24]);  }
			if (rightLevel >= 55 && rightLevel < 60) { vuRight.setBackground(levelDrawables[25]);  }
			if (rightLevel >= 60 && rightLevel < 65) { vuRight.setBackground(levelDrawables[26]); }
			if (rightLevel >= 65 && rightLevel < 70) { vuRight.setBackground(levelDrawables[27]); }
			if (rightLevel >= 70 && rightLevel < 75) { vuRight.setBackground(levelDrawables[28]); }
			if (rightLevel >= 75 && rightLevel < 80) { vuRight.setBackground(levelDrawables[29]); }
			if (rightLevel >= 80 && rightLevel < 85) { vuRight.setBackground(levelDrawables[30]); }
			if (rightLevel >= 85 && rightLevel < 90) { vuRight.setBackground(levelDrawables[31]); }
			if (rightLevel >= 90 && rightLevel < 95) { vuRight.setBackground(levelDrawables[32]); }
			if (rightLevel >= 95 && rightLevel < 100) { vuRight.setBackground(levelDrawables[33]); }
			if (rightLevel >= 100) {
				vuRight.setBackground(levelDrawables[34]);
			}
			
		}
		else {
			if (rawLeft > 120) rawLeft = 120;
			if (rawLeft < 0) rawLeft = 0;

			// The same fall smoothing as in stereo, applied to the single channel.
			if (rawLeft < prevLeft) { leftLevel = (int) (rawLeft + (prevLeft - rawLeft) * smoothing); } else { leftLevel = rawLeft; }
 
			// In the bands below, each band sets both bars: the left from slots 0–14 and the right
			// from the matching slot 20 higher.
			prevLeft = leftLevel;
			
			//set the the volume bars depending on the calculated level
			if (leftLevel < 29) { vuLeft.setBackground(levelDrawables[0]); vuRight.setBackground(levelDrawables[20]); }
			if (leftLevel >= 29 && leftLevel < 37) { vuLeft.setBackground(levelDrawables[1]); vuRight.setBackground(levelDrawables[21]);  } 
			if (leftLevel >= 37 && leftLevel < 44) { vuLeft.setBackground(levelDrawables[2]); vuRight.setBackground(levelDrawables[22]); } 
			if (leftLevel >= 44 && leftLevel < 50) { vuLeft.setBackground(levelDrawables[3]); vuRight.setBackground(levelDrawables[23]);  } 
			if (leftLevel >= 50 && leftLevel < 55) { vuLeft.setBackground(levelDrawables[4]); vuRight.setBackground(levelDrawables[24]);  }
			if (leftLevel >= 55 && leftLevel < 60) { vuLeft.setBackground(levelDrawables[5]); vuRight.setBackground(levelDrawables[25]);  }
			if (leftLevel >= 60 && leftLevel < 65) { vuLeft.setBackground(levelDrawables[6]);  vuRight.setBackground(levelDrawables[26]);  }
			if (leftLevel >= 65 && leftLevel < 70) { vuLeft.setBackground(levelDrawables[7]);  vuRight.setBackground(levelDrawables[27]);  }
			if (leftLevel >= 70 && leftLevel < 75) { vuLeft.setBackground(levelDrawables[8]);  vuRight.setBackground(levelDrawables[28]); }
			if (leftLevel >= 75 && leftLevel < 80) { vuLeft.setBackground(levelDrawables[9]);  vuRight.setBackground(levelDrawables[29]); }
			if (leftLevel >= 80 && leftLevel < 85) { vuLeft.setBackground(levelDrawables[10]); vuRight.setBackground(levelDrawables[30]); }
			if (leftLevel >= 85 && leftLevel < 90) { vuLeft.setBackground(levelDrawables[11]); vuRight.setBackground(levelDrawables[31]); }
			if (leftLevel >= 90 && leftLevel < 95) { vuLeft.setBackground(levelDrawables[12]); vuRight.setBackground(levelDrawables[32]); }
			if (leftLevel >= 95 && leftLevel < 100) { vuLeft.setBackground(levelDrawables[13]); vuRight.setBackground(levelDrawables[33]); }
			if (leftLevel >= 100)
			{
				vuLeft.setBackground(levelDrawables[14]); 
				vuRight.setBackground(levelDrawables[34]);
			}
		}
		
	}
	
	/**
	 * The view's tag, parsed with Integer.decode, selects the action. Tag 2 opens Settings, and
	 * tags 3 and 5 open myAbout; each sets keepAlive so that onDestroy does not end the process.
	 * Tag 4 clears keepAlive and finishes, so onDestroy then kills the process. Every tag except 5
	 * then toggles the menu; 5 returns before that.
	 */
	public void menu_select(View v)
	{
		Intent intent = null;
		switch (Integer.decode(v.getTag().toString()))
		{
		case 2:
				keepAlive = true;
			    intent = new Intent(getBaseContext(), Settings.class);
			    startActivity(intent);
				overridePendingTransition(R.anim.dialog_enter, R.anim.dialog_exit);
				break;
		case 3:
				keepAlive = true;
			    intent = new Intent(getBaseContext(), myAbout.class);
			    startActivity(intent);
				overridePendingTransition(R.anim.dialog_enter, R.anim.dialog_exit);
				break;
		case 4:
				keepAlive = false;
			    finish();
				break;
		case 5:
				keepAlive = true;
				intent = new Intent(getBaseContext(), myAbout.class);
				startActivity(intent);
				overridePendingTransition(R.anim.dialog_enter, R.anim.dialog_exit);
				return;
		}			
		
		menu_slide(null);
		
	}

    /**
     * Runs the toggle on the thread pool so the paced animation does not block the UI thread;
     * menu_select passes null for the view.
     */
    public void menu_slide(View v)
    {
       new MenuSlideTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    
    @Override
    public void onBackPressed()
    {
    	// Clearing keepAlive before finishing makes onDestroy kill the process.
    	keepAlive = false;
    	super.onBackPressed();
    }
    
    /**
     * Animates the menu's width between 0 and 70 dp on a pool thread, posting each new width to
     * menuHandler and sleeping between steps.
     */
    private class MenuSlideTask extends AsyncTask<String, Void, Void> 
    {
		@Override
    	protected Void doInBackground(String... params) {
		  menuParams = (FrameLayout.LayoutParams) menu.getLayoutParams();
		  
		  // Only a fully closed or fully open menu starts an animation, so a tap during a slide is
		  // ignored rather than starting a second loop on the same params.
		  if (!(menuParams.width == 0 || menuParams.width == (int)(70 * density)))
		  {
			return null;  
		  }
		  
		  Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    	  if (menuParams.width == 0) {
    		  // The step is the integer part of density, at least 1. At density 3, w runs 0, 3, …,
    		  // 69, giving widths 0, 9, …, 207 px over 24 steps.
    		  for (int w = 0; w < 71; w+=Math.max(1, (int)density))
    		  {
    			  menuParams.width = (int)(w * density);
    			  menuHandler.post(menuWidthUpdater);
    			  // Alpha rises with w, from 0.3 at w 0 to 1.0 at w 70.
    			  try { menu.setAlpha(w / 100.0f + 0.3f); } catch (Exception e) { e.printStackTrace(); }
					try {
						// Each pause is w / 5 ms, so the slide slows as it opens; at w 50 it
						// pauses 10 ms.
						Thread.sleep((int) (w * 2 / 10.0f));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	  		  }
		  // Sets the exact open width that the check at the start of doInBackground compares
		  // against, since the loop can stop short of 70 when the step is larger than 1.
		  menuParams.width = (int)(70 * density);
    	  } else {
    		  // Closing walks w back down, and the pauses shorten as the menu narrows.
    		  for (int w = 70; w > 0; w-=Math.max(1, (int)density))
    		  {
    			  menuParams.width = (int)(w * density);
    			  menuHandler.post(menuWidthUpdater);
    			  try { menu.setAlpha(w / 100.0f + 0.3f); } catch (Exception e) { e.printStackTrace(); }
					try {
						Thread.sleep((int) (w * 2 / 10.0f));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
    		  }
    		  // A width of zero marks the menu as closed for the next tap's check.
    		  menuParams.width = 0;
    	  }
    	  return null;
    	}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flags and requestWindowFeature come before setContentView, which Android
        // requires for requestWindowFeature.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        
		MobileAds.initialize(this, status -> {});
		AdRequest adRequest = new AdRequest.Builder().build();


		adView = findViewById(R.id.adView);
		adView.loadAd(adRequest);
		
        // The ad view plays R.anim.ad only after an ad has loaded.
        adView.setAdListener(new AdListener() {
        	@Override
        	public void onAdLoaded() {
        		adView.startAnimation(AnimationUtils.loadAnimation(vuMeter.this, R.anim.ad));
        	}
        });
        
        parent = findViewById(R.id.Parent);
        plaque = findViewById(R.id.Plaque);
        logo = findViewById(R.id.Logo);
        menu = findViewById(R.id.Menu);
        vuLeft = findViewById(R.id.VU_L);
        vuRight = findViewById(R.id.VU_R);
		
        density = getBaseContext().getResources().getDisplayMetrics().density;
        
        // Above Jelly Bean, getRealMetrics reports the full display size, including system bars;
        // older versions use the resource metrics.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
		{
			 DisplayMetrics metrics = new DisplayMetrics();
			 getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

			 screenWidth = metrics.widthPixels;
			 screenHeight = metrics.heightPixels;
		}
		else
		{
			 screenWidth = getBaseContext().getResources().getDisplayMetrics().widthPixels;
			 screenHeight = getBaseContext().getResources().getDisplayMetrics().heightPixels;
		}
		
			// The logo's height is 0.2537 of the screen width, with a top margin of 0.75% of the
			// height; onResume or adjustForCutout may replace these params.
			FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(screenWidth * 0.2537f));
			llp.topMargin =  (int)(screenHeight * 0.0075f);
			logo.setLayoutParams(llp);
   		
     
            // The plaque is half the screen width wide and 0.15 of the width tall, centred at the
            // bottom; at 1080 x 2340 this gives 540 x 162 px with a 93 px bottom margin.
            FrameLayout.LayoutParams layoutBtnParams = new FrameLayout.LayoutParams((int)(screenWidth * 0.5f), (int)(screenWidth * 0.5f * 0.3f));
	        layoutBtnParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
	        layoutBtnParams.bottomMargin = (int)(screenHeight * 0.04f);
	        plaque.setLayoutParams(layoutBtnParams);
    }
    

    @Override
	public void onDestroy() {
	  // Clearing running ends the sampling loop at its next check.
	  running = false;

	  try {
		  if (recorder != null)
		  {
			 // stop is called only on an initialized recorder, and release follows either way; if
			 // onStop has already released it, recorder is null and this block is skipped.
			 if (recorder.getState() == AudioRecord.STATE_INITIALIZED) recorder.stop();
			 recorder.release();
			 recorder = null;
		  }
	    } 
	  	catch (IllegalStateException e) 
	  	{
	  		e.printStackTrace();
	  	} 
	  	
	    if (adView != null) { adView.destroy(); }
	    
	    super.onDestroy();
	    
	    // killProcess runs after super.onDestroy, and only when the back key or the exit menu
	    // entry cleared keepAlive.
	    if (!keepAlive) { android.os.Process.killProcess(android.os.Process.myPid()); }
	}

	@Override
    public void onPause() {
        if(adView != null) {
        	// Pauses ads while the activity is in the background; onResume resumes them.
        	adView.pause();
        }
        super.onPause();
    }
      
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    // 1234 must match the request code passed in onStart. On a grant, onStart runs again to
	    // rebuild the recorder, start recording and launch a sampling task that replaces the first.
	    if (requestCode == 1234) {
	        // An empty result array, as when the request is interrupted, is treated like a denial,
	        // so recording does not restart.
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	           
	        	try
	        	{
	        		onStart();
	        	}
	        	catch (Exception e) { e.printStackTrace(); }
	        }
	    }
	}

	
	@Override
    public void onResume() 
    {
		// Applies the fullscreen preference that onStart has just read, since onStart runs before
		// onResume.
		if (fullscreen)
		{
			// On P and later, short-edge cutout mode lets the content extend into the cutout area.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;	}
			
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
			try
			{
				// Immersive sticky hides the status and navigation bars; a swipe shows them
				// briefly before they hide again.
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;	}
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			
			// Without fullscreen there is no cutout offset, so the logo gets the adjustForCutout
			// size with a plain width/60 top margin.
			FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,(int)(screenWidth * 0.2537f));
			llp.bottomMargin = (int)(screenWidth / -60f);
			llp.topMargin = (int)(screenWidth / 60f);
			logo.setLayoutParams(llp);
		}
		
		// On P and later, each insets dispatch reruns adjustForCutout to reposition the logo, and
		// the same insets are passed on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			//requires minimum SDK of P+
			parent.setOnApplyWindowInsetsListener((v, insets) -> {
				adjustForCutout(v, insets);
				return insets;
			});
		}
		
		if(adView != null) {
        	adView.resume();
        }
		
        super.onResume();
    } 
      

	@Override
	public void onStart() {
		// Rebuilds the sampling setup each time the activity becomes visible. It reads
		// preferences, creates the recorder and buffer, starts recording if permission is held,
		// derives scale, balance and smoothing, loads the bar images and launches a new
		// SampleTask.
		super.onStart();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());

		fullscreen = prefs.getBoolean("set_fullscreen", true);

        calibrationSetting = prefs.getString("set_calvalue_", "100");
		balanceSetting = prefs.getString("set_balvalue", "50");
		stereo = prefs.getBoolean("set_stereo", false);
		keepScreenOn = prefs.getBoolean("set_screen", true);
		updateSetting = prefs.getString("set_update", "3");
		glowSetting = prefs.getString("set_glow", "1");
		
        parent.setKeepScreenOn(keepScreenOn);

        // After a grant, onStart runs again while the first start's recorder is still held.
        if (recorder != null) { recorder.release(); }
        // Mono records from the VOICE_RECOGNITION source and stereo from MIC, both at 44100 Hz
        // 16-bit, with bufferSize starting as the minimum size reported for that format; a
        // rejected argument shows a toast instead.
        try
        {
			if (stereo == false)
			{
				bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			} else
			{
				bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		    	recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			}
        }
        catch (IllegalArgumentException ex)
        {
        	showToast(this.getApplicationContext(), "Cannot initialize recording" , Toast.LENGTH_SHORT);
        }

	    // The cap limits each read to 1000 shorts, about 23 ms of mono audio or 11 ms of stereo at
	    // 44100 Hz, which sets how often the bars refresh.
	    if (bufferSize > 1000) { bufferSize = 1000; } //cap the buffer size
	    
        try
        {	        
        	// A negative size, such as an error code from getMinBufferSize, makes the allocation
        	// throw and shows the same toast.
        	audioBuffer = new short[bufferSize];
        }
        catch (Exception e)
        {
        	showToast(this.getApplicationContext(), "Cannot initialize recording" , Toast.LENGTH_SHORT);
        }
        // Without RECORD_AUDIO, the request is made and recording waits; on a grant,
        // onRequestPermissionsResult reruns this method, which then reaches startRecording.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
        	ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1234);
            
        } else
        {
			try {
		        recorder.startRecording();
			}
			catch (Exception ex) { ex.printStackTrace(); }
        }

        try
        {
        	// A set_calvalue_ of "120" gives 120 * 0.11 = 13.2; text that can't be parsed falls
        	// back to 11, the value for 100.
        	scale = Float.parseFloat(calibrationSetting) * 0.11f;
        }
        catch (NumberFormatException e)
        {
        	scale = 11;
        }
        
    	try
    	{
    		// A value of "75" gives 0.75, which halves the left channel in stereo; text that can't
    		// be parsed means centred.
    		balance = Float.parseFloat(balanceSetting) * 0.01f;
    	} catch (NumberFormatException e)
    	{
    		balance = 0.5f;
    	}
    	

    	try
    	{
	    	// set_update values 1–5 select smoothing from 0.1 (fast fall) to 0.97 (slow fall).
	    	// Another number leaves smoothing at its previous value, and text that isn't a number
	    	// resets it to 0.7.
	    	switch (Integer.decode(updateSetting))
	    	{
	    	case 1: 
	    		smoothing = 0.1f;
	    		break;
	    	case 2: 
	    		smoothing = 0.5f;
	    		break;
	    	case 3: 	
	    		smoothing = 0.7f;
	    		break;
	    	case 4: 
	    		smoothing = 0.9f;
	    		break;
	    	case 5:
	    		smoothing = 0.97f;
	    		break;
	    	}
    	}
    	catch (NumberFormatException ex)
    	{
    		smoothing = 0.7f;
    	}
    	
		
	    //-----------Bar Images-------------//
	    
    	switch (Integer.decode(glowSetting))
    	{
    	// set_glow values 1, 2 and 3 load three image sets into the same slots; any other number
    	// leaves the slots unchanged.
    	case 1:
			levelDrawables[0] = getResources().getDrawable(R.drawable.vu0l);
		    levelDrawables[1] = getResources().getDrawable(R.drawable.vu1l);
		    levelDrawables[2] = getResources().getDrawable(R.drawable.vu2l);
		    levelDrawables[3] = getResources().getDrawable(R.drawable.vu3l);
		    levelDrawables[4] = getResources().getDrawable(R.drawable.vu4l);
		    levelDrawables[5] = getResources().getDrawable(R.drawable.vu5l);
		    levelDrawables[6] = getResources().getDrawable(R.drawable.vu6l);
		    levelDrawables[7] = getResources().getDrawable(R.drawable.vu7l);
		    levelDrawables[8] = getResources().getDrawable(R.drawable.vu8l);
		    levelDrawables[9] = getResources().getDrawable(R.drawable.vu9l);
		    levelDrawables[10] = getResources().getDrawable(R.drawable.vu10l);
		    levelDrawables[11] = getResources().getDrawable(R.drawable.vu11l);
		    levelDrawables[12] = getResources().getDrawable(R.drawable.vu12l);
		    levelDrawables[13] = getResources().getDrawable(R.drawable.vu13l);
		    levelDrawables[14] = getResources().getDrawable(R.drawable.vu14l);

		    levelDrawables[20] = getResources().getDrawable(R.drawable.vu0r);
		    levelDrawables[21] = getResources().getDrawable(R.drawable.vu1r);
		    levelDrawables[22] = getResources().getDrawable(R.drawable.vu2r);
		    levelDrawables[23] = getResources().getDrawable(R.drawable.vu3r);
		    levelDrawables[24] = getResources().getDrawable(R.drawable.vu4r);
		    levelDrawables[25] = getResources().getDrawable(R.drawable.vu5r);
		    levelDrawables[26] = getResources().getDrawable(R.drawable.vu6r);
		    levelDrawables[27] = getResources().getDrawable(R.drawable.vu7r);
		    levelDrawables[28] = getResources().getDrawable(R.drawable.vu8r);
		    levelDrawables[29] = getResources().getDrawable(R.drawable.vu9r);
		    levelDrawables[30] = getResources().getDrawable(R.drawable.vu10r);
		    levelDrawables[31] = getResources().getDrawable(R.drawable.vu11r);
		    levelDrawables[32] = getResources().getDrawable(R.drawable.vu12r);
		    levelDrawables[33] = getResources().getDrawable(R.drawable.vu13r);
		    levelDrawables[34] = getResources().getDrawable(R.drawable.vu14r);
		    break;
    	case 2:
			levelDrawables[0] = getResources().getDrawable(R.drawable.vu0l_);
		    levelDrawables[1] = getResources().getDrawable(R.drawable.vu1l_);
		    levelDrawables[2] = getResources().getDrawable(R.drawable.vu2l_);
		    levelDrawables[3] = getResources().getDrawable(R.drawable.vu3l_);
		    levelDrawables[4] = getResources().getDrawable(R.drawable.vu4l_);
		    levelDrawables[5] = getResources().getDrawable(R.drawable.vu5l_);
		    levelDrawables[6] = getResources().getDrawable(R.drawable.vu6l_);
		    levelDrawables[7] = getResources().getDrawable(R.drawable.vu7l_);
		    levelDrawables[8] = getResources().getDrawable(R.drawable.vu8l_);
		    levelDrawables[9] = getResources().getDrawable(R.drawable.vu9l_);
		    levelDrawables[10] = getResources().getDrawable(R.drawable.vu10l_);
		    levelDrawables[11] = getResources().getDrawable(R.drawable.vu11l_);
		    levelDrawables[12] = getResources().getDrawable(R.drawable.vu12l_);
		    levelDrawables[13] = getResources().getDrawable(R.drawable.vu13l_);
		    levelDrawables[14] = getResources().getDrawable(R.drawable.vu14l_);

		    levelDrawables[20] = getResources().getDrawable(R.drawable.vu0r_);
		    levelDrawables[21] = getResources().getDrawable(R.drawable.vu1r_);
		    levelDrawables[22] = getResources().getDrawable(R.drawable.vu2r_);
		    levelDrawables[23] = getResources().getDrawable(R.drawable.vu3r_);
		    levelDrawables[24] = getResources().getDrawable(R.drawable.vu4r_);
		    levelDrawables[25] = getResources().getDrawable(R.drawable.vu5r_);
		    levelDrawables[26] = getResources().getDrawable(R.drawable.vu6r_);
		    levelDrawables[27] = getResources().getDrawable(R.drawable.vu7r_);
		    levelDrawables[28] = getResources().getDrawable(R.drawable.vu8r_);
		    levelDrawables[29] = getResources().getDrawable(R.drawable.vu9r_);
		    levelDrawables[30] = getResources().getDrawable(R.drawable.vu10r_);
		    levelDrawables[31] = getResources().getDrawable(R.drawable.vu11r_);
		    levelDrawables[32] = getResources().getDrawable(R.drawable.vu12r_);
		    levelDrawables[33] = getResources().getDrawable(R.drawable.vu13r_);
		    levelDrawables[34] = getResources().getDrawable(R.drawable.vu14r_);
		    break;
    	case 3:
			levelDrawables[0] = getResources().getDrawable(R.drawable.vu0l__);
		    levelDrawables[1] = getResources().getDrawable(R.drawable.vu1l__);
		    levelDrawables[2] = getResources().getDrawable(R.drawable.vu2l__);
		    levelDrawables[3] = getResources().getDrawable(R.drawable.vu3l__);
		    levelDrawables[4] = getResources().getDrawable(R.drawable.vu4l__);
		    levelDrawables[5] = getResources().getDrawable(R.drawable.vu5l__);
		    levelDrawables[6] = getResources().getDrawable(R.drawable.vu6l__);
		    levelDrawables[7] = getResources().getDrawable(R.drawable.vu7l__);
		    levelDrawables[8] = getResources().getDrawable(R.drawable.vu8l__);
		    levelDrawables[9] = getResources().getDrawable(R.drawable.vu9l__);
		    levelDrawables[10] = getResources().getDrawable(R.drawable.vu10l__);
		    levelDrawables[11] = getResources().getDrawable(R.drawable.vu11l__);
		    levelDrawables[12] = getResources().getDrawable(R.drawable.vu12l__);
		    levelDrawables[13] = getResources().getDrawable(R.drawable.vu13l__);
		    levelDrawables[14] = getResources().getDrawable(R.drawable.vu14l__);

		    levelDrawables[20] = getResources().getDrawable(R.drawable.vu0r__);
		    levelDrawables[21] = getResources().getDrawable(R.drawable.vu1r__);
		    levelDrawables[22] = getResources().getDrawable(R.drawable.vu2r__);
		    levelDrawables[23] = getResources().getDrawable(R.drawable.vu3r__);
		    levelDrawables[24] = getResources().getDrawable(R.drawable.vu4r__);
		    levelDrawables[25] = getResources().getDrawable(R.drawable.vu5r__);
		    levelDrawables[26] = getResources().getDrawable(R.drawable.vu6r__);
		    levelDrawables[27] = getResources().getDrawable(R.drawable.vu7r__);
		    levelDrawables[28] = getResources().getDrawable(R.drawable.vu8r__);
		    levelDrawables[29] = getResources().getDrawable(R.drawable.vu9r__);
		    levelDrawables[30] = getResources().getDrawable(R.drawable.vu10r__);
		    levelDrawables[31] = getResources().getDrawable(R.drawable.vu11r__);
		    levelDrawables[32] = getResources().getDrawable(R.drawable.vu12r__);
		    levelDrawables[33] = getResources().getDrawable(R.drawable.vu13r__);
		    levelDrawables[34] = getResources().getDrawable(R.drawable.vu14r__);
    		break;
      }
    	
			// running must be true before the task starts, because the loop exits as soon as it
			// reads false. onStop and onDestroy clear it, and a task also ends once a later start
			// has replaced it.
			running = true;
			(sampleTask = new SampleTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			keepAlive = true; //keeps onDestroy from killing the process
		}

	@Override
    public void onStop() {
	  // Runs whenever the activity is hidden, for example while Settings or myAbout is shown,
	  // releasing the microphone until the next onStart reopens it with freshly read settings.
	  running = false;
	  try {
		  if (recorder != null) {
			  if (recorder.getState() == AudioRecord.STATE_INITIALIZED) recorder.stop();
			  recorder.release();
			  recorder = null;
		  }
	  } 
	  catch (IllegalStateException e) 
	  {
	  	e.printStackTrace();
	  }
	  super.onStop();
 }

}
