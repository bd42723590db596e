/*
 * Lets the user pick a trade from two lists: the majors from DataUtils.loadResCategories on the
 * left, and the Contact entries of the open major on the right. onCreate opens the major that
 * holds the incoming typeId, and showLists rebuilds both adapters from majors, majorIndex and
 * selectedTypeId after every change. Both click listeners end in returnType, which sets the result
 * and closes the screen.
 */
package com.lorsalix.uslink.view.res;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.uslink.R;
import com.lorsalix.uslink.entity.Contact;
import com.lorsalix.uslink.entity.Folder;
import com.lorsalix.uslink.image.ThemeDrawables;
import com.lorsalix.uslink.prefs.DataUtils;
import com.lorsalix.uslink.view.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a trade from res.txt: the major trades on the left, the trades of the chosen major on the
 * right. Returns "typeInfo" = {level, typeId}, where level is the major trade's id (0 when a major
 * trade without sub-trades is picked itself), and "typeInfoTxt" = the trade's name.
 */
public class ResEditMajorAct extends BaseActivity {
    /**
     * Never null after onCreate, because a null load is replaced by an empty list, so the
     * listeners and showLists can iterate it.
     */
    private List<Folder> majors;
    /**
     * Index in majors of the major whose trades fill the right list; stays 0 when no incoming id
     * matches, so the first major opens.
     */
    private int majorIndex = 0;
    /**
     * Stays -1 when no typeInfo extra arrives; it is only used to colour the matching row in the
     * right list.
     */
    private int selectedTypeId = -1;
    private NameAdapter majorAdapter;
    private NameAdapter minorAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.res_edit_major_act);

        ((TextView) findViewById(R.id.title)).setText(R.string.res_major_title);
        majors = DataUtils.loadResCategories(this);
        if (majors == null) {
            majors = new ArrayList<>();
        }

        // The current trade is found by its id alone, because a level of 0 does not name the major.
        int[] typeInfo = getIntent().getIntArrayExtra("typeInfo");
        if (typeInfo != null) {
            // Element 1 is the typeId; the level in element 0 is not read.
            selectedTypeId = typeInfo[1];
            // The first major that contains the id wins, either as its own folderId or as one of
            // its trades; an id found in the third major sets majorIndex to 2.
            for (int i = 0; i < majors.size(); i++) {
                if (contains(majors.get(i), selectedTypeId)) {
                    majorIndex = i;
                    break;
                }
            }
        }

        ListView majorList = (ListView) findViewById(R.id.majorList);
        ListView minorList = (ListView) findViewById(R.id.minorList);
        majorAdapter = new NameAdapter();
        minorAdapter = new NameAdapter();
        majorList.setAdapter(majorAdapter);
        minorList.setAdapter(minorAdapter);

        majorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Folder major = majors.get(position);
                // A major with null or empty contacts is picked itself and returned with level 0
                // and its own folderId.
                if (major.contacts == null || major.contacts.isEmpty()) {
                    returnType(0, major.folderId, major.folderName);
                    return;
                }
                // Otherwise the click only switches the right list; nothing is returned until a
                // trade there is clicked.
                majorIndex = position;
                showLists();
            }
        });
        minorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // majorIndex names the major shown on the right, so position indexes that major's
                // contacts.
                Folder major = majors.get(majorIndex);
                Contact type = major.contacts.get(position);
                returnType(major.folderId, type.contactId, type.displayName);
            }
        });

        // Runs after both adapters are attached, because showLists fills them.
        showLists();
        majorList.setSelection(majorIndex);
    }

    /**
     * Matches both result forms: a leaf major returned with its own id, and a trade returned with
     * its contactId.
     */
    private static boolean contains(Folder major, int typeId) {
        if (major.folderId == typeId) {
            return true;
        }
        if (major.contacts != null) {
            for (Contact type : major.contacts) {
                if (type.contactId == typeId) {
                    return true;
                }
            }
        }
        return false;
    }

    private void showLists() {
        List<String> majorNames = new ArrayList<>();
        for (Folder major : majors) {
            majorNames.add(major.folderName);
        }
        majorAdapter.setNames(majorNames, majorIndex);

        List<String> minorNames = new ArrayList<>();
        // Stays -1, so no row is coloured, when the selected id belongs to another major or is the
        // major itself.
        int selected = -1;
        // Guards an empty majors list, where index 0 has no element; the right list is then empty.
        if (majorIndex < majors.size() && majors.get(majorIndex).contacts != null) {
            for (Contact type : majors.get(majorIndex).contacts) {
                if (type.contactId == selectedTypeId) {
                    // Read before the add, so it equals the index that this name is about to get.
                    selected = minorNames.size();
                }
                minorNames.add(type.displayName);
            }
        }
        minorAdapter.setNames(minorNames, selected);
    }

    private void returnType(int level, int typeId, String name) {
        Intent data = new Intent();
        data.putExtra("typeInfo", new int[]{level, typeId});
        data.putExtra("typeInfoTxt", name);
        setResult(RESULT_OK, data);
        // Closes the screen straight after the result is set, so each listener returns right after
        // this call.
        finish();
    }

    @Override
    public void onNetworkChanged() {

    }

    /**
     * Trade names; the selected one is drawn in the primary colour.
     */
    private class NameAdapter extends BaseAdapter {
        private List<String> names = new ArrayList<>();
        private int selected = -1;

        /**
         * Keeps the given list itself rather than a copy, and redraws with the new highlighted
         * position.
         */
        void setNames(List<String> names, int selected) {
            this.names = names;
            this.selected = selected;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return names.size();
        }

        @Override
        public Object getItem(int position) {
            return names.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only newly inflated rows get the state background, and recycled rows keep theirs;
            // the text colour is set on every call because a recycled row may have been the
            // highlighted one.
            if (convertView == null) {
                convertView = LayoutInflater.from(ResEditMajorAct.this).inflate(R.layout.res_edit_major_item, parent, false);
                convertView.setBackgroundDrawable(ThemeDrawables.createStateColorDrawable(ThemeDrawables.ColorUtil.getDisabledColor(), 0));
            }
            TextView nameView = (TextView) convertView.findViewById(R.id.name);
            nameView.setText(names.get(position));
            nameView.setTextColor(position == selected ? ThemeDrawables.ColorUtil.getPrimaryColor() : ThemeDrawables.ColorUtil.getTextColor());
            return convertView;
        }
    }
}
