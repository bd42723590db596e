/*
 * Robolectric tests of the resource editor (ResEditAct) together with its trade picker
 * (ResEditMajorAct) and place picker (ResEditLocAct). The current location comes from two system
 * properties, which tearDown clears. Each picker's result goes back to the editor either through
 * back, after the picker screen has been driven, or through a hand-made intent given to
 * receiveResult. Saves and deletes go to the stub host, whose stored resources are checked
 * afterwards. Refusals are checked by toasts and by the screen staying open. The input limits on
 * the description and address detail are checked by length.
 */
package com.lorsalix.uslink.view.res;

import static com.lorsalix.uslink.AppTestSupport.idleUntil;
import static com.lorsalix.uslink.AppTestSupport.next;
import static com.lorsalix.uslink.AppTestSupport.toasted;
import static com.lorsalix.uslink.view.res.UserPageTest.ME;
import static com.lorsalix.uslink.view.res.UserPageTest.ownPage;
import static com.lorsalix.uslink.view.res.UserPageTest.rows;
import static com.lorsalix.uslink.view.res.UserPageTest.tapDialogItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lorsalix.uslink.AppTestSupport;
import com.lorsalix.uslink.MainApp;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.data.api.ApiClient;
import com.lorsalix.uslink.stubs.host.ApiHost;
import com.lorsalix.uslink.stubs.host.HostServer;
import com.lorsalix.uslink.view.profile.UserDetailAct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Jobs 6 and 7 of issue 9: add, edit and delete a resource. */
@RunWith(RobolectricTestRunner.class)
public class ResEditTest {

    @Before
    public void setUp() {
        AppTestSupport.startHosts();
        AppTestSupport.signIn(ME, "小明");
    }

    @After
    public void tearDown() {
        // Tests that set a location leave it in these properties, so clearing them keeps the next
        // test unlocated.
        System.clearProperty("uslink.location.province");
        System.clearProperty("uslink.location.city");
    }

