/*
 * Lets the user pick a province, city and district from three linked NumberPickers in a bottom
 * dialog, and type a free-text address detail whose length is capped. The extras "idArray" and
 * "addrDetail" seed the screen. Once the app's location list is available, the ids are turned into
 * picker positions and the area label is built. Confirming the dialog writes the picker positions
 * back, derives the ids from them and rebuilds the label. Commit returns the ids, the label and
 * the detail text as the activity result. selectedIds and selectedIndexes are the state that all
 * these steps share.
 */
package com.lorsalix.uslink.view.res;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lorsalix.uslink.MainApp;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.data.api.ApiClient;
import com.lorsalix.uslink.entity.AddressBook;
import com.lorsalix.uslink.entity.ContactGroup;
import com.lorsalix.uslink.entity.Tag;
import com.lorsalix.uslink.ui2.ViewUtils;
import com.lorsalix.uslink.image.Dialogs;
import com.lorsalix.uslink.image.ThemeDrawables;
import com.lorsalix.uslink.view.base.BaseActivity;

import java.util.List;

public class ResEditLocAct extends BaseActivity {
    private MainApp app = MainApp.getInstance();

    /**
     * Cap for the detail text, counted in Chinese characters; each half-width letter, digit or
     * listed punctuation mark counts as half of one.
     */
    private static int maxLength = 40;

    /**
     * Stays null until resolveSelectedIndexes runs, and the area click checks it to decide whether
     * the picker can open.
     */
    List<AddressBook> provinces;
    /**
     * Holds the province bookId, city groupId and district key in that order, with "-1" for a city
     * or district left unchosen; it is sent back as "idArray".
     */
    String[] selectedIds = null;
    String addrDetail = "";
    /**
     * Picker positions for province, city and district. When a city or district list has more than
     * one entry, its picker starts with a "不选择" row, so position 0 means none and position n means
     * list item n-1; with a single entry, position 0 is that entry.
     */
    int[] selectedIndexes = new int[3];

