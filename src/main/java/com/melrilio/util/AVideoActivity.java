/*
 * Full-screen activity that plays one bundled video chosen by the "strUrl" extra, then finishes
 * with a fade when playback completes. onCreate reads the extras, builds an empty centered layout
 * and posts startVideo after a short delay; startVideo creates the sized VideoView and starts it.
 * onPause and onResume save and restore the play position through static fields. For the opening
 * video, a back press or a touch release opens a yes/no dialog whose yes button ends the activity.
 * The static dialog method and its check rely on sActivityThis, which onCreate sets.
 */
package com.melrilio.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.altevex.tricksterM.EasyLog;
import com.altevex.tricksterM.R;

public class AVideoActivity extends Activity {

	/**
	 * Selects the clip. startVideo maps only "OpeningVideo" and "kakao" to a resource, and only
	 * "OpeningVideo" allows the stop dialog.
	 */
	private static String strUrl = null;
	/**
	 * Base video size in pixels, multiplied by the scale extras to get the view size.
	 */
	private final static float fScreenRealSizeW = 1024.0f;
	private final static float fScreenRealSizeH = 576.0f;
	private static Handler sVideoHandler = null;
	private static final int VIDEO_DELAY_TIME = 500;
	private static RelativeLayout mainLayout = null;
	private static AVideoActivity sActivityThis = null;
	private static AlertDialog alertD = null;

	private static VideoView videoV = null;
	/**
	 * Playback position in milliseconds, saved in onPause and sought back to in onResume.
	 */
	private static int iVideoPos = 0;
	/**
	 * Scale factors from the intent; a missing extra gives 0, which makes the view zero-sized on
	 * that axis.
	 */
	private static float fScaleX = 0.0f; 
	private static float fScaleY = 0.0f; 
	
	private static final String TAG = "AVideoActivity";
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // 화면이 꺼지는것 방지
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
    	// Static reference used by the static dialog method and the completion listener, so it
    	// must be set before startVideo or the dialog runs.
    	sActivityThis = this;

        Intent activityIntent = getIntent();
        strUrl = activityIntent.getStringExtra("strUrl");
		fScaleX = activityIntent.getFloatExtra("fScaleX", 0.0f);
		fScaleY = activityIntent.getFloatExtra("fScaleY", 0.0f);

        mainLayout = new RelativeLayout(this);
		mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mainLayout.setGravity(Gravity.CENTER);
		setContentView(mainLayout);

