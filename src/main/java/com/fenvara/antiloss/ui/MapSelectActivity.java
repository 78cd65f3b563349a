package com.fenvara.antiloss.ui;

import android.os.Bundle;
import android.widget.RadioGroup;

import com.fenvara.antiloss.BaseActivity;
import com.fenvara.antiloss.settings.AppSettings;
import com.fenvara.eTracker.R;

/**
 * Map choice from the settings tab: Baidu or Google, the current one marked. Choosing one saves
 * the location mode (1 Baidu, 2 Google) and closes the screen.
 */
public class MapSelectActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_select);

        final AppSettings appSettings = AppSettings.getInstance(this);
        RadioGroup mapGroup = (RadioGroup) findViewById(R.id.map_group);
        mapGroup.check(appSettings.getLocationMode() == 1 ? R.id.map_baidu : R.id.map_google);
        // Set after the current choice is marked, so marking it saves nothing.
        mapGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                appSettings.setLocationMode(checkedId == R.id.map_baidu ? 1 : 2);
                finish();
            }
        });
    }
}
