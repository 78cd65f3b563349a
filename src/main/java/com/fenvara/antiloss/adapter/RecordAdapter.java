/*
 * Binds TimedRecord items to rows that show a formatted date, a play/pause button and a
 * fixed-width right view, and drives playback through the shared AudioPlayer. The adapter keeps
 * playingPosition as the row whose audio it last started. Button taps move records between states
 * 0, 1 and 2, and the list is redrawn after each change. setRecords must run before the list asks
 * for rows, since getCount reads the list directly.
 */
package com.fenvara.antiloss.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvara.antiloss.model.TimedRecord;
import com.fenvara.antiloss.util.AudioPlayer;
import com.fenvara.antiloss.util.StoragePaths;
import com.fenvara.eTracker.R;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Lists timed records with a play/pause button. Each record's playState is 0
 * stopped, 1 playing, 2 paused.
 */
public class RecordAdapter extends BaseAdapter {
    private Context context;
    private List<TimedRecord> records;
    private RecordAdapter.OnItemClickListener listener = null;
    /**
     * -1 means no row is playing; it is set when a row starts, and cleared on playback completion
     * or on a right-view tap on that row.
     */
    private int playingPosition = -1;
    /**
     * Pixel width given to every row's right view; the left view takes the rest.
     */
    private int rightViewWidth = 0;

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    public RecordAdapter(Context context, int rightWidth) {
        this.context = context;
        this.rightViewWidth = rightWidth;
    }

    public void setListener(RecordAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setRecords(List<TimedRecord> items) {
        this.records = items;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns null here and id 0 below for every row, so callers look records up in their own
        // list.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        final TimedRecord record;
        RecordAdapter.ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();

            // Inflated with no parent, so the root's layout attributes are not applied; the child
            // views get explicit params below.
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item, null);
            holder.dateText = (TextView) convertView.findViewById(R.id.date_title);
            holder.stateButton = (Button) convertView.findViewById(R.id.state_btn);
            holder.leftView = convertView.findViewById(R.id.left_view);
            holder.rightView = convertView.findViewById(R.id.item_right);
            convertView.setTag(holder);
        } else {
            holder = (RecordAdapter.ViewHolder) convertView.getTag();
        }
        record = records.get(position);
        Date currentDate = new Date(record.getTimestamp());
        // getTimestamp is taken as epoch milliseconds and shown in the device time zone; for
        // example, 0 gives 1970-01-01 00:00:00 in UTC.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = formatter.format(currentDate);
        holder.dateText.setText(date);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        holder.leftView.setLayoutParams(lp1);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                rightViewWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        holder.rightView.setLayoutParams(lp2);
        // The play image is the baseline; states 1 and 2 both switch to the pause image, and any
        // other value keeps play.
        holder.stateButton.setBackgroundResource(R.mipmap.record_play);
        switch (record.getPlayState()) {
            case 0:
                holder.stateButton.setBackgroundResource(R.mipmap.record_play);
                break;
            case 1:
                holder.stateButton.setBackgroundResource(R.mipmap.record_pause);
                break;
            case 2:
                holder.stateButton.setBackgroundResource(R.mipmap.record_pause);
                break;
            default:
                holder.stateButton.setBackgroundResource(R.mipmap.record_play);
        }
        // A new listener on each bind captures this row's position and record, so a recycled
        // button acts on the row it now shows.
        holder.stateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // reset the previously playing record, unless it is this one (pause/resume)
                if (playingPosition != -1 && playingPosition != position) {
                    records.get(playingPosition).setPlayState(0);
                }
                // Example: with row 5 playing, a tap on row 2 in state 0 sets row 5 to 0, starts
                // row 2's file and makes playingPosition 2.
                switch (record.getPlayState()) {
                    case 0:
                        // PlayAudio
                        AudioPlayer.getInstance().play(StoragePaths.recordDir + File.separator + record.getFileName(), new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                // Completion resets this row and clears playingPosition;
                                // notifyDataSetInvalidated makes the list rebuild its rows.
                                records.get(position).setPlayState(0);
                                playingPosition = -1;
                                notifyDataSetInvalidated();
                            }
                        });
                        records.get(position).setPlayState(1);
                        playingPosition = position;
                        notifyDataSetChanged();
                        break;
                    case 1:
                        // playingPosition is kept while paused, so the next tap on the same row
                        // resumes it, and a tap on another row resets it to 0.
                        AudioPlayer.getInstance().pause();
                        records.get(position).setPlayState(2);
                        notifyDataSetChanged();
                        break;
                    case 2:
                        AudioPlayer.getInstance().resume();
                        records.get(position).setPlayState(1);
                        notifyDataSetChanged();
                        break;
                }
            }
        });
        holder.rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback stops only when the tapped row is the playing one, and that row then
                // has no playing record. The listener is called without a null check, so
                // setListener must come first.
                if (playingPosition != -1) {
                    if (position == playingPosition) {
                        AudioPlayer.getInstance().stop();
                        records.get(position).setPlayState(0);
                        playingPosition = -1;
                    }
                }
                listener.onItemClick(v, position);
            }
        });
        return convertView;
    }

    /**
     * Holds the row's views, found once at inflation and reused through the view's tag.
     */
    class ViewHolder {
        private TextView dateText;
        private Button stateButton;
        private View leftView;
        private View rightView;
    }
}
