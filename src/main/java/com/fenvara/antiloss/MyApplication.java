/*
 * Process-wide singleton that, on creation, sets up a Volley request queue, the Baidu map SDK and
 * Universal Image Loader, then asks a server for BLE name filters. It also carries flags that
 * activities read and write, such as needPasswordCheck. getInstance returns null until onCreate
 * has reached initVolley, because the instance is stored there rather than in a constructor.
 */
package com.fenvara.antiloss;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.baidu.mapapi.SDKInitializer;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.fenvara.antiloss.util.StoragePaths;
import com.fenvara.eTracker.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends Application {
    private static MyApplication instance;
    /**
     * Read by BaseActivity.onResume to decide on the password screen, and set back to true by the
     * task BaseActivity posts when the app leaves the foreground.
     */
    public boolean needPasswordCheck = true;
    public boolean bleScanEnabled = true;
    /**
     * Static and null until initImageLoader runs; roundedDisplayOptions also becomes the loader's
     * default options.
     */
    public static DisplayImageOptions displayOptions, roundedDisplayOptions;
    /**
     * Comma-separated default, kept if the network is unavailable, the request fails or the
     * response has no filters key.
     */
    private String bleFilters = "Clouds,iTAG";
    private RequestQueue requestQueue = null;

    public static MyApplication getInstance() {
        return instance;
    }

    public String getBleFilters() {
        return bleFilters;
    }

    private void initImageLoader(Context context) {
        // One fifth of the maximum heap: a 64 MB limit gives 67108864 / 5 = 13421772 bytes after
        // the int cast.
        int memoryCacheSize = (int) (Runtime.getRuntime().maxMemory() / 5);
        MemoryCache memoryCache;
        // LruMemoryCache on Gingerbread and later, LRULimitedMemoryCache on older releases; both
        // get the same size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            memoryCache = new LruMemoryCache(memoryCacheSize);
        else
            memoryCache = new LRULimitedMemoryCache(memoryCacheSize);


        displayOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .showImageOnLoading(R.mipmap.icon)
                .showImageForEmptyUri(R.mipmap.icon)
                .build();
        roundedDisplayOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(10))
                .considerExifParams(false)
                .showImageOnLoading(R.mipmap.icon)
                .showImageForEmptyUri(R.mipmap.icon)
                .build();


        // One cached size per image URI, the most recently queued tasks served first, and three
        // loader threads; the disk cache under StoragePaths.imagesDir has no size limit.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(roundedDisplayOptions)
                .denyCacheImageMultipleSizesInMemory()
                .diskCache(new UnlimitedDiskCache(new File(StoragePaths.imagesDir)))
                .memoryCache(memoryCache)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .threadPoolSize(3)
                .threadPriority(3)
                .build();
        ImageLoader.getInstance().init(config);
    }

    private void initVolley() {
        // The singleton is set here, so nothing may call getInstance before onCreate reaches this
        // line.
        instance = this;
        requestQueue = Volley.newRequestQueue(this);
    }

    private void initBaiduMap() {
        // 在使用SDK各组件之前初始化context信息，传入ApplicationContext
        SDKInitializer.initialize(this);
    }

    /**
     * Sends a request only when the network is available. The result replaces bleFilters
     * asynchronously, so reads made before the response arrives see the default.
     */
    public void requestBleFilters() {
        if (com.fenvara.antiloss.util.NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.GET,
                    "http://127.0.0.1:8080/smartadmin/api/device/getBleFilters?appCode=anti-loss",
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            Log.i("volley", jsonObject.toString());
                            try {
                                // get throws JSONException for a missing key, which leaves the
                                // previous value; a value of any type is stored through toString.
                                bleFilters = jsonObject.get("filters").toString();
                                Log.d("volley", "filters :" + bleFilters);
                            } catch (JSONException e) {
                                Log.e("volley", "filter error:" + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError vError) {
                            vError.printStackTrace();
                        }
                    }
            );
            requestQueue.add(req);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Volley must come first: it sets the instance and creates the queue that
        // requestBleFilters adds to.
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
