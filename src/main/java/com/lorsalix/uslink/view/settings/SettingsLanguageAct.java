/*
 * Lists the three language choices, checks the one saved under the LANGUAGE setting and, on a tap,
 * stores the tapped choice and closes the screen. The activity only sets the title and attaches
 * LanguageAdapter, which does the work. The adapter holds the activity weakly and reads the
 * SettingsStore singleton both when binding a row and when handling a click. The saved codes
 * "system", "en" and "zh" match the labels at positions 0, 1 and 2.
 */
package com.lorsalix.uslink.view.settings;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.uslink.R;
import com.lorsalix.uslink.prefs.SettingsStore;
import com.lorsalix.uslink.image.ThemeDrawables;
import com.lorsalix.uslink.view.base.BaseActivity;

import java.lang.ref.WeakReference;

public class SettingsLanguageAct extends BaseActivity {
	/**
	 * Row height is the list height divided by this. With a 900 px list each row is 100 px, and
	 * the int cast truncates, so 905 px also gives 100.
	 */
	private static final    float  ITEM_HEIGHT_DIVISOR    = 9.0f;
	/**
	 * Starts false and is only ever set to true, by a click that stores a language different from
	 * the saved one; nothing here clears it.
	 */
	public               boolean languageChanged          = false;
	/**
	 * Row order comes from this array. getCount, getItem, the last-row divider choice and both
	 * language switches index or compare against it, so a new language needs an entry here and a
	 * case in each switch.
	 */
	private static final   int[] LANGUAGE_LABELS         = {
			R.string.language_system,
			R.string.language_english,
			R.string.language_chinese_simplify};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_language_act);

		initViews();
	}



	private void initViews() {
		TextView titleView = findViewById(R.id.title);
		String title = getResources().getString(R.string.settings_language);
		titleView.setText(title);

		ListView listView = findViewById(R.id.listView);
		listView.setAdapter(new LanguageAdapter(this));
	}

	@Override
	public void onNetworkChanged() {

	}

	private static class LanguageAdapter extends BaseAdapter {
		LayoutInflater                   inflater;
		/**
		 * A weak reference lets the activity be collected while the adapter still exists; getView
		 * fetches it on every call.
		 */
		WeakReference<SettingsLanguageAct> activityRef;

		LanguageAdapter(SettingsLanguageAct activity) {
			activityRef = new WeakReference<>(activity);
			inflater = LayoutInflater.from(activity);
		}

		@Override
		public int getCount() {
			return LANGUAGE_LABELS.length;
		}

		@Override
		public Object getItem(int position) {
			return LANGUAGE_LABELS[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final SettingsLanguageAct activity = activityRef.get();
			// Once the activity is gone or closing, the given row or a blank one is returned
			// unfilled, since row sizing and the click handler both need the activity.
			if (activity == null || activity.isDestroyed() || activity.isFinishing())
				return convertView != null ? convertView : inflater.inflate(R.layout.settings_language_item, parent, false);

			final LanguageViewHolder holder;
			// Colors, row height, the check icon and the holder lookups are set up only when a row
			// is inflated. A recycled view gets its holder back from the tag, and only the
			// per-position state below is rebound.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.settings_language_item, parent, false);

				holder = new LanguageViewHolder();
				holder.nameView = convertView.findViewById(R.id.name);
				holder.nameView.setTextColor(ThemeDrawables.createThemeStateColorList(false));
				holder.nameView.setBackgroundDrawable(ThemeDrawables.createStateColorDrawable(ThemeDrawables.ColorUtil.getDisabledColor(), ThemeDrawables.ColorUtil.getNormalColor()));

				// Each row takes a ninth of the list's height; wait for layout if the list is not measured yet
				final ListView listView = (ListView) activity.findViewById(R.id.listView);
				// A one-element array lets the anonymous layout listener below assign the params
				// while the local stays effectively final.
				final FrameLayout.LayoutParams[] params = new FrameLayout.LayoutParams[1];
				if (listView.getHeight() != 0) {
					if (holder.nameView.getLayoutParams() != null) {
						// The cast requires the name view's parent in settings_language_item to be
						// a FrameLayout; otherwise it throws ClassCastException.
						params[0] = (FrameLayout.LayoutParams) holder.nameView.getLayoutParams();
						params[0].height = (int) (listView.getHeight() / ITEM_HEIGHT_DIVISOR);
					} else {
						params[0] = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (listView.getHeight() / ITEM_HEIGHT_DIVISOR));
					}
					holder.nameView.setLayoutParams(params[0]);
				} else {
					ViewTreeObserver vto           = listView.getViewTreeObserver();
					final View       temporaryView = holder.nameView;
					// Runs after the next layout pass, once the list has a height, and unregisters
					// itself first so it sets the height only once.
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {

							// removeOnGlobalLayoutListener exists only from API 16, so older
							// devices use the deprecated name for the same call.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							} else {
								//noinspection deprecation
								listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							}

							if (temporaryView.getLayoutParams() != null) {
								params[0] = (FrameLayout.LayoutParams) temporaryView.getLayoutParams();
								params[0].height = (int) (listView.getHeight() / ITEM_HEIGHT_DIVISOR);
							} else {
								params[0] = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (listView.getHeight() / ITEM_HEIGHT_DIVISOR));
							}
							temporaryView.setLayoutParams(params[0]);
						}
					});
				}


				holder.checkMark = convertView.findViewById(R.id.checkMark);
				holder.checkMark.setImageDrawable(new ThemeDrawables.TintedBitmapDrawable(activity.getResources(), R.drawable.ic_check, ThemeDrawables.ColorUtil.getPrimaryColorRaw()));
				holder.checkMark.setBackgroundDrawable(new ColorDrawable());

				holder.bottomLine = convertView.findViewById(R.id.bottomLine);
				holder.cutLine = convertView.findViewById(R.id.cutLine);

				convertView.setTag(holder);
			} else {
				holder = (LanguageViewHolder) convertView.getTag();
			}

			holder.nameView.setText(LANGUAGE_LABELS[position]);

			// Only the last row, position 2, shows cutLine in place of bottomLine. Both lines are
			// set in each branch because a recycled view may come from any position.
			if (position == LANGUAGE_LABELS.length - 1) {
				holder.bottomLine.setVisibility( View.GONE);
				holder.cutLine.setVisibility( View.VISIBLE);
			} else {
				holder.bottomLine.setVisibility( View.VISIBLE);
				holder.cutLine.setVisibility( View.GONE);
			}

			SettingsStore settings = SettingsStore.getInstance();
			String language = settings.getString("LANGUAGE", "system");
			// Each case shows the check only on the row whose label matches the saved code; for
			// example, "en" checks position 1 and hides it on 0 and 2. A saved value outside the
			// three codes matches no case, so checkMark keeps whatever state the view already had.
			switch (language) {
				case "system":
					if (LANGUAGE_LABELS[position] == R.string.language_system) {
						holder.checkMark.setVisibility(View.VISIBLE);
					} else {
						holder.checkMark.setVisibility(View.GONE);
					}
					break;
				case "en":
					if (LANGUAGE_LABELS[position] == R.string.language_english) {
						holder.checkMark.setVisibility(View.VISIBLE);
					} else {
						holder.checkMark.setVisibility(View.GONE);
					}
					break;
				case "zh":
					if (LANGUAGE_LABELS[position] == R.string.language_chinese_simplify) {
						holder.checkMark.setVisibility(View.VISIBLE);
					} else {
						holder.checkMark.setVisibility(View.GONE);
					}
					break;
			}

			// Each bind replaces the listener, so a recycled view acts for its current position.
			// Every click ends in finish(), even when the tapped language is already saved and
			// nothing is written.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SettingsStore settings = SettingsStore.getInstance();
					String language = settings.getString("LANGUAGE", "system");

					switch (LANGUAGE_LABELS[position]) {
						case R.string.language_system:
							if (!language.equals("system")) {
								settings.setString("LANGUAGE", "system");
								activity.languageChanged = true;
							}
							break;
						case R.string.language_english:
							if (!language.equals("en")) {
								settings.setString("LANGUAGE", "en");
								activity.languageChanged = true;
							}
							break;
						case R.string.language_chinese_simplify:
							if (!language.equals("zh")) {
								activity.languageChanged = true;
								settings.setString("LANGUAGE", "zh");
							}
							break;
					}
					activity.finish();

				}
			});

			return convertView;
		}

		class LanguageViewHolder {
			TextView  nameView;
			View bottomLine;
			View cutLine;
			ImageView checkMark;
		}
	}
}
