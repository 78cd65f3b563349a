/*
 * Builds the settings tab: a title bar with no action button, a do-not-disturb toggle backed by
 * AppSettings, rows that open other screens, and the app version label. onCreateView gets the
 * AppSettings instance before initViews, which reads it to set the toggle's starting state.
 * Turning the toggle on stores true and shows a dialog that cannot be dismissed. Choosing the off
 * button in that dialog unchecks the toggle, which runs the listener again and stores false. The
 * version text is set when the views are built and again on each resume.
 */
package com.fenvara.antiloss.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fenvara.antiloss.model.DeviceStatus;
import com.fenvara.antiloss.settings.AppSettings;
import com.fenvara.antiloss.util.AppInfo;
import com.fenvara.antiloss.view.TopTitleBar;
import com.fenvara.eTracker.R;

public class SettingFragment extends Fragment {
	
	private View rootView;
    private TopTitleBar titleBar;
    /**
     * Shared settings instance that holds the do-not-disturb flag.
     */
    private AppSettings notDisturbManager;

    // 主视图
    private View mapView;
    private View operationView; 	// 操作指南
    private View deviceNameView;  	// 编辑设备名
    private View extraView;

    // 免打扰
    private ToggleButton dndSwitch;
    
    // 版本号
    private TextView versionText;
	
	public SettingFragment() {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_setting, container, false);

		notDisturbManager = AppSettings.getInstance(getActivity());

		initViews();
		
		return rootView;
	}
	
	@Override
	public void onResume(){
		super.onResume();

		// 获取并显示应用版本号
		versionText.setText(AppInfo.getAppVersionName(getActivity()));
	}

	
	private void initTitleBar(){
        titleBar = (TopTitleBar) rootView.findViewById(R.id.top_title_bar);
        titleBar.setTitle(R.string.tab_setting);
        // Hides the title bar's action button and gives it no label or click handler.
        titleBar.setActionButton(View.GONE, null, null);
	}

	private void initViews() {
		// 标题栏初始化
		initTitleBar();

		dndSwitch = (ToggleButton) rootView.findViewById(R.id.switch_btn);

		mapView = rootView.findViewById(R.id.layout3);

		operationView = rootView.findViewById(R.id.layout4);

		deviceNameView = rootView.findViewById(R.id.layout5);

		extraView = rootView.findViewById(R.id.layout6);
		
		versionText = (TextView)rootView.findViewById(R.id.version_tv);

		// 初始化开关
		dndSwitch.setChecked(notDisturbManager.isNotDisturbEnabled());

		versionText.setText(AppInfo.getAppVersionName(getActivity()));

		dndSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					showDndDialog();
				}

				// Stored whether checked or not. The dialog does not block, so true is saved
				// before the user answers.
				notDisturbManager.setNotDisturbEnabled(isChecked);
			}
		});


		mapView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), MapSelectActivity.class);
				startActivity(intent);
			}
		});


		operationView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), OprationTextActivity.class);
				startActivity(intent);
			}
		});

		deviceNameView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
                // Assumes the host is MainActivity, since the cast fails otherwise. With no
                // device, only a toast is shown.
                DeviceStatus device=((MainActivity)getActivity()).getFirstDevice();
				if(device!=null)
				{
					Intent intent = new Intent(getActivity(), EditDeviceNameActivity.class);
					intent.putExtra("device_address", device.getAddress());
					intent.putExtra("device_name", device.getName());
					// Started through the activity, so request code 9 and its result go to the
					// activity's onActivityResult, not to this fragment.
					getActivity().startActivityForResult(intent, 9);
				}
				else {
					Toast.makeText(getActivity(), R.string.no_link_error, Toast.LENGTH_SHORT).show();
				}
			}
		});

		extraView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
	}
	
	private void showDndDialog() {
		AlertDialog dialog=new AlertDialog.Builder(getActivity())
				.setTitle(R.string.not_disturb_dialog_title)
				.setMessage(R.string.not_disturb_dialog_message)
				.setPositiveButton(R.string.switch_on_DND, new DialogInterface.OnClickListener() {
					// The on button only closes the dialog, because true was already stored.
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						
					}
				})
				.setNegativeButton(R.string.switch_off_DND, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dndSwitch.setChecked(false);
					}
				})
				.create();

		// Not cancelable, so back presses and taps outside cannot close it; one of the two buttons
		// must be chosen.
		dialog.setCancelable(false);
		dialog.show();
	}
	
}
