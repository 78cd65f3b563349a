/*
 * Runs a camera screen: a CameraPreview is placed in the layout, with a shutter button, a
 * photo/video mode switch, a flash picker and a burst settings panel around it. onCreateView loads
 * the shared preferences before initViews, because the settings panel reads and writes them at
 * once. The takingPhoto flag is flipped by the mode switch and read by clickedTakePhoto, which
 * either takes a picture or starts and stops a recording with the chronometer. The preview is
 * paused and resumed along with the fragment. Finished images arrive through onImageReady, which
 * updates the thumbnail and the Uri that is opened when the thumbnail is tapped.
 */
package com.fenvara.antiloss.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera.Parameters;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.fenvara.eTracker.R;

public class PhotoFragment extends Fragment implements ImageCallback {

    private String tag = "PhotoFragment";
	private View rootView;
	private CameraPreview cameraView = null;
	private ImageView previewImage;
	private Uri photoUri;
	private Button takePictureButton;
	private ImageButton switchButton;
	/**
	 * Starts in photo mode. The switch button flips it, and clickedTakePhoto reads it to choose
	 * between taking a picture and recording.
	 */
	private boolean takingPhoto = true;
	private Chronometer recordTimer;
	
	/**
	 * Assigned in onCreateView before initViews, since initSettingControls and resetBurstSettings
	 * use it straight away.
	 */
	SharedPreferences preferences = null;
	
	// 闪关灯的 view
	private View flashView;
	private Button topFlashButton;
	private Button secondFlashButton;
	private Button bottomFlashButton;
	
	// 设置的 view
	private Button settingButton;
	private View settingView;
	// 拍照模式的 ui
	private TextView mountText;
	private TextView timeText;
	private SeekBar mountSeekBar;
	private SeekBar timeSeekBar;
	
