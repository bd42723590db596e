/*
 * Renders search results as ListView rows. For each user it picks a display name, preferring the
 * first local contact name over the nickname, and shows either the avatar image or a one-character
 * initial. It shows the phone in full or masked, and sums up the user's resources as up to three
 * overlapping icons plus a count of resource groups. The activity is held weakly and checked at
 * the top of every getView, so rows stay unfilled once it is gone or closing. setResults replaces
 * the data and refreshes the list.
 */
package com.lorsalix.uslink.view.adapter;

import android.app.Activity;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.uslink.AppConfig;
import com.lorsalix.uslink.MainApp;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.data.api.ApiClient;
import com.lorsalix.uslink.ui2.ViewUtils;
import com.lorsalix.uslink.entity.Folder;
import com.lorsalix.uslink.prefs.DataUtils;
import com.lorsalix.uslink.image.ImageLoader;
import com.lorsalix.uslink.image.ThemeDrawables;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 搜索结果适配器
 */

public class SearchResultAdapter extends BaseAdapter
{
    /**
     * Upper bound on icons in the resource stack; it also caps how many group names enter the
     * summary text.
     */
    private static final int    MAX_STACKED_AVATARS = 3;

    /**
     * Held weakly so the adapter does not keep a closed activity alive; row filling and image
     * loading need it and are skipped when it is gone.
     */
    private WeakReference<Activity>     activityRef;
    private LayoutInflater              inflater;
    private List<DataUtils.UserInfo>  results;
    /**
     * avatarSize is 32 dp, elevationStep 4 dp and overlapOffset 10 dp, all converted to pixels
     * once for the activity's display.
     */
    private int                         avatarSize;
    private int                         elevationStep;
    private int                         overlapOffset;


    class ResultViewHolder
    {

        ImageView   avatar;
        TextView    nameView;
        TextView    initialView;
        TextView    phoneView;
    }

    public SearchResultAdapter(Activity activity)
    {
        super();

        this.results        = new ArrayList<>();
        this.activityRef    = new WeakReference<>(activity);
        this.inflater       = LayoutInflater.from(activity);
        this.avatarSize     = ViewUtils.dpToPx(activity, 32);
        this.elevationStep  = ViewUtils.dpToPx(activity, 4);
        this.overlapOffset  = ViewUtils.dpToPx(activity, 10);
    }

    /**
     * The given list itself becomes the adapter's data, and getView later writes into its items'
     * nickname field.
     */
    public void setResults(List<DataUtils.UserInfo> results)
    {
        this.results = results;
        notifyDataSetChanged();
    }

    public List<DataUtils.UserInfo> getResults()
    {
        return results;
    }

    public int getCount()
    {
        return results.size();
    }

    public DataUtils.UserInfo getResult(int index)
    {
        return results.get(index);
    }

    public Object getItem(int position)
    {
        return getResult(position);
    }

    /**
     * Ids are positions, so an id does not follow its item when the list changes.
     */
    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        final Activity activity = activityRef.get();
        // Once the activity is gone, destroyed or finishing, no row is filled: the given row, or a
        // blank one, is returned as it is.
        if( activity == null || activity.isDestroyed() || activity.isFinishing() )
            return convertView != null ? convertView : inflater.inflate(R.layout.search_res_item, parent, false);


        ResultViewHolder    holder;
        // The holder is stored in the row's tag on first inflation and read back when the row is
        // recycled.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.search_res_item, parent, false);
            holder = new ResultViewHolder();
            holder.avatar           = (ImageView)convertView.findViewById(R.id.header);
            holder.nameView         = (TextView)convertView.findViewById(R.id.name);
            holder.initialView      = (TextView)convertView.findViewById(R.id.textHeader);
            holder.phoneView        = (TextView) convertView.findViewById(R.id.tel);
            convertView.setTag(holder);