    /**
     * Replaced each time showLocationDialog runs, before the dialog is shown, so the confirm
     * button always acts on the pickers of the dialog currently open.
     */
    ConfirmCallback confirmCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.res_edit_loc_act);
        setKeyboardListening(true);

        ApiClient.Address location = (ApiClient.Address) getIntent().getSerializableExtra("addrInfo");

        //接收收地址信息
        if (location == null) {
            location = new ApiClient.Address();
            location.district = new ApiClient.District(-1, -1, "请设置");
        }

        // May be null, and resolveSelectedIndexes then falls back to the first province with no
        // city or district.
        selectedIds = getIntent().getStringArrayExtra("idArray");
        addrDetail = getIntent().getStringExtra("addrDetail");

        initViews();
    }

    @Override
    public void onBackPressed() {
        // While the soft keyboard is shown, a back press only hides it. Otherwise the activity
        // finishes without calling setResult, so the caller gets RESULT_CANCELED; the cancel
        // button takes the same path.
        if (keyboardVisible)
            hideKeyboard();
        else
            finish();
    }

    private void initViews() {
        // With the location list already loaded the indexes are resolved at once; otherwise only
        // after the app reports that loading is done.
        if (app.getLocationList() != null && app.getLocationList().size() != 0) {
            resolveSelectedIndexes();
        }
        else {
            app.addLoadCallback(new MainApp.LoadCallback() {
                @Override
                public void onLoaded() {
                    // The resolution runs through the activity's postTask rather than directly
                    // inside the app's load callback.
                    postTask(new ViewUtils.Callback() {
                        @Override
                        public void onConfirm() {
                            resolveSelectedIndexes();
                        }
                    });
                }
            });
        }

        ((TextView) findViewById(R.id.title)).setText("选择位置");
        final TextView areaV = (TextView) findViewById(R.id.area);
        final TextView addrDetailV = (TextView) findViewById(R.id.adr_detail);
        TextView cancelV = (TextView) findViewById(R.id.cancel);
        TextView commitV = (TextView) findViewById(R.id.commit);

        View locV = findViewById(R.id.locV);

        int disableColor = ThemeDrawables.ColorUtil.getDisabledColor();
        areaV.setBackgroundDrawable(ThemeDrawables.createStateColorDrawable(disableColor, 0));
        locV.setBackgroundDrawable(ThemeDrawables.createStateColorDrawable(disableColor, 0));
        cancelV.setBackgroundDrawable(ThemeDrawables.createBottomCornerDrawable());
        commitV.setBackgroundDrawable(ThemeDrawables.createTopCornerDrawable());

        // One listener serves every clickable view and branches on the view id.
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.area:
                        // Until the location list has loaded there is nothing to pick from.
                        if (provinces == null)
                            break;
                        // A new dialog and layout are inflated on every tap, so the pickers are
                        // always rebuilt from the current selectedIndexes.
                        final Dialog dialog = new ViewUtils.SafeDialog(ResEditLocAct.this, R.style.LocationDialog);
                        LayoutInflater inflater = LayoutInflater.from(ResEditLocAct.this);
                        final View view = inflater.inflate(R.layout.dialog_location, null);
                        final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        View.OnClickListener listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                switch (v.getId()) {
                                    case R.id.cancel:
                                        dialog.cancel();
                                        break;
                                    case R.id.confirm:
                                        // The picker values must be read before the dialog is
                                        // cancelled and discarded.
                                        confirmCallback.onConfirm();
                                        dialog.cancel();
                                        break;
                                }
                            }
                        };
                        View cancelV = view.findViewById(R.id.cancel);
                        View confirmV = view.findViewById(R.id.confirm);

                        cancelV.setBackgroundDrawable(ThemeDrawables.createStateColorDrawable(ThemeDrawables.ColorUtil.getDisabledColor(), 0));
                        confirmV.setBackgroundDrawable(ThemeDrawables.createStateColorDrawable(ThemeDrawables.ColorUtil.getDisabledColor(), 0));
                        cancelV.setOnClickListener(listener);
                        confirmV.setOnClickListener(listener);
                        showLocationDialog(dialog, view, params);
                        break;
                    case R.id.cancel:
                        onBackPressed();
                        break;
                    case R.id.commit:
                        // addrName is the label built by updateAreaText, not a value read from the
                        // pickers.
                        Intent intent = new Intent();
                        intent.putExtra("idArray", selectedIds);
                        intent.putExtra("addrName", areaV.getText().toString());
                        intent.putExtra("addrDetail", addrDetailV.getText().toString());
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                }
            }
        };
        areaV.setOnClickListener(onClick);
        locV.setOnClickListener(onClick);
        cancelV.setOnClickListener(onClick);
        commitV.setOnClickListener(onClick);

        addrDetailV.setText(addrDetail);
        addrDetailV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String tmp = addrDetailV.getText().toString();
                // half-width characters count as half a Chinese character
                float k = tmp.length() - tmp.replaceAll("[0-9a-zA-Z,.!\\-_]", "").length();
                k /= 2.0f;
                // The test passes while the length is at most maxLength + k. 40 Chinese characters
                // fit and 41 do not; 80 ASCII letters give k = 40 and fit, while 81 give k = 40.5
                // and 80.5 - 81 is below zero. Only the last character of the whole string is
                // dropped, wherever the new text was typed. Because setText runs this watcher
                // again, a larger overflow such as a paste is trimmed one character per pass, with
                // a toast each time, until it fits.
                if ((maxLength + k) - tmp.length() < 0) {
                    tmp = tmp.substring(0, tmp.length()-1);
                    addrDetailV.setText(tmp);
                    // 定位光标位置为字符串尾
                    Editable _editable = (Editable) addrDetailV.getText();
                    Selection.setSelection(_editable, _editable.length());
                    showToast("最多输入" + maxLength + "个汉字！");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Turns selectedIds into picker positions and refreshes the label. The fallback branch
     * requires a non-empty location list. An id that matches nothing leaves its index as it was,
     * which is 0 on first use. A city is searched only inside the matched province, and a district
     * only inside the matched city. Example: ids {"p","c","d"}, with p at index 1, c fourth in its
     * province's groups and d first in c's members, gives {1, 4, 1}.
     */
    final void resolveSelectedIndexes() {
        provinces = app.getLocationList();

        if (selectedIds == null) {
            selectedIds = new String[3];
            selectedIds[0] = provinces.get(0).bookId;
            selectedIds[1] = "-1";
            selectedIds[2] = "-1";

            selectedIndexes[0] = 0;
            selectedIndexes[1] = 0;
            selectedIndexes[2] = 0;
        } else {
            // city and district indexes are shifted by one for the "不选择" entry
            boolean idOkProv = false;
            boolean idOkCity = false;
            boolean idOkDistrict = false;
            for (int i = 0; i < provinces.size() && !idOkProv; i++) {
                AddressBook provBook = provinces.get(i);
                if (provBook.bookId.compareTo(selectedIds[0]) == 0) {
                    selectedIndexes[0] = i;
                    idOkProv = true;

                    List<ContactGroup> cities = provBook.groups;
                    for (int j = 0; j < cities.size() && !idOkCity; j++) {
                        ContactGroup cityGroup = cities.get(j);
                        if (cityGroup.groupId.compareTo(selectedIds[1]) == 0) {
                            // The +1 skips the "不选择" row at position 0.
                            selectedIndexes[1] = j + 1;
                            idOkCity = true;

                            List<Tag> districts = cityGroup.members;
                            for (int k = 0; k < districts.size() && !idOkDistrict; k++) {
                                Tag district = districts.get(k);
                                if (district.key.compareTo(selectedIds[2]) == 0) {
                                    selectedIndexes[2] = k + 1;
                                    idOkDistrict = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        updateAreaText();
    }

    /**
     * Builds the label as province + city + district from the current indexes, using the same
     * position rules as the pickers.
     */
    final void updateAreaText() {
        String provinceName = provinces.get(selectedIndexes[0]).name;
        String cityName = "";
        String districtName = "";
        // City position 0 names a city only when the province has exactly one, because then there
        // is no "不选择" row; otherwise the city part stays empty.
        if (selectedIndexes[1] == 0) {
            if (provinces.get(selectedIndexes[0]).groups.size() == 1) {
                cityName = provinces.get(selectedIndexes[0]).groups.get(selectedIndexes[1]).name;
            }
        } else {
            cityName = provinces.get(selectedIndexes[0]).groups.get(selectedIndexes[1] - 1).name;
        }

        // District position 0 names a district only when its list holds a single entry. For a
        // nonzero city position, the province must also have more than one city.
        if (selectedIndexes[2] == 0) {
            if (selectedIndexes[1] == 0) {
                if (provinces.get(selectedIndexes[0]).groups.size() == 1) {
                    if (provinces.get(selectedIndexes[0]).groups.get(selectedIndexes[1]).members.size() == 1)
                        districtName = provinces.get(selectedIndexes[0]).groups.get(selectedIndexes[1]).members.get(selectedIndexes[2]).name;
                }
            } else {
                if (provinces.get(selectedIndexes[0]).groups.size() > 1) {
                    if (provinces.get(selectedIndexes[0]).groups.get(selectedIndexes[1] - 1).members.size() == 1)
                        districtName = provinces.get(selectedIndexes[0]).groups.get(selectedIndexes[1] - 1).members.get(selectedIndexes[2]).name;
                }
            }
        } else {
            if (selectedIndexes[1] == 0)
                districtName = provinces.get(selectedIndexes[0]).groups.get(selectedIndexes[1]).members.get(selectedIndexes[2] - 1).name;
            else
                districtName = provinces.get(selectedIndexes[0]).groups.get(selectedIndexes[1] - 1).members.get(selectedIndexes[2] - 1).name;
        }

        // A district named the same as its city is not repeated.
        if (districtName.compareTo(cityName) == 0) districtName = "";

        // Generic city names, or a city named the same as its province, are left out. Example:
        // province "P" with one city "市" holding one district "D", at positions {0, 0, 0}, gives
        // the label "PD".
        if (cityName.compareTo("县") == 0 || cityName.compareTo("区") == 0 ||
                cityName.compareTo("城区") == 0 || cityName.compareTo("市") == 0 || cityName.compareTo(provinceName) == 0)
            cityName = "";

        TextView area = (TextView) findViewById(R.id.area);
        area.setText(String.format("%s%s%s", provinceName, cityName, districtName));
    }

    private void showLocationDialog(Dialog dialog, final View view, ViewGroup.LayoutParams params) {
        // The pickers are looked up in the same inflated view that initPickers fills, so getValue
        // returns the user's final choice.
        confirmCallback = new ConfirmCallback() {
            final NumberPicker provincePicker = (NumberPicker) view.findViewById(R.id.picker1);
            final NumberPicker cityPicker = (NumberPicker) view.findViewById(R.id.picker2);
            final NumberPicker districtPicker = (NumberPicker) view.findViewById(R.id.picker3);

            @Override
            void onConfirm() {
                selectedIndexes[0] = provincePicker.getValue();

                selectedIndexes[1] = cityPicker.getValue();

                selectedIndexes[2] = districtPicker.getValue();

                // selectedIds is non-null here because resolveSelectedIndexes has run, which is
                // also what set provinces and allowed the dialog to open.
                selectedIds[0] = provinces.get(selectedIndexes[0]).bookId;

                // Mirrors the rules in updateAreaText: position 0 gives the only city's id when
                // there is exactly one city, and "-1" otherwise.
                if (selectedIndexes[1] == 0) {
                    if (provinces.get(selectedIndexes[0]).groups.size() == 1)
                        selectedIds[1] = provinces.get(selectedIndexes[0]).groups.get(selectedIndexes[1]).groupId;
                    else
                        selectedIds[1] = "-1";
                } else {
                    selectedIds[1] = provinces.get(selectedIndexes[0]).groups.get(selectedIndexes[1] - 1).groupId;
                }

                // A district id is stored only for a real selection or a single-entry list; "不选择"
                // becomes "-1".
                if (selectedIndexes[2] == 0) {
                    if (selectedIndexes[1] == 0) {
                        if (provinces.get(selectedIndexes[0]).groups.size() == 1) {
                            if (provinces.get(selectedIndexes[0]).groups.get(selectedIndexes[1]).members.size() == 1)
                                selectedIds[2] = provinces.get(selectedIndexes[0]).groups.get(selectedIndexes[1]).members.get(selectedIndexes[2]).key;
                            else
                                selectedIds[2] = "-1";
                        } else {
                            selectedIds[2] = "-1";
                        }
                    } else {
                        if (provinces.get(selectedIndexes[0]).groups.size() > 1) {
                            if (provinces.get(selectedIndexes[0]).groups.get(selectedIndexes[1] - 1).members.size() == 1)
                                selectedIds[2] = provinces.get(selectedIndexes[0]).groups.get(selectedIndexes[1] - 1).members.get(selectedIndexes[2]).key;
                            else
                                selectedIds[2] = "-1";
                        } else {
                            selectedIds[2] = "-1";
                        }
                    }
                } else {
                    if (selectedIndexes[1] == 0)
                        selectedIds[2] = provinces.get(selectedIndexes[0]).groups.get(selectedIndexes[1]).members.get(selectedIndexes[2] - 1).key;
                    else
                        selectedIds[2] = provinces.get(selectedIndexes[0]).groups.get(selectedIndexes[1] - 1).members.get(selectedIndexes[2] - 1).key;
                }

                // The label is rebuilt only after both indexes and ids are final.
                updateAreaText();
            }
        };

        // The pickers are filled before the view is attached to the dialog and shown.
        initPickers(view, provinces);
        dialog.setContentView(view, params);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Cancels on release of the back key and consumes the event, so it only closes the
                // dialog and never reaches the activity's back handling.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    dialog.cancel();
                    return true;
                }
                return false;
            }
        });
        dialog.show();
        Dialogs.applyBottomStyle(dialog);
    }


    /**
     * Shrinking the range and clearing the labels first lets the next label array have any length,
     * without the old labels being indexed against a different range.
     */
    private void resetPicker(NumberPicker numberPicker) {
        numberPicker.setMaxValue(0);
        numberPicker.setMinValue(0);
        numberPicker.setDisplayedValues(null);
    }

    /**
     * Also records cityIndex in selectedIndexes[1]. With three cities the labels are ["不选择", A, B,
     * C] and the range is 0..3; with one city they are just [A] and the range is 0..0.
     */
    public void fillCityPicker(NumberPicker cityPicker, List<ContactGroup> cites, int cityIndex) {
        resetPicker(cityPicker);

        String[] cityValues;
        selectedIndexes[1] = cityIndex;
        if (cites.size() > 1) {
            cityValues = new String[cites.size() + 1];
            cityValues[0] = "不选择";
            for (int i = 1; i < cityValues.length; ++i) {
                cityValues[i] = cites.get(i - 1).name;
            }
        } else {
            cityValues = new String[cites.size()];
            for (int i = 0; i < cityValues.length; ++i) {
                cityValues[i] = cites.get(i).name;
            }
        }

        // Range and value are set before the labels, so the label array length always matches max
        // - min + 1.
        cityPicker.setMaxValue(cityValues.length - 1);
        cityPicker.setMinValue(0);
        cityPicker.setValue(selectedIndexes[1]);
        cityPicker.setDisplayedValues(cityValues);
    }

    /**
     * Follows the same layout as fillCityPicker and records districtIndex in selectedIndexes[2].
     */
    public void fillDistrictPicker(NumberPicker districtPicker, List<Tag> districts, int districtIndex) {
        resetPicker(districtPicker);

        selectedIndexes[2] = districtIndex;
        String[] districtValues;
        if (districts.size() > 1) {
            districtValues = new String[districts.size() + 1];
            districtValues[0] = "不选择";
            for (int i = 1; i < districtValues.length; ++i) {
                districtValues[i] = districts.get(i - 1).name;
            }
            districtPicker.setMaxValue(districtValues.length - 1);
        } else {
            districtValues = new String[districts.size()];
            for (int i = 0; i < districtValues.length; ++i) {
                districtValues[i] = districts.get(i).name;
            }
            districtPicker.setMaxValue(districtValues.length - 1);
        }

        districtPicker.setMinValue(0);
        districtPicker.setValue(selectedIndexes[2]);
        districtPicker.setDisplayedValues(districtValues);
    }

    /**
     * Used when no city is chosen: the district picker shows a single "不选择" row at position 0.
     */
    public void setNoneOption(NumberPicker districtPicker) {
        String[] districtValues;
        resetPicker(districtPicker);
        selectedIndexes[2] = 0;
        districtValues = new String[1];
        districtValues[0] = "不选择";
        districtPicker.setMaxValue(0);
        districtPicker.setMinValue(0);
        districtPicker.setValue(0);
        districtPicker.setDisplayedValues(districtValues);
    }

    /**
     * Seeds the three pickers from the indexes held when the dialog opens, then wires the cascade:
     * a province change refills the cities, and a city change refills the districts.
     */
    private void initPickers(View view, final List<AddressBook> provinceList) {

        final NumberPicker provincePicker = (NumberPicker) view.findViewById(R.id.picker1);
        final NumberPicker cityPicker = (NumberPicker) view.findViewById(R.id.picker2);
        final NumberPicker districtPicker = (NumberPicker) view.findViewById(R.id.picker3);

        provincePicker.setWrapSelectorWheel(false);
        cityPicker.setWrapSelectorWheel(false);
        districtPicker.setWrapSelectorWheel(false);

        // Copied into finals so the listeners can use them. Only the initial selection uses these
        // copies after the first change.
        final int provinceIndex = selectedIndexes[0];
        final int cityIndex = selectedIndexes[1];
        final int districtIndex = selectedIndexes[2];

        String[] proviceValues = new String[provinceList.size()];

        for (int i = 0; i < proviceValues.length; ++i) {
            proviceValues[i] = provinceList.get(i).name;
        }

        provincePicker.setMaxValue(proviceValues.length - 1);
        provincePicker.setMinValue(0);
        provincePicker.setValue(provinceIndex);
        provincePicker.setDisplayedValues(proviceValues);

        fillCityPicker(cityPicker, provinceList.get(provinceIndex).groups, cityIndex);

        // This listener reads the cities of the initially selected province. The province listener
        // replaces it with one bound to the new city list whenever the province changes.
        cityPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (newVal != 0) {
                    // newVal - 1 accounts for the "不选择" row. With a single city the range is 0..0,
                    // so no change can fire.
                    List<Tag> districts = provinceList.get(provinceIndex).groups.get(newVal - 1).members;
                    fillDistrictPicker(districtPicker, districts, 0);
                } else {
                    setNoneOption(districtPicker);
                }

            }
        });

        // Chooses the district picker's starting content: the districts of the chosen city; only
        // "不选择" when several cities exist and none is chosen; or the districts of the only city.
        if (cityIndex != 0) {
            fillDistrictPicker(districtPicker, provinceList.get(provinceIndex).groups.get(cityIndex - 1).members, districtIndex);
        } else {
            if (provinceList.get(provinceIndex).groups.size() > 1) {
                setNoneOption(districtPicker);
            } else {
                fillDistrictPicker(districtPicker, provinceList.get(provinceIndex).groups.get(cityIndex).members, districtIndex);
            }
        }

        // Changing province resets the city to position 0 and the district picker to match,
        // dropping the earlier selection.
        provincePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                final List<ContactGroup> cities = provinceList.get(newVal).groups;
                fillCityPicker(cityPicker, cities, 0);
                if (cities.size() > 1) {
                    setNoneOption(districtPicker);
                } else {
                    // With a single city, position 0 is that city, so its districts are shown
                    // right away.
                    fillDistrictPicker(districtPicker, cities.get(0).members, 0);
                }

                cityPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        if (newVal != 0) {
                            List<Tag> districts = cities.get(newVal - 1).members;
                            fillDistrictPicker(districtPicker, districts, 0);
                        } else {
                            setNoneOption(districtPicker);
                        }
                    }
                });
            }
        });
    }


    /**
     * Left empty: network changes do not affect this screen.
     */
    @Override
    public void onNetworkChanged() {
    }

    /**
     * Lets showLocationDialog keep the pickers of the current dialog in fields and act on them
     * when the confirm button is tapped.
     */
    abstract class ConfirmCallback {
        abstract void onConfirm();
    }
}