	public PhotoFragment(){
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	   
	    // Adds the keep-screen-on flag to the host activity's window, so the display does not
	    // sleep while the preview is showing.
	    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.photo_fragment, container, false);
		// Must come before initViews, which resets and reads the burst keys through this object.
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		initViews();
		return rootView;
	}

	private void initFlashControls() {
		flashView = rootView.findViewById(R.id.flash_view);
		topFlashButton = (Button) rootView.findViewById(R.id.top_view);
		secondFlashButton = (Button) rootView.findViewById(R.id.second_view);
		bottomFlashButton = (Button) rootView.findViewById(R.id.bottom_view);
		
		// The flash choice panel starts hidden. The top button opens it, and pressing the top
		// button again while the panel is open picks auto.
		flashView.setVisibility(View.GONE);
		
		topFlashButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The first press only opens the panel and leaves the flash mode unchanged. A
				// second press sets auto mode and closes the panel.
				if (flashView.getVisibility() == View.GONE) {
					flashView.setVisibility(View.VISIBLE);
					topFlashButton.setBackgroundResource(R.mipmap.flash_auto);
				} else {
					topFlashButton.setBackgroundResource(R.mipmap.flash_auto);
					cameraView.setFlashMode(Parameters.FLASH_MODE_AUTO);
					flashView.setVisibility(View.GONE);
				}
			}
		});

		// Each option sets the top button's icon, passes the matching flash mode to the preview,
		// and closes the panel.
		secondFlashButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				topFlashButton.setBackgroundResource(R.mipmap.flash_off);
				cameraView.setFlashMode(Parameters.FLASH_MODE_OFF);
				flashView.setVisibility(View.GONE);
			}
		});

		bottomFlashButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				topFlashButton.setBackgroundResource(R.mipmap.flash_on);
				cameraView.setFlashMode(Parameters.FLASH_MODE_ON);
				flashView.setVisibility(View.GONE);
			}
		});
	}

	private void initSettingControls() {
		settingView = rootView.findViewById(R.id.setting_view);
		settingView.setVisibility(View.GONE);
		
		mountText = (TextView) rootView.findViewById(R.id.photo_mount);
		timeText  = (TextView) rootView.findViewById(R.id.photo_time);
		
		mountSeekBar = (SeekBar) rootView.findViewById(R.id.mount_seekBar);
		// The burst count bar runs from 0 to 15 and the interval bar from 0 to 300.
		mountSeekBar.setMax(15);
		
		timeSeekBar = (SeekBar) rootView.findViewById(R.id.time_seekBar);
		timeSeekBar.setMax(300);
		
		// 将设置重置
		resetBurstSettings();
		
		// resetBurstSettings has just committed 1 and 0, so these reads return 1 and 0. The panel
		// therefore opens at one shot with no interval each time the view is built.
		int mount = preferences.getInt("preference_burst_mode", 1);
		int second = preferences.getInt("preference_burst_interval", 0);
		
		mountSeekBar.setProgress(mount);
		// Exactly one takes the singular label: 1 gives the stretch_odd string, while 0 or 3 give
		// stretch.
		if (mount == 1)
			mountText.setText(mount + " " + getResources().getString(R.string.stretch_odd));
		else
			mountText.setText(mount + " " + getResources().getString(R.string.stretch));

		// The interval bar's position is restored only when the count is 1. Otherwise only its
		// label is set.
		if (mount == 1) {
			timeSeekBar.setProgress(second);
			timeText.setText(second + " "
					+ getResources().getString(second == 1 ? R.string.second_odd : R.string.second));
		} else {
			timeText.setText(second + " " + getResources().getString(R.string.second));
		}
		mountSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
		
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (progress == 1)
					mountText.setText(progress + " " + getResources().getString(R.string.stretch_odd));
				else
					mountText.setText(progress + " " + getResources().getString(R.string.stretch));
				
				// Each move is committed at once, so the stored count always matches the label
				// shown.
				preferences.edit().putInt("preference_burst_mode", progress).commit();				
			}
		});
		
		timeSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				timeText.setText(progress + " " + getResources().getString(R.string.second));
				// The interval is saved on every move, in the same way as the count.
				preferences.edit().putInt("preference_burst_interval", progress).commit();
			}
		});
		settingButton = (Button) rootView.findViewById(R.id.setting_btn);
		settingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The slide-in animation is loaded on each press. The panel is made visible both
				// right away and again when the animation ends.
				Animation inAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.view_in);
				inAnimation.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						settingView.setVisibility(View.VISIBLE);
					}
				});
				
				settingView.startAnimation(inAnimation);
				settingView.setVisibility(View.VISIBLE);
			}
		});
		
		View btn = rootView.findViewById(R.id.ok_textView);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The panel stays visible while it slides out and is hidden only in
				// onAnimationEnd, so the animation can be seen.
				Animation outAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.view_out);
				outAnimation.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						settingView.setVisibility(View.GONE);
					}
				});
				
				settingView.startAnimation(outAnimation);
			}
		});
	}
	
	private void initViews() {
		// The preview is built in code, not from the layout, and added to the preview container.
		cameraView = new CameraPreview(getActivity());
		ViewGroup preview = (ViewGroup) rootView.findViewById(R.id.preview);
		preview.addView(cameraView);
		takePictureButton = (Button) rootView.findViewById(R.id.take_picture);
		takePictureButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				clickedTakePhoto();
			}
		});
		// Hands this fragment to the preview. photoUri, which the thumbnail click below uses, is
		// set only in onImageReady.
		cameraView.setPhotoSurface(this);

		previewImage = (ImageView) rootView.findViewById(R.id.photo_image_select);
		previewImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent pickIntent = new Intent(Intent.ACTION_VIEW);
				// From Android N (API 24) the thumbnail opens a content picker; before that it
				// opens a view intent. In both cases the last image Uri is attached when one is
				// known, otherwise only the image type is set.
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
					pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
					if (photoUri!=null){
						Log.i("Uri","----"+photoUri);
						pickIntent.setDataAndType(photoUri, "image/*");
					}else{
						pickIntent.setType("image/*");
					}
					startActivity(pickIntent);
				}else{
					if (photoUri!=null){
						Log.i("Uri","----"+photoUri);
						pickIntent.setDataAndType(photoUri, "image/*");
					}else{
						pickIntent.setType("image/*");
					}
					startActivity(pickIntent);
				}
			}
		});
		
		rootView.findViewById(R.id.change_webcam).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				cameraView.switchCamera();
			}
		});

		
		// 初始化配置视图
		initFlashControls();
		// Assigns settingButton, which the mode switch below hides and shows.
		initSettingControls();
		
		recordTimer = (Chronometer) rootView.findViewById(R.id.tvTimer);
		
		switchButton = (ImageButton) rootView.findViewById(R.id.camera_take_switch_ib);
		switchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d(tag, "Switch clicked enter: mTakingPhoto = " + takingPhoto);
				// Photo to video: the shutter shows the record icon, the timer appears and the
				// settings button is removed. Going back, the timer becomes INVISIBLE, so it keeps
				// its layout space.
				if (takingPhoto) {
					takePictureButton.setBackgroundResource(R.mipmap.record);
					switchButton.setBackgroundResource(R.mipmap.take_photo);
					recordTimer.setVisibility(View.VISIBLE);
					settingButton.setVisibility(View.GONE);
					takingPhoto = false;
				} else {
					takePictureButton.setBackgroundResource(R.mipmap.photo);
					switchButton.setBackgroundResource(R.mipmap.take_video);
					recordTimer.setVisibility(View.INVISIBLE);
					settingButton.setVisibility(View.VISIBLE);
					takingPhoto = true ;
				}
				Log.d(tag, "Switch clicked exit: mTakingPhoto = " + takingPhoto);
			}
		});
	}

	/**
	 * Called from initSettingControls. It writes the defaults of one shot and zero interval in two
	 * separate commits.
	 */
	public void resetBurstSettings() {
		preferences.edit().putInt("preference_burst_mode", 1).commit();
		preferences.edit().putInt("preference_burst_interval", 0).commit();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The preview is paused and resumed in step with the fragment. cameraView exists from
		// onCreateView onward.
		cameraView.pauseCamera();
	}

	@Override
	public void onResume() {
		super.onResume();
		cameraView.resumeCamera();
	}

	@Override
	public void onImageReady(Bitmap b, Uri u) {
		// Stores the Uri for the thumbnail click, then shows the bitmap as the thumbnail.
		photoUri = u;
		previewImage.setImageBitmap(b);
	}

	public void clickedTakePhoto() {
		Log.d(tag, "clickedTakePhoto");
		// In photo mode the timer is removed and the preview is asked to take a picture.
		if(takingPhoto) {
			recordTimer.setVisibility(View.GONE);
			cameraView.takePicturePressed();
		} else {
			// In video mode each press toggles the recording. If recording, the timer and the
			// recording stop. Otherwise the timer base is set to now so it counts from 00:00, the
			// timer starts and recording begins.
			if(cameraView.isRecording()) {
				recordTimer.stop();
				cameraView.stopRecording();
			} else {
				recordTimer.setBase(SystemClock.elapsedRealtime());
				recordTimer.start();
				recordTimer.setVisibility(View.VISIBLE);
				cameraView.startRecording();
			}
		}
	}
}
