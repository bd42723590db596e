/*
 * A LinearLayout that, once inflated, holds references to six child sections, hands them out, and
 * sets the text of three labels inside them.
 */
package com.lorsalix.uslink.widget.other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.uslink.R;

//---------------------------------------------------------------------------
// UIContactActionV
/// @brief  为联系人显示的顶部的视图信息提供layout类。
//---------------------------------------------------------------------------
public class UIContactActionV extends LinearLayout {

    private View phoneLayout;
    private View callLayout;
    private View smsLayout;
    private View detailLayout;
    private View desc1Layout;
    private View desc2Layout;

    public UIContactActionV(Context context) {
        super(context);
    }

    public UIContactActionV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UIContactActionV(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child lookups happen only here, so every getter returns null and every setter fails
        // until inflation has finished.
        phoneLayout = findViewById(R.id.phoneL);
        callLayout = findViewById(R.id.cAction_call_L);
        smsLayout = findViewById(R.id.cAction_SMS_L);
        detailLayout = findViewById(R.id.cAction_detail_L);
        desc1Layout = findViewById(R.id.descL1);
        desc2Layout = findViewById(R.id.descL2);
    }

    public View getPhoneL() {
        return phoneLayout;
    }

    public View getCallL() {
        return callLayout;
    }

    public View getSmsL() {
        return smsLayout;
    }

    public View getDetail() {
        return detailLayout;
    }

    public View getDesc1L() {
        return desc1Layout;
    }

    public View getDesc2L() {
        return desc2Layout;
    }

    public void setTopPhoneS(String s) {
        // The label is looked up inside its section on each call, not cached; the section must
        // contain R.id.topPhone.
        TextView tv = (TextView)phoneLayout.findViewById(R.id.topPhone);
        tv.setText(s);
    }

    public void setDesc1Txt(String txt) {
        // Same per-call lookup, inside the first description section.
        TextView tv = (TextView)desc1Layout.findViewById(R.id.desc1);
        tv.setText(txt);
    }

    public void setDesc2Txt(String txt) {
        // Same per-call lookup, inside the second description section.
        TextView tv = (TextView)desc2Layout.findViewById(R.id.desc2);
        tv.setText(txt);
    }

}
