/*
 * Binds ContactInfo items into the shared item layout. Each row shows name, time, latitude,
 * longitude and address, plus an icon from the device that DeviceConfig finds for the row's device
 * address. Taps on the fixed-width right view report the row position to the listener given at
 * construction.
 */
package com.fenvara.antiloss.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvara.antiloss.db.DeviceConfig;
import com.fenvara.antiloss.model.ContactInfo;
import com.fenvara.antiloss.model.DeviceStatus;
import com.fenvara.eTracker.R;

import java.io.File;
import java.util.List;

/**
 * Shows ContactInfo rows in the shared item layout.
 */
public class SwipeLocationAdapter extends BaseAdapter {

    /**
     * Held by reference from the constructor; getCount calls size on it, so it must not be null.
     */
    private List<ContactInfo> items = null;
    private Context context = null;
    private OnItemClickListener listener = null;
    /**
     * Pixel width for each row's right view.
     */
    private int rightWidth = 0;
    private String tag = "SwipeLocationAdapter";
    /**
     * A field, not a local variable; each bind sets it, to null when the row's device is not
     * found.
     */
    private String iconPath;


    /**
     * Leaves items, context and listener null.
     */
    public SwipeLocationAdapter() {
    }

    public SwipeLocationAdapter (Context context, List<ContactInfo> mData, int rightWidth, OnItemClickListener listener) {
        this.context = context;
        this.rightWidth = rightWidth;
        this.listener = listener;
        items = mData;
    }

    @Override
    public int getCount() {
        // The row count follows the list's current size, so callers that change the list must call
        // notifyDataSetChanged.
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        final ViewHolder holder;
        if (convertView == null) {
            // Passing the parent with attach set to false lets the root's layout attributes apply
            // while the ListView adds the view itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.item, viewGroup, false);
            holder = new ViewHolder();

            holder.leftView = convertView.findViewById(R.id.item_left);
            holder.rightView = convertView.findViewById(R.id.item_right);
            holder.nameText = (TextView)convertView.findViewById(R.id.item_entity_name);
            holder.timeText = (TextView)convertView.findViewById(R.id.item_entity_time);
            holder.latitudeText = (TextView)convertView.findViewById(R.id.item_latitude_value);
            holder.longitudeText = (TextView)convertView.findViewById(R.id.item_lontitude_value);
            holder.addressText = (TextView)convertView.findViewById(R.id.item_address_value);
            holder.iconView = (ImageView) convertView.findViewById(R.id.item_entity_icon);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        // The lookup and icon run on every bind, so a recycled view shows this row's device.
        DeviceStatus device = DeviceConfig.getBleDevice(items.get(position).getDeviceAddress());
        iconPath = device != null ? device.getIconPath() : null;

        // A device with an icon path shows that file; any other row shows the default icon.
        if (!TextUtils.isEmpty(iconPath)) {
            // Builds a file Uri from the stored path for setImageURI.
            Uri uri = Uri.fromFile(new File(iconPath));
            holder.iconView.setImageURI(uri);
        } else {
            holder.iconView.setImageResource(R.mipmap.device_yellow);
        }

        // The same element as in the lookup above, fetched again for the text fields.
        ContactInfo item = items.get(position);

        // Logs every bind with the row's name.
        Log.d(tag, "SwipeLocationAdapter---->: " + item.getName());
        holder.nameText.setText(item.getName());
        holder.timeText.setText(item.getTime());
        holder.latitudeText.setText(item.getLatitude());
        holder.longitudeText.setText(item.getLongitude());
        holder.addressText.setText(item.getAddress());
        // The left view fills the row; the right view gets the fixed width from the constructor.
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        holder.leftView.setLayoutParams(lp1);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                rightWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        holder.rightView.setLayoutParams(lp2);
        // A listener on each bind captures the current position; with no listener, taps do
        // nothing.
        holder.rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemClick(v, position);
            }
        });
        return convertView;
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    /**
     * Views looked up once per inflated row and kept as its tag.
     */
    private class ViewHolder {
        View leftView;
        View rightView;
        TextView nameText;
        TextView timeText;
        TextView latitudeText;
        TextView longitudeText;
        TextView addressText;
        ImageView iconView;
    }
}