    /** Hands the result the finished screen set to the screen that started it, as the system does. */
    static void back(Activity from, Activity to) {
        // Requires the finished screen to have ended with RESULT_OK, then delivers its result
        // intent to the starting screen's shadow, with the finished screen's own intent as the
        // request.
        assertTrue(from.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(from).getResultCode());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    private static String values(ResEditAct edit) {
        // Gives trade;place;description once the three rows are bound and "" before that, so
        // idleUntil can wait on it. For example, a new screen located in 江苏省 苏州市 reads ";江苏省
        // 苏州市;".
        ListView list = edit.findViewById(R.id.listView);
        if (list.getChildCount() < 3)
            return "";
        return ((TextView) list.getChildAt(0).findViewById(R.id.value)).getText() + ";"
                + ((TextView) list.getChildAt(1).findViewById(R.id.value)).getText() + ";"
                + ((TextView) list.getChildAt(2).findViewById(R.id.input)).getText();
    }

    /**
     * Types into the description input of row 2.
     */
    private static void describe(ResEditAct edit, String text) {
        ((EditText) ((ListView) edit.findViewById(R.id.listView)).getChildAt(2).findViewById(R.id.input)).setText(text);
    }

    private static void tapRow(ResEditAct edit, int row) {
        ListView list = edit.findViewById(R.id.listView);
        // The row index is used as both position and id of the click.
        list.performItemClick(list.getChildAt(row), row, row);
    }

    /**
     * Opens the editor with no "res" extra, the way adding a resource does.
     */
    private static ResEditAct newResource() {
        return Robolectric.buildActivity(ResEditAct.class, new Intent(RuntimeEnvironment.getApplication(), ResEditAct.class)).setup().get();
    }

    @Test
    public void addResourceWithTradePlaceAndDescription() throws Exception {
        System.setProperty("uslink.location.province", "江苏省");
        System.setProperty("uslink.location.city", "苏州市");
        UserDetailAct page = ownPage();
        page.findViewById(R.id.add).performClick();
        ResEditAct edit = next(page);
        // The place row starts with the located province and city, separated by a space, before
        // any trade is chosen.
        assertTrue(idleUntil(() -> values(edit).equals(";江苏省 苏州市;")));

        tapRow(edit, 0);
        ResEditMajorAct major = next(edit);
        ListView minors = major.findViewById(R.id.minorList);
        assertEquals("软件开发", minors.getItemAtPosition(0));
        minors.performItemClick(minors.getChildAt(0), 0, 0);
        back(major, edit);

        tapRow(edit, 1);
        ResEditLocAct loc = next(edit);
        TextView area = loc.findViewById(R.id.area);
        assertTrue(idleUntil(() -> "江苏省苏州市".equals(area.getText().toString())));
        area.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        NumberPicker district = picker.findViewById(R.id.picker3);
        // Index 0 of the district picker is "不选择", so value 2 picks 吴中区.
        assertEquals("[不选择, 虎丘区, 吴中区]", java.util.Arrays.toString(district.getDisplayedValues()));
        district.setValue(2);
        picker.findViewById(R.id.confirm).performClick();
        assertEquals("江苏省苏州市吴中区", area.getText().toString());
        ((EditText) loc.findViewById(R.id.adr_detail)).setText("星湖街328号");
        loc.findViewById(R.id.commit).performClick();
        back(loc, edit);

        describe(edit, "承接小程序外包");
        assertTrue(idleUntil(() -> values(edit).equals("软件开发;江苏省苏州市吴中区;承接小程序外包")));
        edit.findViewById(R.id.save).performClick();
        assertTrue(idleUntil(edit::isFinishing));
        back(edit, page);
        ListView self = page.findViewById(R.id.lv_self);
        // The page row shows the description, the trade and only the city of the chosen place.
        assertTrue(idleUntil(() -> "承接小程序外包;".equals(rows(self, R.id.desc))));
        assertEquals("软件开发;", rows(self, R.id.major));
        assertEquals("苏州市;", rows(self, R.id.location));
        // On the host, the trade 软件开发 is stored as type 101 and 江苏省苏州市吴中区 as address 320506,
        // together with the typed street.
        ApiHost.Resource stored = HostServer.api().user(ME).resources.firstEntry().getValue();
        assertEquals(101, stored.typeId);
        assertEquals(320506, stored.addrId);
        assertEquals("星湖街328号", stored.addrDetail);
    }

    @Test
    public void missingTradePlaceOrDescriptionIsRefusedAndNothingSent() throws Exception {
        ResEditAct edit = newResource();
        describe(edit, "承接小程序外包");
        edit.findViewById(R.id.save).performClick();
        // The screen has neither trade nor place yet, so saving only toasts.
        assertTrue(toasted("行业或位置信息错误！"));

        // Mimics the trade picker's result: a typeInfo pair and its display text. It is handed
        // over through receiveResult, so no picker screen is built.
        Intent trade = new Intent().putExtra("typeInfo", new int[]{1, 101}).putExtra("typeInfoTxt", "软件开发");
        tapRow(edit, 0);
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, trade);
        edit.findViewById(R.id.save).performClick();
        assertTrue(toasted("行业或位置信息错误！"));

        // A located screen has a place as soon as it opens; with a trade added, only the missing
        // description is refused.
        System.setProperty("uslink.location.province", "北京市");
        System.setProperty("uslink.location.city", "北京市");
        ResEditAct located = newResource();
        assertTrue(idleUntil(() -> values(located).equals(";北京市 北京市;")));
        tapRow(located, 0);
        shadowOf(located).receiveResult(shadowOf(located).getNextStartedActivity(), Activity.RESULT_OK, trade);
        located.findViewById(R.id.save).performClick();
        assertTrue(toasted("请添加描述信息！"));
        assertFalse(edit.isFinishing() || located.isFinishing());
        // None of the refused saves reached the host.
        assertTrue(HostServer.api().user(ME).resources.isEmpty());
    }

    @Test
    public void descriptionAndAddressDetailKeepTheirLimits() {
        ResEditAct edit = newResource();
        // 71 Chinese characters are cut to 70, and the counter reads 70/70.
        describe(edit, "我".repeat(71));
        ListView list = edit.findViewById(R.id.listView);
        TextView counter = list.getChildAt(2).findViewById(R.id.inputC);
        assertEquals(70, ((TextView) list.getChildAt(2).findViewById(R.id.input)).length());
        assertEquals("70/70", counter.getText().toString());
        // 140 letters fit, because each one counts half.
        describe(edit, "a".repeat(140));
        assertEquals(140, ((TextView) list.getChildAt(2).findViewById(R.id.input)).length());
        // Only digits, letters and , . ! - _ count half.
        describe(edit, "#".repeat(80));
        assertEquals(70, ((TextView) list.getChildAt(2).findViewById(R.id.input)).length());

        // The place picker with no place set starts at the first province.
        ResEditLocAct loc = Robolectric.buildActivity(ResEditLocAct.class,
                new Intent(RuntimeEnvironment.getApplication(), ResEditLocAct.class).putExtra("addrDetail", "")).setup().get();
        TextView area = loc.findViewById(R.id.area);
        assertTrue(idleUntil(() -> "北京市".equals(area.getText().toString())));
        EditText detail = loc.findViewById(R.id.adr_detail);
        detail.setText("路".repeat(41));
        // The 41st character is dropped, and a toast names the 40-character limit.
        assertEquals(40, detail.length());
        assertTrue(toasted("最多输入40个汉字！"));
    }

