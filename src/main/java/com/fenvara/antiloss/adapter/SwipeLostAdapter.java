/*
 * Binds ContactDetail items into the same item layout as the location adapter, filling name, time,
 * latitude, longitude and address. Every row shows the default yellow device icon. Taps on the
 * fixed-width right view pass the row position to the listener given at construction, if there is
 * one.
 */
package com.fenvara.antiloss.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvara.antiloss.db.DeviceConfig;
import com.fenvara.antiloss.model.ContactDetail;
import com.fenvara.antiloss.model.DeviceStatus;
import com.fenvara.eTracker.R;

import java.util.List;

public class SwipeLostAdapter extends BaseAdapter{

    /**
     * Held by reference from the constructor and must not be null, since getCount calls size on
     * it.
     */
    private List<ContactDetail> items = null;
    private Context context = null;
    private OnItemClickListener listener = null;
    /**
     * Pixel width for each row's right view.
     */
    private int rightWidth = 0;
    private String tag = "SwipeLostAdapter";
    private String iconPath;

    public SwipeLostAdapter (Context context, List<ContactDetail> mData, int rightWidth, OnItemClickListener listener) {
        this.context = context;
        this.rightWidth = rightWidth;
        this.listener = listener;
        items = mData;
    }

    @Override
    public int getCount() {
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
            // The parent is passed with attach set to false, so the root's layout attributes apply
            // and the ListView adds the view.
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

        ContactDetail item = items.get(position);

        DeviceStatus device = DeviceConfig.getBleDevice(item.getDeviceAddress());
        if (device != null){
            iconPath = device.getIconPath();
        }

        // Set on every bind, so a recycled view never keeps an image from an earlier row.
        holder.iconView.setImageResource(R.mipmap.device_yellow);

        holder.nameText.setText(item.getName());
        holder.timeText.setText(item.getTime());
        holder.latitudeText.setText(item.getLatitude());
        holder.longitudeText.setText(item.getLongitude());
        holder.addressText.setText(item.getAddress());
        // The left view fills the row; the right view takes the fixed width.
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        holder.leftView.setLayoutParams(lp1);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                rightWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        holder.rightView.setLayoutParams(lp2);
        // A listener on each bind captures the current position; a null listener makes taps do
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
