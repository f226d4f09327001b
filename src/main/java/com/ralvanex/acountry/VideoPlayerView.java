/*
 * Shows a video from a URL in a semi-transparent black overlay with a close button in the
 * top-right corner. A spinner covers the wait until the first frame renders, or until the video is
 * prepared on older Android versions. Pressing the close button or Back opens a confirmation
 * dialog, and only its "yes" answer calls onVideoClosed. A playback error closes the spinner and
 * shows an error dialog whose button also reports onVideoClosed, and normal completion reports
 * onVideoEnded.
 */
package com.ralvanex.acountry;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.ralvanex.icefarm.ru.R;

public class VideoPlayerView extends RelativeLayout implements MediaPlayer.OnPreparedListener, 
																MediaPlayer.OnCompletionListener,
																MediaPlayer.OnErrorListener {
	private VideoViewExtended vidView;
	private IVideoCallbacks mCallbacks;
	private ImageButton button;
	private ProgressDialog mSpinner;
	private AlertDialog confDlg;
	private AlertDialog errorDlg;

	final Context mContext;
	
	private MediaController mController;

	/**
	 * The constructor builds the spinner, video view, close button and confirmation dialog, adds
	 * the views, starts playback and shows the spinner; VideoView delays the actual start until
	 * the stream is prepared.
	 */
	public VideoPlayerView(Context context, String videoURI, IVideoCallbacks callbacks) {
		super(context);

		button = new ImageButton(context);
		mCallbacks = callbacks;

	    mSpinner = new ProgressDialog(getContext());
	    mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    mSpinner.setCanceledOnTouchOutside(false);
	    mSpinner.setMessage("Loading...");

		setBackgroundColor(Color.BLACK);
		// 178 of 255 is about 70% opacity, so whatever lies behind the overlay shows through
		// dimly.
		getBackground().setAlpha(178);

		vidView = new VideoViewExtended(context);
		
		button.setBackgroundResource(R.drawable.close_button);

        String vidAddress = add_url_prefix(videoURI); 
		Uri vidUri = Uri.parse(vidAddress);
		vidView.setVideoURI(vidUri);
       	Logger.info("[VideoPlayerView] show video from " + videoURI);
        
        // VideoView is a SurfaceView; these calls place its surface above the window contents so
        // the overlay background does not hide it.
        vidView.setZOrderOnTop(true);
        vidView.setZOrderMediaOverlay(true);

        vidView.setBackgroundColor(Color.BLACK);
		vidView.getBackground().setAlpha(178);

		vidView.setOnPreparedListener(this);
		vidView.setOnCompletionListener(this);
		vidView.setOnErrorListener(this);

		// mContext must be set before initConfDlg, because the dialog builder there uses it.
		mContext = context;
		initConfDlg();
		
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		vidView.setLayoutParams(rl);
		button.setLayoutParams(rl);
		
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// The button is switched to its pressed image while the dialog is open; the
				// dialog's cancel listener switches it back.
				showExitConfirmationDlg();
				
				if(button != null) {
					button.setBackgroundResource(R.drawable.close_button_pressed);
				}
			}
		});

		addView(vidView);
		addView(button);

		vidView.start();
		// The second argument turns off the fast-forward and rewind buttons in the controller.
		mController = new MediaController(context, false);
        mController.setAnchorView(vidView);
        vidView.setMediaController(mController);

		mSpinner.show();
	}

	private void initConfDlg() {

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(R.string.video_close_alert_text);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.quit_alert_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// cancel() posts the cancel listener, which resets the button image; it runs
				// after the callback is told.
				dialog.cancel();
				if(mCallbacks != null) {
					mCallbacks.onVideoClosed();
				}
			}
		});
		// "No" resets the button image directly; cancel then also runs the cancel listener, which
		// does the same.
		builder.setNegativeButton(R.string.quit_alert_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(button != null) {
					button.setBackgroundResource(R.drawable.close_button);
				}
				dialog.cancel();
			}
		});

		confDlg = builder.create();
		confDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if(button != null) {
					button.setBackgroundResource(R.drawable.close_button);
				}				
			}
		});
	}

	private void showExitConfirmationDlg() {
		// The isShowing check stops a second button press or Back key from stacking another
		// dialog.
		if(confDlg != null && !confDlg.isShowing()) {
			confDlg.show();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
       	Logger.info("[VideoPlayerView] video prepared");
       	
       	// Before API 17 MEDIA_INFO_VIDEO_RENDERING_START does not exist, so the spinner is hidden
       	// as soon as the video is prepared rather than when the first frame draws.
       	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {

       		if (vidView != null) {
       			vidView.seekTo(0);
       			// Clearing the black background lets the decoded frames show through the view.
       			vidView.setBackgroundColor(Color.TRANSPARENT);
       		}

       		if (mSpinner != null && mSpinner.isShowing()) {
       			mSpinner.dismiss();
       		}
       	}
       	else {
    		mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
				
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					boolean ret = false;
                   	Logger.info("[VideoPlayerView] video on preparing state " + what);

					if(what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                       	Logger.info("[VideoPlayerView] video start rendering");

						if (vidView != null) {
							vidView.setBackgroundColor(Color.TRANSPARENT);
						}

						if (mSpinner != null && mSpinner.isShowing()) {
							mSpinner.dismiss();
						}
						
						// Returning true marks this info event as handled.
						ret = true;
					}
					
					return ret;
				}
			});
       	}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Logger.info("[VideoPlayerView] error happened during video playing");
		
		if (mSpinner != null && mSpinner.isShowing()) {
			mSpinner.dismiss();
		}

		// The error dialog is built on the first error and reused for later ones.
		if (errorDlg == null) {
            errorDlg = new AlertDialog.Builder(mContext)
                    .setTitle(android.R.string.VideoView_error_title)
                    .setMessage(android.R.string.VideoView_error_text_unknown)
                    .setCancelable(true)
                    .setPositiveButton(
                            android.R.string.VideoView_error_button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

        	                        dialog.cancel();
        					        if(mCallbacks != null) {
        					        	mCallbacks.onVideoClosed();
        					        }
                                }
                            })
                    .create();
		}

		if(errorDlg != null && !errorDlg.isShowing()) {
			errorDlg.show();
		}
		
		// Returning true marks the error as handled, so the player does not go on to call
		// onCompletion.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
       	Logger.info("[VideoPlayerView] video completed");
		if(mCallbacks != null) {
			mCallbacks.onVideoEnded();
		}
	}
	
	private String add_url_prefix(String path) {
		StringBuilder str = new StringBuilder();
		
		if (!path.toLowerCase().contains("http://") && !path.toLowerCase().contains("https://"))
			str.append("http://");
		str.append(path);
		
	    return str.toString();
    }

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
       	Logger.info("[VideoPlayerView] size " + right + " " + bottom);
		vidView.layout(left, top, right, bottom);
		// The button is a square of side right/24 in the top-right corner; with right = 1920 it
		// spans x 1840..1920 and y top..80.
		button.layout(right - right / 24, top, right, right / 24);
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
       	Logger.info("[VideoPlayerView] onKey pressed");
		boolean ret = false;
		// Back is caught before any input method or child view sees it, and is consumed so it only
		// opens the confirmation dialog.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			showExitConfirmationDlg();
			ret = true;
		}
		else {
			ret = super.dispatchKeyEventPreIme(event);
		}
	    return ret;
	}

}
