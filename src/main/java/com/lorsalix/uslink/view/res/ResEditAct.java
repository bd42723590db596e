/*
 * Screen for adding a new resource record or editing one passed in through the "res" extra, with
 * rows for type, location and description. When editing, onCreate fills the fields from the
 * record. When adding, a single location fix is matched against the app's location list to fill in
 * a province and city. Tapping the type or location row opens a picker activity, and
 * onActivityResult copies its extras back into the same fields. The description is typed inline
 * and written into the field by updateCounter. After each change the rows are rebuilt through
 * buildItems and ItemAdapter, and save sends those fields as an add or update request.
 */
package com.lorsalix.uslink.view.res;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lorsalix.uslink.MainApp;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.data.api.ApiClient;
import com.lorsalix.uslink.prefs.DataUtils;
import com.lorsalix.uslink.entity.AddressBook;
import com.lorsalix.uslink.entity.ContactGroup;
import com.lorsalix.uslink.ui2.ViewUtils;
import com.lorsalix.uslink.crypto.ApiClient.ResponseCallback;
import com.lorsalix.uslink.image.Dialogs;
import com.lorsalix.uslink.image.ThemeDrawables;
import com.lorsalix.uslink.view.base.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ResEditAct extends BaseActivity {

    /**
     * Request codes for the two picker activities. onActivityResult switches on them to decide
     * which fields the returned extras overwrite.
     */
    private static final int REQUEST_TYPE=101;
    private static final int REQUEST_LOCATION=102;

    /**
     * The record being edited, or null when adding. This choice sets the cancel button's label,
     * whether that button deletes, and whether save calls update or add.
     */
    private ApiClient.ResourceRecord res;
    ItemAdapter adapter;
    /**
     * Province, city and district ids as strings, with "-1" for a missing level. Null means no
     * location has been chosen yet: save refuses, and the location fix fills this only while it is
     * still null.
     */
    String[] areaIds;
    private String description;
    /**
     * Holds {parentId, typeId} for the chosen type. Save sends only index 1.
     */
    private int[] typeInfo;
    private String typeInfoTxt;
    private String addrDetail;
    /**
     * Text shown in the location row. It is built from names, not from areaIds.
     */
    String address;


    /**
     * Strings start empty, so the description check and the rows begin blank. areaIds and typeInfo
     * start null to mean "not chosen".
     */
    public ResEditAct(){
        areaIds=null;
        description="";
        typeInfo=null;
        addrDetail="";
        typeInfoTxt="";
        address="";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.res_edit_act);
        setKeyboardListening(true);

        res=(ApiClient.ResourceRecord) getIntent().getSerializableExtra("res");
        if(res!=null){
            description=res.description;
            typeInfo=new int[]{res.resourceType.parentId, res.resourceType.typeId};
            // A missing level becomes "-1". For example, a record with province id 11 and no city
            // or district gives {"11","-1","-1"}.
            areaIds=new String[]{String.valueOf(res.address.province==null? -1 : res.address.province.id),
                    String.valueOf(res.address.city ==null? -1 : res.address.city.id),
                    String.valueOf(res.address.district==null? -1: res.address.district.id)};
            String provinceName=(res.address.province==null)? "": res.address.province.name;
            String cityName=(res.address.city==null)? "": res.address.city.name;
            String districtName=(res.address.district==null)? "": res.address.district.name;
            // drop names that only repeat the level above or are generic placeholders
            districtName=(districtName.compareTo(cityName)==0)?"":districtName;
            // The district was compared with the city name before this line can blank it. So with
            // city "X" and district "X", the district is dropped even when the city is a
            // placeholder.
            cityName=(cityName.compareTo("县")==0 || cityName.compareTo("区")==0 || cityName.compareTo("城区")==0 || cityName.compareTo("市")==0||cityName.compareTo(provinceName)==0)?"":cityName;
            // The names are joined with no separator, while the located-address path joins them
            // with a space.
            address=String.format("%s%s%s",provinceName,cityName,districtName);
            addrDetail=res.addrDetail;
            typeInfoTxt=res.resourceType.name;
        }
        else {
            final LocationClient locationClient=new LocationClient(getApplicationContext());
            LocationClientOption option = new LocationClientOption();
            // Asking for address data is what makes getProvince and getCity return names in the
            // listener.
            option.setIsNeedAddress(true);
            locationClient.setLocOption(option);
            locationClient.registerLocationListener(new BDAbstractLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation bdLocation) {
                    final String province=bdLocation.getProvince();
                    final String city=bdLocation.getCity();
                    // The lookup runs on a new thread. If the location list is still empty, the
                    // work is deferred to a MainApp load callback and done once the list is
                    // loaded.
                    new Thread("generate location thd") {
                        @Override
                        public void run() {
                            super.run();
                            List<AddressBook> books = MainApp.getInstance().getLocationList();
                            if (books == null || books.size()==0 ) {
                                MainApp.getInstance().addLoadCallback(new MainApp.LoadCallback() {
                                    @Override
                                    public void onLoaded() {
                                        List<AddressBook> book = MainApp.getInstance().getLocationList();
                                        applyLocation(province, city, book);
                                    }
                                });
                                return;
                            }
                            applyLocation(province,city,books);
                        }
                    }.start();
                    // The listener removes itself after its first fix, so only one location is
                    // ever applied.
                    locationClient.unRegisterLocationListener(this);
                }
                // The province is matched by the first two characters of its name. The city is
                // then searched only inside the matched province's groups. When no province
                // matches, ids stay all "-1" and located becomes " ", which the posted task still
                // applies if nothing was picked.
                void applyLocation(String province, String city, List<AddressBook> books){
                    // With no province in the fix, nothing is applied and areaIds stays null. Save
                    // keeps refusing until the user picks a location.
                    if(TextUtils.isEmpty(province)) return;
                    // All levels start at -1. This path never fills the district, so ids[2]
                    // stays -1.
                    final String[] ids = new String[]{"-1", "-1", "-1"};
                    String pName="";
                    String cName="";
                    try {
                        // match province and city by their first two characters
                        for (AddressBook book : books) {
                            // substring(0, 2) throws on names shorter than two characters and on a
                            // null city. The catch below then leaves address and areaIds
                            // unchanged.
                            if (book.name.substring(0, 2).compareTo(province.substring(0, 2)) == 0) {
                                ids[0] = book.bookId;
                                for (ContactGroup cityGroup : book.groups) {
                                    if (cityGroup.name.substring(0, 2).compareTo(city.substring(0, 2)) == 0) {
                                        ids[1] = cityGroup.groupId;
                                        cName=cityGroup.name;
                                        break;
                                    }
                                }
                                // pName is set only for the matched province, even when no city in
                                // it matched.
                                pName=book.name;
                                break;
                            }
                        }

                        // For example, pName "P" and cName "C" give "P C"; a matched province with
                        // no matched city gives "P ".
                        final String located=String.format("%s %s",pName,cName);
                        // applyLocation runs off the UI thread, so the result is applied in a
                        // posted task, and only while no place has been picked meanwhile.
                        postTask(new ViewUtils.Callback() {
                            @Override
                            public void onConfirm() {
                                if(areaIds!=null) return;
                                areaIds=ids;
                                address=located;
                                adapter.setItems(buildItems());
                            }
                        });
                    }
                    catch (Exception e){

                    }
                }
            });
            locationClient.start();
        }
        initViews();
    }

    /**
     * Reads res for the button label, so it must run after onCreate has set res.
     */
    private void initViews() {
        ((TextView)findViewById(R.id.title)).setText("编辑资源");

        TextView cancel=(TextView)findViewById(R.id.cancel);
        TextView save=(TextView)findViewById(R.id.save);

        if(res!=null){
            cancel.setText("删除");
        }
        else {
            cancel.setText("取消");
        }

        cancel.setBackgroundDrawable(ThemeDrawables.createBottomCornerDrawable());
        save.setBackgroundDrawable(ThemeDrawables.createTopCornerDrawable());

        // One listener serves both buttons and branches on the view id.
        View.OnClickListener l=new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()){
                    case R.id.cancel:
                        if(res==null) {
                            onBackPressed();
                        }
                        else{
                            // The one-slot array lets the listeners below reach the dialog that is
                            // created after them. dialog[0] is assigned before either listener can
                            // be clicked.
                            final Dialog[] dialog=new Dialog[1];
                            // Button labels and listeners are paired by index: delete first,
                            // cancel second.
                            String[][] btnTexts=new String[][]{{getResources().getString(R.string.delete)},{getResources().getString(R.string.cancel)}};
                            AdapterView.OnItemClickListener[] listeners=new AdapterView.OnItemClickListener[]{
                                    new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            deleteRes(res.resId);
                                            dialog[0].cancel();
                                        }
                                    },
                                    new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            dialog[0].cancel();
                                        }
                                    }
                            };
                            dialog[0] = Dialogs.createIosDialog(ResEditAct.this, btnTexts, listeners);
                        }
                        break;
                    case R.id.save:
                        // Both type and location must be chosen before anything is sent.
                        if(typeInfo==null||areaIds==null){
                            showToast("行业或位置信息错误！");
                            break;
                        }
                        if(TextUtils.isEmpty(description)){
                            showToast("请添加描述信息！");
                            break;
                        }
                        // The request is signed with the userId and token of the account held by
                        // MainApp.
                        ApiClient.UserInfo user=MainApp.getInstance().accountInfo;
                        ApiClient.ResourceRecord newRes=new ApiClient.ResourceRecord();
                        newRes.addrDetail=addrDetail;
                        newRes.description=description;
                        newRes.resourceType=new ApiClient.ResourceType();
                        newRes.resourceType.typeId=typeInfo[1];
                        newRes.address=new ApiClient.Address();
                        // Each level is rebuilt from ids alone, with empty names. The second
                        // argument is the id of the level above, and the province repeats its own
                        // id. For example, {"11","1101","-1"} gives Province(11,11), City(1101,11)
                        // and District(-1,1101).
                        newRes.address.province=new ApiClient.Province(Integer.parseInt(areaIds[0]),Integer.parseInt(areaIds[0]),"");
                        newRes.address.city=new ApiClient.City(Integer.parseInt(areaIds[1]),Integer.parseInt(areaIds[0]),"");
                        newRes.address.district=new ApiClient.District(Integer.parseInt(areaIds[2]),Integer.parseInt(areaIds[1]),"");
                        if(res!=null){
                            // Carrying over resId makes the update apply to the record that was
                            // opened.
                            newRes.resId=res.resId;
                            ApiClient.getInstance().updateResource(
                                    ResEditAct.this,
                                    user.userId,
                                    user.token,
                                    newRes,
                                    new ResponseCallback() {
                                        @Override
                                        public void onSuccess(String response) {
                                            // Success is judged by the parsed response body.
                                            // RESULT_OK is set before finishing so the caller sees
                                            // that the data changed.
                                            if(DataUtils.parseData(response).isSuccess()){
                                                showToast("编辑成功");
                                                setResult(RESULT_OK);
                                                finish();
                                            }
                                            else{
                                                showToast("编辑失败！");
                                            }
                                        }
                                        @Override
                                        public void onError(VolleyError error) {
                                        }
                                    });
                        }
                        else {
                            ApiClient.getInstance().addResource(
                                    ResEditAct.this,
                                    user.userId,
                                    user.token,
                                    newRes,
                                    new ResponseCallback() {
                                        @Override
                                        public void onSuccess(String response) {
                                            if(DataUtils.parseData(response).isSuccess()){
                                                showToast("添加成功");
                                                setResult(RESULT_OK);
                                                finish();
                                            }
                                            else{
                                                showToast("添加失败！");
                                            }
                                        }
                                        @Override
                                        public void onError(VolleyError error) {

                                        }
                                    });
                        }
                        break;
                }
            }
        };
        cancel.setOnClickListener(l);
        save.setOnClickListener(l);

        ListView list=(ListView)findViewById(R.id.listView);
        adapter=new ItemAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int p, long id) {
                // clss stays null for any position other than 0 and 1, so no activity is started.
                Class clss=null;
                int req=-1;
                // Positions follow buildItems: 0 is type and 1 is location. The description
                // row at 2 opens nothing.
                switch (p){
                    case 0:
                        clss=ResEditMajorAct.class;
                        req=REQUEST_TYPE;
                        break;
                    case 1:
                        clss=ResEditLocAct.class;
                        req=REQUEST_LOCATION;
                        break;
                }
                if(clss!=null) {
                    Intent intent = new Intent(ResEditAct.this, clss);
                    // The location picker gets the current ids only when they are set, and always
                    // gets addrDetail. The type picker gets typeInfo and its label only when each
                    // is set.
                    if(p==1) {
                        if (areaIds != null)
                            intent.putExtra("idArray", areaIds);
                        intent.putExtra("addrDetail",addrDetail);
                    }
                    else {
                        if (typeInfo != null)
                            intent.putExtra("typeInfo", typeInfo);
                        if (!TextUtils.isEmpty(typeInfoTxt))
                            intent.putExtra("typeInfoTxt", typeInfoTxt);
                    }
                    startActivityForResult(intent, req);
                }
            }
        });
        adapter.setItems(buildItems());
    }

    /**
     * Sends a delete for resId with the stored account credentials. Like save, it sets RESULT_OK
     * and finishes only when the parsed response reports success.
     */
    private void deleteRes(int resId){
        ApiClient.UserInfo user=MainApp.getInstance().accountInfo;
        ApiClient.getInstance().deleteResource(
                ResEditAct.this,
                user.userId,
                user.token,
                resId,
                new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                if(DataUtils.parseData(response).isSuccess()){
                    showToast("删除成功");
                    setResult(RESULT_OK);
                    finish();
                }
                else{
                    showToast("删除失败！");
                }
            }
            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    /**
     * Rows always come in this fixed order. The list click handler maps positions 0 and 1 to
     * pickers, and getItemViewType treats the last row, here the description, as the editable one.
     */
    final List<Pair<String,String>> buildItems(){
        List<Pair<String,String>> item=new ArrayList<>();
        item.add(new Pair<>("行业",typeInfoTxt));
        item.add(new Pair<>("位置",address));
        item.add(new Pair<>("描述",description));
        return item;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are used only when the picker returned RESULT_OK with an intent; anything else
        // leaves the fields as they were.
        if(resultCode!=RESULT_OK) return;
        if(data==null) return;
        switch (requestCode){
            case REQUEST_TYPE:
                // Fields are overwritten even when an extra is missing. For example, a result
                // without "idArray" sets areaIds to null, and save then refuses again.
                typeInfo=data.getIntArrayExtra("typeInfo");
                typeInfoTxt=data.getStringExtra("typeInfoTxt");
                break;
            case REQUEST_LOCATION:
                address=data.getStringExtra("addrName");
                areaIds=data.getStringArrayExtra("idArray");
                addrDetail=data.getStringExtra("addrDetail");
                break;
        }
        // Rows are rebuilt after either result so the new type or location text shows.
        adapter.setItems(buildItems());
    }

    @Override
    public void onNetworkChanged() {

    }

    /**
     * Rows come from buildItems. The activity is held weakly and checked before each row is
     * built.
     */
    class ItemAdapter extends BaseAdapter{
        WeakReference<ResEditAct> activityRef;
        LayoutInflater inflater;
        /**
         * Starts empty so getCount returns 0 until setItems is first called.
         */
        List<Pair<String,String>> items=new ArrayList<>();

        /**
         * The limit on the description's weighted length; updateCounter also shows it as the
         * denominator of the counter.
         */
        final int maxLength=70;

        ItemAdapter(ResEditAct activity){
            activityRef=new WeakReference<ResEditAct>(activity);
            inflater=LayoutInflater.from(activity);
        }

        /**
         * Replaces the list reference rather than copying it, then asks the list to redraw.
         */
        public void setItems(List<Pair<String, String>> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return getPair(i);
        }

        public Pair<String,String> getPair(int i){
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getViewTypeCount() {
            // Two layouts are used: the last row uses the description layout and every other row
            // uses the name/value layout. The list recycles views per type, so a recycled view's
            // tag always matches the holder class expected for that position.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position==getCount()-1?1:0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            final View rootView;
            final ResEditAct activity = activityRef.get();
            // Once the activity is gone or finishing, an empty row stands in, as the list needs
            // a view for every row it lays out.
            if (activity == null || activity.isDestroyed() || activity.isFinishing()) return new View(viewGroup.getContext());
            final Pair<String, String> item = getPair(position);
            int type = getItemViewType(position);

            ItemViewHolder holder = null;
            final DescViewHolder holderDesc;
            if (view == null) {
                if (type == 0) {
                    rootView = inflater.inflate(R.layout.res_edit_item, viewGroup, false);
                    holder = new ItemViewHolder();
                    holder.nameView = (TextView) rootView.findViewById(R.id.name);
                    holder.valueView = (TextView) rootView.findViewById(R.id.value);
                    rootView.setTag(holder);
                    // The listener removes itself on the first layout pass, so the background is
                    // set once per inflated row.
                    rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            rootView.setBackgroundDrawable(ThemeDrawables.createStateColorDrawable(ThemeDrawables.ColorUtil.getDisabledColor(), 0));
                        }
                    });
                    holderDesc=null;
                } else {
                    rootView = inflater.inflate(R.layout.res_edit_item_desc, viewGroup, false);
                    final DescViewHolder holder1 = new DescViewHolder();
                    holder1.nameView = (TextView) rootView.findViewById(R.id.name);
                    holder1.counterView = (TextView) rootView.findViewById(R.id.inputC);
                    holder1.inputView = (EditText) rootView.findViewById(R.id.input);
                    // The input is filled from description only when the view is inflated. A
                    // recycled description view keeps the text it already has.
                    holder1.inputView.setText(description);
                    holder1.inputView.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }
                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            // Every edit reruns updateCounter, which refreshes the counter, trims
                            // overflow and stores the text in description.
                            updateCounter(holder1);
                        }
                        @Override
                        public void afterTextChanged(Editable editable) {
                        }
                    });
                    rootView.setTag(holder1);
                    holderDesc=holder1;
                }
            } else {
                rootView = view;
                if (type == 0) {
                    holder = (ItemViewHolder) rootView.getTag();
                    holderDesc=null;
                } else {
                    holderDesc = (DescViewHolder) rootView.getTag();
                }
            }
            if (type == 0) {
                holder.nameView.setText(item.first);
                holder.valueView.setText(item.second==null ? "" : item.second);
            } else {
                holderDesc.nameView.setText(item.first);
                // Binding refreshes the counter from the current input and also writes the input's
                // text back into description.
                updateCounter(holderDesc);
            }
            return rootView;
        }


        // characters matched by the pattern count as half a character toward the limit;
        // input beyond the limit is cut off at the end
        private void updateCounter(final DescViewHolder holder1) {
            String text=holder1.inputView.getText().toString();
            // Each matched character adds half a character to length, so diff equals maxLength
            // minus the weighted length, and count is the weighted length used. For example, "a中"
            // has one matched and one other character: length 70.5, diff 68.5, count 70 - 69 = 1.
            float length=maxLength+(text.length()-text.replaceAll("[0-9a-zA-Z,.!\\-_]","").length())/2.f;
            float diff=length-text.length();
            int count=maxLength-(int)Math.ceil(diff);
            // Shows the weighted length used over the limit, for example "1/70".
            holder1.counterView.setText(String.format("%1s/%2s",count,maxLength));
            if(diff<0) {
                // The setText below fires the watcher again, so updateCounter re-enters and keeps
                // dropping one trailing character per pass until diff is no longer negative. The
                // cursor is then moved to the end.
                text=text.substring(0,text.length()-1);
                holder1.inputView.setText(text);
                Editable etext = holder1.inputView.getText();
                Selection.setSelection(etext, etext.length());
            }
            description=text;
        }

        /**
         * Stored as the tag of the description row, so a recycled row reuses its views without
         * looking them up again.
         */
        class DescViewHolder{
            TextView nameView;
            EditText inputView;
            TextView counterView;
        }

        /**
         * Stored as the tag of a name/value row for the same reuse.
         */
        class ItemViewHolder{
            TextView nameView;
            TextView valueView;
        }
    }
}