        // startVideo runs 500 ms later on this thread's looper, so the VideoView is created only
        // after onCreate has set the layout as the content view.
        sVideoHandler = new Handler();
        sVideoHandler.postDelayed(mPlayVideoRunnable, VIDEO_DELAY_TIME);
    }
   
    protected void onResume()
    {
		EasyLog.logDebug(TAG, "onResume() called.");
    	super.onResume();

		// Skips seeking while videoV is still null, as it is before the first delayed startVideo
		// has run.
		if(videoV != null) {
			videoV.seekTo(iVideoPos);
			videoV.start();
		}

    }
    
	protected void onPause()
	{
		EasyLog.logDebug(TAG, "onPause() called.");

		if(videoV != null) {
			iVideoPos = videoV.getCurrentPosition();
			videoV.pause();
		}

		super.onPause();
	}
    
	protected void onDestroy()
	{
		EasyLog.logDebug(TAG, "onDestroy() called.");
		
		// Cancels a stop dialog that is still open, so it is not left attached to the finishing
		// activity.
		if(isAlertDialogExist()) {
			alertD.cancel();
		}
		
		super.onDestroy();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is always consumed here. For the opening video it opens the stop dialog unless one
		// is showing; for any other clip it does nothing, so back never closes this activity
		// directly.
		boolean bResult = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

            if(strUrl.equals("OpeningVideo") && !isAlertDialogExist()) {

                openVideoFinishDialog();

            }

			break;
			
		default:
			bResult = super.onKeyDown(keyCode, event);
			break;
		}
		
		return bResult;
	}

	public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_UP) {
            // Only the touch release opens the dialog, and not while one is already showing;
            // returning false leaves the event unconsumed.
            if(strUrl.equals("OpeningVideo") && !isAlertDialogExist()) {
                openVideoFinishDialog();
            }
        }

        return false;
	}


	
	public void startVideo() {
			
	    // Locks the screen to either landscape direction by sensor on API 9 and above; older
	    // devices keep their current orientation.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	    } 
	    

        videoV = new VideoView(sActivityThis);
        LayoutParams lyParams = new LayoutParams
        (
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        // Size example: with fScaleX and fScaleY both 1.25 the view is 1024*1.25 = 1280 by
        // 576*1.25 = 720 pixels. The int cast truncates any fractions.
        lyParams.height = (int) (fScreenRealSizeH * fScaleY);
        lyParams.width = (int) (fScreenRealSizeW * fScaleX);
        videoV.setLayoutParams(lyParams);

        // Video의 컨트롤러 사용
        MediaController mediaController = new MediaController(this)
        {
            /* (non-Javadoc)
             * 비디오컨트롤러를 보이지 않게 처리하기 위해 show() 메소드를 비워 둔다.
             * @see android.widget.MediaController#show()
             */
            @Override
            public void show()
            {

            }
        };
        mediaController.setAnchorView(videoV);
        mediaController.hide();
        videoV.setMediaController(mediaController);

        // Picks the raw resource by strUrl; any other value leaves no URI set on the view before
        // start().
        if(strUrl.equals("OpeningVideo")) {
            // 시작 동영상
            videoV.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.frist));
        } else if(strUrl.equals("kakao")) {
            videoV.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro_memory_kakao));
        }

        mainLayout.addView(videoV);
        videoV.requestFocus();
        videoV.start();


        // When playback completes, the activity finishes and replaces its exit animation with a
        // fade in/out.
        videoV.setOnCompletionListener(new OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                sActivityThis.finish();
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
	}
	
	private Runnable mPlayVideoRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			startVideo();
		}
	};
	
	/**
	 * Builds the stop-video confirmation with the Material dialog theme on API 21+, the Holo theme
	 * on API 11-20 and the default theme before that. It uses sActivityThis, so onCreate must have
	 * run first.
	 */
	public static void openVideoFinishDialog() {
		Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
		    builder = new AlertDialog.Builder(new ContextThemeWrapper(sActivityThis, android.R.style.Theme_Material_Dialog_NoActionBar));
		} 
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
		    builder = new AlertDialog.Builder(new ContextThemeWrapper(sActivityThis, android.R.style.Theme_Holo_Dialog));
		} 
		else 
		{
		    builder = new AlertDialog.Builder(sActivityThis);
		}

		builder.setMessage(R.string.dialog_stopvideo_content)
				.setTitle(R.string.app_name)
				.setOnKeyListener(new OnKeyListener()
				{
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
					{
						boolean bReturn = false;
						// Back inside the dialog closes only the dialog, on key down, and returns
						// true so the key does not reach the activity.
						if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && isAlertDialogExist())
						{
							bReturn = true;
							dialog.dismiss();
						}
						return bReturn;
					}
				})
				.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
						// Yes ends the video activity without waiting for playback to finish; this
						// path applies no fade transition.
						sActivityThis.finish();
					}
				})
				.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
					}
				});

		// The shown dialog is kept so isAlertDialogExist and onDestroy can check and cancel it.
		alertD = builder.show();

	}
	
	/**
	 * True only while a dialog built by openVideoFinishDialog is on screen; a dismissed dialog
	 * reports false, so the next back press or touch can open a new one.
	 */
	public static boolean isAlertDialogExist()
	{
		return alertD != null && alertD.isShowing();
	}
}
