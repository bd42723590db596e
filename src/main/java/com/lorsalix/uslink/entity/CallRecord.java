/*
 * Holds one call-log entry and gives records a natural order for sorting: newest timestamp first,
 * then phone number, then call type code, each compared in reverse. Duration, contact name and
 * sequence play no part in that order.
 */
package com.lorsalix.uslink.entity;

import android.support.annotation.NonNull;

import com.lorsalix.uslink.prefs.DataUtils;

import java.io.Serializable;

/**
 * Summary: 实体类：通话记录
 */
public class CallRecord implements Serializable, Comparable {
    public enum CallType {
        INVALID(0),
        INCOMING(1),
        OUTCOMING(2),
        MISS(3),
        COUNT(4);
        private int code;
        CallType(int code){
            this.code = code;
        }
        public int getCode() {
            return code;
        }
        /**
         * Codes 1 to 3 map to their types; anything else, including 0 and COUNT's own 4, becomes
         * INVALID.
         */
        public static CallType fromCode(int code) {
            switch (code) {
                case 1: return INCOMING;
                case 2: return OUTCOMING;
                case 3: return MISS;
                default: return INVALID;
            }
        }
    }


    public String       contactName;            // 联系人姓名
    public String       number;                 // 电话号码

    public CallType     callType;               // 通话类型
    public long         timestamp;              // 通话时间
    public long         duration;               // 通话时长

    public int          sequence;               // 序号

    @Override
    public int compareTo(@NonNull Object another) {
        return compareRecords((CallRecord)another);
    }

    public int compareRecords(@NonNull CallRecord another) {
        int result;

        // The other record is compared against this one, so larger timestamps sort first: 200
        // comes before 100.
        result = Long.valueOf(another.timestamp).compareTo(timestamp);
        if (0 != result) {
            return result;
        }

        // Same reversed order for the number; the false flag goes straight to
        // DataUtils.compareStrings.
        result = DataUtils.compareStrings(another.number, number, false);
        if (0 != result) {
            return result;
        }


        // Last tie-breaker: higher code first, so MISS (3) precedes INCOMING (1) at equal time and
        // number.
        result = Integer.valueOf(another.callType.getCode()).compareTo(callType.getCode());
        if (0 != result) {
            return result;
        }

        return 0;
    }
}
