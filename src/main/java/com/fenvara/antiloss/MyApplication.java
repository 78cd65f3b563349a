package com.fenvara.antiloss;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.a.a.a.h;
import com.a.a.a.k;
import com.a.a.m;
import com.a.a.n;
import com.a.a.s;
import com.baidu.mapapi.SDKInitializer;
import com.c.a.a.b.a.b;
import com.c.a.a.b.c;
import com.c.a.b.a.g;
import com.c.a.b.c_2;
import com.c.a.b.d_2;
import com.c.a.b.e_2;
import com.fenvara.antiloss.util.StoragePaths;
import com.fenvara.eTracker.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds app-wide state for the activities: the request queue, the two image display option sets,
 * the BLE filter string and the password-check flag.
 */
public class MyApplication extends Application {
    /**
     * Assigned in initVolley, so getInstance returns null until onCreate has run.
     */
    private static MyApplication instance;
    public boolean needPasswordCheck = true;
    public boolean bleScanEnabled = true;
    public static c_2 displayOptions, roundedDisplayOptions;
    /**
     * Comma-separated default list. It is replaced only when requestBleFilters gets a response
     * with a "filters" key, and kept otherwise.
     */
    private String bleFilters = "Clouds,iTAG";
    private m requestQueue = null;

    public static MyApplication getInstance() {
        return instance;
    }

    private void initImageLoader(Context context) {
        // A fifth of the heap limit. For example, a 256 MB max heap gives a cache of about 51 MB.
        int memoryCacheSize = (int) (Runtime.getRuntime().maxMemory() / 5);
        c memoryCache;
        // Picks one of two cache classes at API level 9. Both get the same size.
        if (Build.VERSION.SDK_INT >= 9)
            memoryCache = new b(memoryCacheSize);
        else
            memoryCache = new com.c.a.a.b.a.c(memoryCacheSize);


        displayOptions = new c_2.a()
                .a(Bitmap.Config.RGB_565)
                .b(true)
                .c(true)
                .a(true)
                .a(R.mipmap.icon)
                .b(R.mipmap.icon)
                .a();
        roundedDisplayOptions = new c_2.a()
                .a(Bitmap.Config.RGB_565)
                .b(true)
                .c(true)
                .a(new com.c.a.b.c.b(10))
                .a(false)
                .a(R.mipmap.icon)
                .b(R.mipmap.icon)
                .a();


        // Built after roundedDisplayOptions because that field is passed in here, so reordering
        // would pass null.
        e_2 config = new e_2.a(context)
                .a(roundedDisplayOptions)
                .a()
                .a(new com.c.a.a.a.a.b(new File(StoragePaths.imagesDir)))
                .a(memoryCache)
                .a(g.LIFO)
                .b(3)
                .a(3)
                .b();
        d_2.a().a(config);
    }

    private void initVolley() {
        instance = this;
        requestQueue = k.a(this);
    }

    private void initBaiduMap() {
        // 在使用SDK各组件之前初始化context信息，传入ApplicationContext
        SDKInitializer.initialize(this);
    }

    public void requestBleFilters() {
        // Offline, no request is made and the default filters stay.
        if (com.fenvara.antiloss.util.NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            h req = new h(
                    0,
                    "http://127.0.0.1:8080/smartadmin/api/device/getBleFilters?appCode=anti-loss",
                    null,
                    new n.b<JSONObject>() {
                        @Override
                        public void a(JSONObject jsonObject) {
                            Log.i("volley", jsonObject.toString());
                            try {
                                // Stores the value as a string, whatever JSON type it has. A
                                // missing key throws and leaves the previous value.
                                bleFilters = jsonObject.get("filters").toString();
                                Log.d("volley", "filters :" + bleFilters);
                            } catch (JSONException e) {
                                Log.e("volley", "filter error:" + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    },
                    new n.a() {
                        @Override
                        public void a(s vError) {
                            vError.printStackTrace();
                        }
                    }
            );
            requestQueue.a(req);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run first, because it sets the instance and the queue that requestBleFilters uses.
        initVolley();
        initBaiduMap();
        initImageLoader(getApplicationContext());
        requestBleFilters();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (requestQueue != null) {
            requestQueue = null;
        }
    }
}
