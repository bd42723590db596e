/*
 * Shows call records as ListView rows. Each row shows the contact name, or the number when there
 * is no name, in red for missed calls. It also shows a relative time from DataUtils, a text built
 * by describeCall and formatDuration, and an icon chosen by setCallIcon. Tapping the row dials the
 * record's number. Tapping its detail area opens UserDetailAct, which gets its search options and
 * UI type through DataUtils temp values rather than intent extras.
 */
package com.lorsalix.uslink.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.uslink.R;
import com.lorsalix.uslink.entity.CallRecord;
import com.lorsalix.uslink.entity.SearchOptions;
import com.lorsalix.uslink.prefs.DataUtils;
import com.lorsalix.uslink.view.profile.UserDetailAct;

import java.util.ArrayList;

/**
 * 通话记录适配器
 */

public class CallRecordAdapter extends BaseAdapter
{
    private Context                     context;
    private ArrayList<CallRecord>       records;
    private LayoutInflater              inflater;

    public CallRecordAdapter(Context context, ArrayList<CallRecord> records)
    {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.records = records;
    }

    public int getCount()
    {
        return records.size();
    }

    public Object getItem(int position)
    {
        return records.get(position);
    }

    public long getItemId(int position)
    {
        // The row id is the record's sequence field, not its position in the list.
        return records.get(position).sequence;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A row is inflated only when no recycled one is given; its child views are looked up
        // again on every bind because no holder is cached.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.item_callrecord, null);

        TextView    nameTV = (TextView)convertView.findViewById(R.id.text_name);
        TextView    dateTV = (TextView)convertView.findViewById(R.id.text_date);
        TextView    timeTV = (TextView)convertView.findViewById(R.id.text_time);
        View        detailL = convertView.findViewById(R.id.lay_detail);
        ImageView   callIconIV = (ImageView)convertView.findViewById(R.id.image_call);

        final CallRecord record = records.get(position);

        nameTV.setText(TextUtils.isEmpty(record.contactName)?record.number:record.contactName);
        nameTV.setTextColor(record.callType==CallRecord.CallType.MISS?Color.RED:Color.BLACK);
        dateTV.setText(DataUtils.formatRelativeTime(record.timestamp));
        timeTV.setText(describeCall(record));
        setCallIcon(record, callIconIV);

        // Listeners are set again on every bind, so a recycled row acts on the record it now
        // shows, captured here as the final local.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataUtils.dialPhone(context, record.number);
            }
        });
        detailL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserDetailAct.class);
                SearchOptions options = new SearchOptions();
                options.phones.add(record.number);
                // Both values are stored before startActivity so the started screen can read them;
                // the intent itself carries no extras.
                DataUtils.putTempValue(UserDetailAct.EXTRA_CONTACT, options);
                DataUtils.putTempValue(UserDetailAct.EXTRA_UI_TYPE, UserDetailAct.UiType.CALLRECORD);
                context.startActivity(intent);
            }
        });

        return convertView;
    }


    /**
     * Only outgoing and incoming calls get an icon; every other type, missed calls included, hides
     * it with GONE so it takes no space.
     */
    public void setCallIcon(CallRecord record, ImageView callIconIV)
    {
        switch(record.callType)
        {
        case OUTCOMING:
            callIconIV.setVisibility(View.VISIBLE);
            callIconIV.setImageResource(R.drawable.vct_outgo);
            break;
        case INCOMING:
            callIconIV.setVisibility(View.VISIBLE);
            callIconIV.setImageResource(R.drawable.vct_incomming);
            break;
        default:
            callIconIV.setVisibility(View.GONE);
            break;
        }
    }

    /**
     * A duration of zero or less returns the not-connected label before the type is checked. For
     * missed calls the duration becomes a ring count of duration/4+1, so 10 seconds gives 10/4+1 =
     * 3 rings. A type outside the three cases yields an empty string.
     */
    private String describeCall(CallRecord record)
    {
        if (record.duration <= 0)
            return "未接通";

        StringBuilder sb = new StringBuilder();
        switch(record.callType)
        {
        case INCOMING:
            sb.append("呼入");
            sb.append(formatDuration(record.duration));
            break;
        case OUTCOMING:
            sb.append("呼出");
            sb.append(formatDuration(record.duration));
            break;
        case MISS:
            sb.append("响铃");
            sb.append(record.duration/4+1);
            sb.append("声");
            break;
        }

        return sb.toString();
    }

    /**
     * Splits seconds into days, hours and minutes, appending each only when non-zero and keeping
     * the remainder, then always appends the seconds. 3725 gives no days, 1 hour with 125 left,
     * then 2 minutes with 5 left, so 1小时2分5秒; 3605 gives 1小时5秒 because the zero minutes are
     * skipped.
     */
    private String formatDuration(long seconds)
    {
        StringBuilder sb = new StringBuilder();

        long dayS   = 24*60*60;
        long d = seconds / dayS;
        if( d > 0 )
        {
            sb.append(d);
            sb.append("天");
            seconds %= dayS;
        }


        long hourS  = 60*60;
        long h = seconds / hourS;
        if( h > 0 )
        {
            sb.append(h);
            sb.append("小时");
            seconds %= hourS;
        }

        long minuteS    = 60;
        long m = seconds / minuteS;
        if( m > 0 )
        {
            sb.append(m);
            sb.append("分");
            seconds %= minuteS;
        }

        sb.append(seconds);
        sb.append("秒");

        return sb.toString();
    }
}