    @Test
    public void editThenDeleteAResource() throws Exception {
        HostServer.api().addResource(ME, 101, 110105, "望京", "承接安卓开发");
        UserDetailAct page = ownPage();
        ListView self = page.findViewById(R.id.lv_self);
        assertTrue(idleUntil(() -> self.getChildCount() == 1));
        self.performItemClick(self.getChildAt(0), 0, 0);
        ResEditAct edit = next(page);
        // An existing record opens with its trade, its place resolved from address 110105 and its
        // description.
        assertEquals("软件开发;北京市朝阳区;承接安卓开发", values(edit));
        describe(edit, "承接安卓和小程序开发");
        edit.findViewById(R.id.save).performClick();
        assertTrue(idleUntil(edit::isFinishing));
        back(edit, page);
        assertTrue(idleUntil(() -> "承接安卓和小程序开发;".equals(rows(self, R.id.desc))));
        // Editing the description keeps the stored street detail 望京.
        assertEquals("望京", HostServer.api().user(ME).resources.firstEntry().getValue().addrDetail);

        self.performItemClick(self.getChildAt(0), 0, 0);
        ResEditAct delete = next(page);
        // For an existing record the cancel button reads 删除; deleting takes a confirmation in a
        // dialog.
        TextView cancel = delete.findViewById(R.id.cancel);
        assertEquals("删除", cancel.getText().toString());
        cancel.performClick();
        tapDialogItem(delete.getString(R.string.delete));
        assertTrue(idleUntil(delete::isFinishing));
        back(delete, page);
        TextView tips = page.findViewById(R.id.empty_self_tips);
        assertTrue(idleUntil(() -> "没有资源!".equals(tips.getText().toString())));
        assertTrue(HostServer.api().user(ME).resources.isEmpty());
    }

    @Test
    public void refusedEditOrDeleteKeepsTheScreen() throws Exception {
        int resId = HostServer.api().addResource(ME, 101, 110105, "望京", "承接安卓开发");
        UserDetailAct page = ownPage();
        ListView self = page.findViewById(R.id.lv_self);
        assertTrue(idleUntil(() -> self.getChildCount() == 1));
        self.performItemClick(self.getChildAt(0), 0, 0);
        ResEditAct edit = next(page);
        // The record is removed on the host behind the open screen, so both the save and the
        // delete are refused with a toast, and the screen stays open.
        HostServer.api().user(ME).resources.remove(resId);
        edit.findViewById(R.id.save).performClick();
        assertTrue(toasted("编辑失败！"));
        edit.findViewById(R.id.cancel).performClick();
        tapDialogItem(edit.getString(R.string.delete));
        assertTrue(toasted("删除失败！"));
        assertFalse(edit.isFinishing());
    }

    @Test
    public void recordWithoutProvinceOpensForEditing() {
        // The record carries an Address with no fields set, and the place column opens empty
        // instead of failing.
        ApiClient.ResourceRecord res = new ApiClient.ResourceRecord();
        res.description = "承接安卓开发";
        res.resourceType = new ApiClient.ResourceType();
        res.resourceType.name = "软件开发";
        res.address = new ApiClient.Address();
        ResEditAct edit = Robolectric.buildActivity(ResEditAct.class, new Intent(RuntimeEnvironment.getApplication(),
                ResEditAct.class).putExtra("res", res)).setup().get();
        assertEquals("软件开发;;承接安卓开发", values(edit));
    }

    @Test
    public void onlyDistrictOfACityIsKeptOnConfirm() {
        ResEditLocAct loc = Robolectric.buildActivity(ResEditLocAct.class, new Intent(RuntimeEnvironment.getApplication(),
                ResEditLocAct.class).putExtra("idArray", new String[]{"33", "3302", "330203"}).putExtra("addrDetail", "")).setup().get();
        TextView area = loc.findViewById(R.id.area);
        assertTrue(idleUntil(() -> "浙江省宁波市海曙区".equals(area.getText().toString())));
        area.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        loc.findViewById(R.id.commit).performClick();
        assertEquals("[33, 3302, 330203]", Arrays.toString(shadowOf(loc).getResultIntent().getStringArrayExtra("idArray")));
    }

    @Test
    public void placeTappedWhileTheListLoadsWaitsForIt() throws Exception {
        // Sets MainApp's private loading flag by reflection, so the place list counts as still
        // loading when the area is tapped.
        Field loading = MainApp.class.getDeclaredField("loading");
        loading.setAccessible(true);
        loading.set(MainApp.getInstance(), true);
        ResEditLocAct loc = Robolectric.buildActivity(ResEditLocAct.class, new Intent(RuntimeEnvironment.getApplication(),
                ResEditLocAct.class).putExtra("addrDetail", "")).setup().get();
        TextView area = loc.findViewById(R.id.area);
        area.performClick();
        // Clears the flag and loads the list. The area must then fill with 北京市, and a later tap
        // opens the picker with the asserted number of first-level values.
        loading.set(MainApp.getInstance(), false);
        MainApp.getInstance().getLocationList();
        assertTrue(idleUntil(() -> "北京市".equals(area.getText().toString())));
        area.performClick();
        assertEquals(6, ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.picker1)).getDisplayedValues().length);
    }
}
