package com.fenvara.antiloss.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fenvara.antiloss.BaseActivity;
import com.fenvara.antiloss.db.DeviceConfig;
import com.fenvara.antiloss.model.DeviceStatus;
import com.fenvara.eTracker.R;

/**
 * Renames the device given by "device_address" (its current name comes in "device_name"). The new
 * name goes to the device and to its location and lost records, and the screen returns result 2
 * with the address so that MainActivity shows the new name.
 */
public class EditDeviceNameActivity extends BaseActivity {

    private EditText nameEdit;
    private String address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_device_name);

        address = getIntent().getStringExtra("device_address");
        nameEdit = (EditText) findViewById(R.id.name_edit);
        nameEdit.setText(getIntent().getStringExtra("device_name"));

        findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveName();
            }
        });
    }

    /**
     * An empty name is refused with a toast and the screen stays.
     */
    private void saveName() {
        String name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.name_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        // The device row is written whole, so its icon path is passed back unchanged.
        DeviceStatus device = DeviceConfig.getBleDevice(address);
        DeviceConfig.updateDeviceNameAndIcon(address, name, device.getIconPath());
        DeviceConfig.updateLocationName(address, name);
        DeviceConfig.updateLostName(address, name);

        Intent data = new Intent();
        data.putExtra("device_address", address);
        setResult(2, data);
        finish();
    }
}
