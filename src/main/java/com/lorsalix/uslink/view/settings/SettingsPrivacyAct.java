/*
 * Keeps two privacy flags in step across the local SettingsStore, accountInfo.visibility on the
 * app instance and the server. onCreate seeds visibility from the stored flags if it is still
 * null, starts a server fetch and then builds the list. A successful fetch overwrites both local
 * copies and redraws the list. Each row binds its switch to a settings key chosen by position.
 */
package com.lorsalix.uslink.view.settings;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.android.volley.VolleyError;
import com.lorsalix.uslink.MainApp;
import com.lorsalix.uslink.R;
import com.lorsalix.uslink.prefs.DataUtils;
import com.lorsalix.uslink.prefs.SettingsStore;
import com.lorsalix.uslink.data.api.ApiClient;
import com.lorsalix.uslink.ui2.ViewUtils;
import com.lorsalix.uslink.image.ThemeDrawables;
import com.lorsalix.uslink.crypto.ApiClient.ResponseCallback;
import com.lorsalix.uslink.view.base.BaseActivity;
import com.lorsalix.uslink.widget.other.UISwitchCheckBox;

import java.lang.ref.WeakReference;

/**
 * Shows two privacy switches. Each is stored in settings, mirrored in accountInfo.visibility and sent
 * to the server on every toggle.
 */
public class SettingsPrivacyAct extends BaseActivity {
	/**
	 * Taken from the app instance in the constructor, so it is ready before onCreate and is shared
	 * by the row binding, the toggle and the fetch code.
	 */
	private SettingsStore settings;

	public SettingsPrivacyAct() {
		settings = MainApp.getInstance().getPreferences();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_privacy_act);

		boolean showResourceSettings = settings.getBoolean("RECEIVE_PRIVACY_SHOW_RESOURCE", false);
		boolean showContactResourceSettings = settings.getBoolean("RECEIVE_PRIVACY_SHOW_CONTACT_RESOURCE", false);
		// An existing visibility object is kept; one is built from the stored flags (default
		// false) only when it is absent. This must run before fetchPrivacySettings and before any
		// toggle, since both write into visibility's fields.
		if(MainApp.getInstance().accountInfo.visibility == null){
			MainApp.getInstance().accountInfo.visibility = new ApiClient.ResourceVisibility(showResourceSettings,showContactResourceSettings);
		}

		fetchPrivacySettings();

