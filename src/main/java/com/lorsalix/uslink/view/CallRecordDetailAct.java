/*
 * Shows the call-log entries whose number matches any number in a list handed over from another
 * screen. onCreate reads the numbers from saved state or from DataUtils' temporary store, loads
 * all call logs, filters them into callRecords, and then shows either the list or an empty view.
 * The inner adapter reads callRecords directly to render each entry's number, relative time, call
 * summary and direction icon, and a tap on a row dials that number. The numbers are written back
 * to saved state so that a recreated screen rebuilds the same list.
 */
package com.lorsalix.uslink.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.uslink.R;
import com.lorsalix.uslink.entity.CallRecord;
import com.lorsalix.uslink.prefs.DataUtils;
import com.lorsalix.uslink.view.base.BaseActivity;

import java.util.ArrayList;
import java.util.TreeSet;

public class CallRecordDetailAct extends BaseActivity {
    public final static String PHONE_KEY = "phone";
    /**
     * Filled once in onCreate and read by the adapter; it is only ever appended to, never
     * reassigned.
     */
    ArrayList<CallRecord> callRecords = new ArrayList<>();
    private ArrayList<String> phones;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_call_detail);

        findViewById(R.id.leftLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // A non-null list must be stored under PHONE_KEY before this activity starts, because
        // phones.size() below dereferences it; a recreated screen reads it from its saved state.
        phones = savedInstanceState != null ? savedInstanceState.getStringArrayList(PHONE_KEY)
                : (ArrayList<String>) DataUtils.removeTempValue(PHONE_KEY);
        TreeSet<CallRecord> lists = DataUtils.loadCallLogs(this);
        // loadCallLogs may return null, in which case an empty set is iterated and the empty view
        // is shown. Records come out in the set's own iteration order, which becomes the list
        // order.
        for (CallRecord callRecord : lists != null ? lists : new TreeSet<CallRecord>()) {
            // A record is added once per matching entry in phones, so a list holding the same
            // number twice shows each of that number's calls twice; null entries are skipped.
            for (int i = 0; i <phones.size(); i++) {
                if (phones.get(i) != null && phones.get(i).equals(callRecord.number)) {
                    callRecords.add(callRecord);
                }
            }
        }
        // Either the list or the empty placeholder is visible, never both, and the adapter is
        // attached only when there is at least one record.
        if(callRecords != null && callRecords.size() != 0) {
            findViewById(R.id.empty).setVisibility(View.GONE);
            findViewById(R.id.lv).setVisibility(View.VISIBLE);
            ((ListView) findViewById(R.id.lv)).setAdapter(new CallRecordAdapter(this));
        }else{
            findViewById(R.id.empty).setVisibility(View.VISIBLE);
            findViewById(R.id.lv).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(PHONE_KEY, phones);
    }

    @Override
    public void onNetworkChanged() {

    }

    class CallRecordAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public CallRecordAdapter(Context context) {
            inflater = LayoutInflater.from(context);

        }

        @Override
        public int getCount() {
            return callRecords.size();
        }

        @Override
        public Object getItem(int i) {
            return callRecords.get(i);
        }

        @Override
        public long getItemId(int i) {
            return callRecords.get(i).sequence;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled rows are reused as they are; every text, the icon and the click listener
            // are set again below, so nothing from the previous record survives.
            if (view == null) {
                view = inflater.inflate(R.layout.item_callrecorddetail, null);
            }
            TextView tvTel = (TextView) view.findViewById(R.id.text_tel);
            TextView tvDate = (TextView) view.findViewById(R.id.text_date);
            TextView tvTime = (TextView) view.findViewById(R.id.text_time);
            ImageView image_voice = (ImageView) view.findViewById(R.id.image_call);
            final CallRecord record = callRecords.get(i);

            tvTel.setText(record.number);
            tvDate.setText(DataUtils.formatRelativeTime(record.timestamp));
            tvTime.setText(formatCallInfo(record));
            setCallTypeIcon(record, image_voice);
            // The listener captures this row's record, so rebinding a recycled view replaces it
            // with one that dials the new number.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DataUtils.dialPhone(CallRecordDetailAct.this, record.number);
                }
            });
            return view;
        }

        public void setCallTypeIcon(CallRecord record, ImageView ivRecord) {
            switch (record.callType) {
                case INCOMING:
                    ivRecord.setVisibility(View.VISIBLE);
                    ivRecord.setImageResource(R.drawable.vct_incomming);
                    break;

                case OUTCOMING:
                    ivRecord.setVisibility(View.VISIBLE);
                    ivRecord.setImageResource(R.drawable.vct_outgo);
                    break;
                // Missed calls and any other type hide the icon.
                default:
                    ivRecord.setVisibility(View.GONE);
                    break;
            }
        }

        private String formatCallInfo(CallRecord record){
            // Any call with zero or negative duration is reported as not connected, whatever its
            // type, so the switch below only sees positive durations.
            if(record.duration <= 0){
                return "未接通";
            }
            StringBuilder sb = new StringBuilder();
            switch (record.callType){
                case INCOMING:
                    sb.append("呼入").append(formatDuration(record.duration));
                    break;
                case OUTCOMING:
                    sb.append("呼出").append(formatDuration(record.duration));
                    break;
                case MISS:
                    // For missed calls the duration is turned into a ring count of one per four
                    // units plus one; for example, a duration of 9 gives 9 / 4 + 1 = 3.
                    sb.append("响铃").append(record.duration / 4 + 1).append("声");
                    break;
            }
            // A type outside these three cases returns an empty string.
            return sb.toString();
        }

        /**
         * Splits a second count into days, hours, minutes and seconds and omits any zero unit
         * except seconds: 90061 gives 1天1小时1分1秒, and 3605 gives 1小时5秒.
         */
        private String formatDuration(long second){
            StringBuilder sb = new StringBuilder();
            long day = second / (24 * 60 * 60);
            if(day > 0){
                sb.append(day).append("天");
                second %= 24 * 60 * 60;
            }
            long hour = second / (60 * 60);
            if(hour > 0){
                sb.append(hour).append("小时");
                second %= (60 * 60);
            }
            long minute = second / 60;
            if(minute > 0){
                sb.append(minute).append("分");
                second %= 60;
            }
            sb.append(second).append("秒");
            return sb.toString();
        }
    }
}