            // The card's pressed-state tint is set only on first inflation; recycled rows keep the
            // one set then.
            CardView cardView = (CardView)convertView.findViewById(R.id.card_view);
            cardView.setCardBackgroundColor(ThemeDrawables.createPressedTintList(ThemeDrawables.ColorUtil.getOnAccentColor(),
                    ThemeDrawables.ColorUtil.getOnPrimaryColor()));
        } else
            holder = (ResultViewHolder)convertView.getTag();

        DataUtils.UserInfo record = getResult(position);

        // 设置名字
        String source = record.nickname;
        // When the number has local contact names, the first one replaces nickname in the result
        // item itself. The change stays in the list, so later binds start from the contact name.
        List<String> names = DataUtils.getContactNames(record.phone);
        if( names == null || names.size() == 0 )
            record.nickname = source;
        else
            record.nickname = names.get(0);

        // 设置头像
        if( !TextUtils.isEmpty(record.headerUrl) )
        {
            holder.avatar.setVisibility(View.VISIBLE);
            holder.initialView.setVisibility(View.GONE);
            ImageLoader.loadImage(activity, holder.avatar, DataUtils.buildImageUrl(record.headerUrl));
        } else
        {
            holder.avatar.setVisibility(View.INVISIBLE);
            holder.initialView.setVisibility(View.VISIBLE);
            // The initial is the first character of the chosen name, or a fixed fallback character
            // when it is empty; the avatar goes INVISIBLE so the layout keeps its space.
            holder.initialView.setText(TextUtils.isEmpty(record.nickname)?"友":String.valueOf(record.nickname.charAt(0)));
        }
         // 设置名字
         holder.nameView.setText(TextUtils.isEmpty(record.nickname)?"陌生联系人":record.nickname);

        // 设置电话号码
        if( TextUtils.isEmpty(record.phone) )
        {
            // With no phone on the record, a fixed notice that the number cannot be viewed is
            // shown instead.
            holder.phoneView.setText("不能查看电话");
        }
        else if( (MainApp.getInstance().accountInfo.userId != null &&
                String.valueOf(record.userId).compareTo(MainApp.getInstance().accountInfo.userId)==0 )
                || record.userId == -1 || DataUtils.hasContactName(record.phone) )
        {
            // The number is shown in full when the user is the signed-in account (ids compared as
            // strings), when userId is -1, or when the number is a saved contact; this check reads
            // MainApp's accountInfo and needs it non-null.
            holder.phoneView.setText(record.phone);
        } else
        {
            // Otherwise the characters at indexes 3 to 6 become four asterisks, so 13812345678
            // shows as 138****5678; the number needs at least 7 characters for substring.
            holder.phoneView.setText(record.phone.substring(0,3) + "****" +
                    record.phone.substring(7,record.phone.length()));
        }

        // 设置资源标签
        if (record.resources.size() > 0)
        {
            // The icon strip is cleared before each fill, since a recycled row still holds the
            // icons of its previous item.
            LinearLayout    resTagIconL = (LinearLayout)convertView.findViewById(R.id.resTagL);
            resTagIconL.setVisibility(View.VISIBLE);
            resTagIconL.removeAllViews();

            StringBuilder   sb = new StringBuilder();
            // Maps each group name to its records; being a TreeMap it yields groups in sorted key
            // order, which decides which groups get icons.
            Map<String,List<ApiClient.ResourceRecord>> groupNameResourceMap = null;
            // In debug-domain mode, records are grouped by resourceType.name in plain string
            // order. Otherwise they are grouped by the name of their major-type folder.
            if( AppConfig.useDebugDomain )
            {
                groupNameResourceMap = new TreeMap<>(new Comparator<String>()
                {
                    @Override
                    public int compare(String o1, String o2)
                    {
                        return compareKeys(o1,o2);
                    }

                    public int compareKeys(String o1, String o2)
                    {
                        return o1.compareTo(o2);
                    }
                });
                for (ApiClient.ResourceRecord resource : record.resources)
                {

                    if (!groupNameResourceMap.containsKey(resource.resourceType.name))
                    {
                        groupNameResourceMap.put(resource.resourceType.name, new ArrayList<ApiClient.ResourceRecord>());
                    }
                    groupNameResourceMap.get(resource.resourceType.name).add(resource);
                }
            } else
            {
                // Major types are keyed by folderId so each resource's group folder can be looked
                // up directly.
                List<Folder> list = MainApp.getInstance().getMajorTypeList();
                Map<Integer, Folder> folderMap = new TreeMap<>();
                for (Folder folder : list)
                    folderMap.put(folder.folderId, folder);

                groupNameResourceMap = new TreeMap<>();
                for( ApiClient.ResourceRecord resource : record.resources)
                {
                    // The parent (major) type id; 0 means the type is itself a major type, and
                    // its own id is used. The resolved id must exist in folderMap, or reading
                    // folderName throws.
                    int folderId = resource.resourceType.parentId;
                    int fallbackId = resource.resourceType.typeId;
                    if( folderId == 0 )
                        folderId = fallbackId;

                    Folder resFolder = folderMap.get(folderId);
                    String  majorGroupName = resFolder.folderName;
                    if( !groupNameResourceMap.containsKey(majorGroupName) )
                        groupNameResourceMap.put(majorGroupName, new ArrayList<ApiClient.ResourceRecord>());

                    groupNameResourceMap.get(majorGroupName).add(resource);
                }
            }

            // Counts the icons added so far; it also sets each icon's offset and elevation.
            int i = 0;

            for (Map.Entry<String, List<ApiClient.ResourceRecord>> entry : groupNameResourceMap.entrySet())
            {
                List<ApiClient.ResourceRecord> list = entry.getValue();

                if (i < MAX_STACKED_AVATARS)
                {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(avatarSize, avatarSize);
                    ImageView avatar = new ImageView(activity);
                    avatar.setLayoutParams(lp);
                    resTagIconL.addView(avatar);
                    // Each icon is shifted right by overlapOffset times its distance from the last
                    // shown icon. With three or more groups, i = 0, 1 and 2 move by 2, 1 and 0
                    // offsets; with two groups, by 1 and 0. Elevation grows with i, so on Lollipop
                    // and later each later icon sits above the earlier ones.
                    avatar.setTranslationX(overlapOffset * (Math.min(MAX_STACKED_AVATARS, groupNameResourceMap.size()) - i - 1));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        avatar.setElevation(elevationStep * i);

                    // Label and icon come from the group's first record. The label is always
                    // the type name, even when grouping used folder names.
                    String groupName = list.get(0).resourceType.name;
                    ImageLoader.loadImageWithPlaceholder(activity, avatar, DataUtils.buildImageUrl(list.get(0).icon));
                    sb.append(groupName);
                    // A separator follows each shown name except the last of at most three.
                    if (i != Math.min(MAX_STACKED_AVATARS, groupNameResourceMap.size()) - 1)
                        sb.append("、");

                    ++i;
                } else
                    break;


            }

            // The count covers all groups, not only the named ones: five groups give three names
            // followed by 等5类资源.
            sb.append("等");
            sb.append(groupNameResourceMap.size());
            sb.append("类资源");

            TextView resTagDescTV = (TextView)convertView.findViewById(R.id.resTagDesc);
            resTagDescTV.setText(sb);
        } else
        {
            // Without resources the icon strip is hidden and a fixed notice that no resources have
            // been added is shown.
            convertView.findViewById(R.id.resTagL).setVisibility(View.GONE);
            TextView resTagDescTV = (TextView)convertView.findViewById(R.id.resTagDesc);
            resTagDescTV.setText("尚未添加资源!");
        }

        return convertView;
    }


}