		initViews();
	}

	private void initViews() {
		TextView titleTextView = findViewById(R.id.title);
		titleTextView.setText("隐私设置");

		ListView listView = findViewById(R.id.listView);
		final Object[] labels = new Object[]{"通过他人找到我", "通过我找到他人"};
		// A tap anywhere on the row flips that row's switch by inverting its current checked
		// state.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				UISwitchCheckBox c = view.findViewById(R.id.checkbox);
				c.setChecked(!c.isChecked());
			}
		});
		listView.setAdapter(new BaseAdapter() {
			final WeakReference<SettingsPrivacyAct> activityRef = new WeakReference<>(
					SettingsPrivacyAct.this);
			final LayoutInflater                    inflater    = LayoutInflater.from(
					SettingsPrivacyAct.this);

			@Override
			public int getCount() {
				return labels.length;
			}

			@Override
			public Object getItem(int position) {
				return labels[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				final SettingsPrivacyAct activity = activityRef.get();
				// Once the activity is gone or closing, the given row or a blank one is returned as it is.
				if (activity == null || activity.isDestroyed() || activity.isFinishing())
					return convertView != null ? convertView : inflater.inflate(R.layout.setting_item, parent, false);

				ItemHolder holder;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.setting_item, parent, false);

					holder = new ItemHolder();
					holder.nameView = convertView.findViewById(R.id.name);
					holder.switchBox = convertView.findViewById(R.id.checkbox);
					convertView.setTag(holder);
					final View itemView = convertView;
					ViewTreeObserver vto = convertView.getViewTreeObserver();
					// The row background is applied after the row's first layout. The listener
					// removes itself, so it runs once per inflated view.
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							itemView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							itemView.setBackgroundDrawable(ThemeDrawables.createStateColorDrawable(ThemeDrawables.ColorUtil.getDisabledColor(), 0));
						}
					});
				} else {
					holder = (ItemHolder) convertView.getTag();
				}

				Object object = getItem(position);
				if (object instanceof String) {
					holder.nameView.setText(object.toString());
				} else if (object instanceof String[]) {
					// A two-part label shows the first part, two spaces, then the second part at
					// 0.7 size. For {"Name", "hint"} the text is "Name  hint" and the span covers
					// indexes 6 to 10.
					String[] strings = (String[]) object;
					String   content = strings[0] + "  " + strings[1];
					SpannableString spanString = new SpannableString(content);
					RelativeSizeSpan span      = new RelativeSizeSpan(0.7f);

					int start = content.indexOf(strings[1]);
					int end   = content.length();
					spanString.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.nameView.setText(spanString);
				}

				holder.switchBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});


				String key = "";
				// Position 0 maps to the resource flag and position 1 to the contact resource
				// flag. With only two labels no other position occurs, so key is never left empty.
				switch (position) {
					case 0:
						key = "RECEIVE_PRIVACY_SHOW_RESOURCE";
						break;
					case 1:
						key = "RECEIVE_PRIVACY_SHOW_CONTACT_RESOURCE";
						break;
				}

				final String constantKey = key;
				holder.switchBox.addListener(new UISwitchCheckBox.OnToggleListener() {
					@Override
					public void onToggle(boolean newState) {

						// The local value is written before the request is sent, so it stays
						// changed whatever the server returns; onError does nothing.
						settings.setBoolean(constantKey, newState);
						switch (constantKey) {
							case "RECEIVE_PRIVACY_SHOW_RESOURCE":
								MainApp.getInstance().accountInfo.visibility.showResource = newState;
								break;
							case "RECEIVE_PRIVACY_SHOW_CONTACT_RESOURCE":
								MainApp.getInstance().accountInfo.visibility.showContactResource = newState;
								break;
						}
						ApiClient.UserInfo accountInfo = MainApp.getInstance().accountInfo;
						// The whole visibility object is sent, so both flags go to the server on
						// each toggle. On a success response the list is rebound through postTask.
						ApiClient.getInstance().updatePrivacySettings(SettingsPrivacyAct.this, accountInfo.userId, accountInfo.token, accountInfo.visibility, new ResponseCallback() {
							@Override
							public void onSuccess(String message) {
								DataUtils.ApiResponse response = DataUtils.parseData(message);
								if(response.isSuccess()){
									postTask(new ViewUtils.Callback() {
										@Override
										public void onConfirm() {
											((BaseAdapter) ((ListView) findViewById(R.id.listView)).getAdapter()).notifyDataSetChanged();
										}
									});
								}
							}

							@Override
							public void onError(VolleyError error) {
							}
						});
					}
				});
				// Each bind sets the switch from the stored value, so a recycled row shows the
				// state of its own position.
				holder.switchBox.setChecked(settings.getBoolean(constantKey, false));

				return convertView;
			}

			class ItemHolder {
				TextView         nameView;
				UISwitchCheckBox switchBox;
			}
		});
	}


	/**
	 * Needs accountInfo.visibility to exist, which onCreate ensures before calling this.
	 */
	private void fetchPrivacySettings() {
		ApiClient.UserInfo accountInfo = MainApp.getInstance().accountInfo;
		ApiClient.getInstance().fetchSettings(this, accountInfo.userId, accountInfo.token, new ResponseCallback() {

			@Override
			public void onSuccess(String message) {
				DataUtils.ApiResponse response = DataUtils.parseData(message);

				// A failed response leaves settings and visibility untouched.
				if (!response.isSuccess()) {
					return;

				} else {
					com.alibaba.fastjson.JSONObject object = (com.alibaba.fastjson.JSONObject) response.data;
					try {
						// Both flags are read before anything is written, so a JSONException on
						// either leaves every local value as it was. Visibility, settings and the
						// list are updated only when both values parse.
						boolean showResource = object.getBoolean("showResource");
						boolean showContactResource = object.getBoolean("showContactResource");
						MainApp.getInstance().accountInfo.visibility.showResource = showResource;
						MainApp.getInstance().accountInfo.visibility.showContactResource = showContactResource;
						settings.setBoolean("RECEIVE_PRIVACY_SHOW_RESOURCE", showResource);
						settings.setBoolean("RECEIVE_PRIVACY_SHOW_CONTACT_RESOURCE", showContactResource);

						postTask(new ViewUtils.Callback() {
							@Override
							public void onConfirm() {
								((BaseAdapter) ((ListView) findViewById(R.id.listView)).getAdapter()).notifyDataSetChanged();
							}
						});

					} catch (JSONException e) {
						e.printStackTrace();
					}

					return;
				}
			}

			@Override
			public void onError(VolleyError error) {
			}
		});
	}

	@Override
	public void onNetworkChanged() {

	}
}
