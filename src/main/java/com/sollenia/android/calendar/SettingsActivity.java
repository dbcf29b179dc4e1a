/*
 * Builds a settings screen for a single widget whose preferences read and write that widget's own
 * shared-preferences file, locks appearance options unless the app is licensed, and logs user
 * actions to analytics. onCreate resolves the widget id, loads its settings, inflates the XML and
 * wires listeners, then runs updateAppearancePreferences, updateLicenseInfo and filterPreferences,
 * in that order. While the screen is resumed, a local broadcast receiver reruns the license and
 * appearance updates when key info changes. onPause unregisters that receiver and starts
 * WidgetService so the widget redraws with the new settings. If the widget has no stored settings,
 * handleMissingWidget redirects to another widget or closes the screen.
 */
package com.sollenia.android.calendar;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollenia.android.calendar.debug.DebugTools;
import com.sollenia.android.calendar.helper.AnalyticsTracker2;
import com.sollenia.android.calendar.helper.MarketLauncher;
import com.sollenia.android.calendar.helper.PromoCodeVerifier;
import com.sollenia.android.calendar.helper.WidgetIds;
import com.sollenia.android.calendar.license.TrialManager;
import com.sollenia.android.calendar.license.TrialState;
import com.sollenia.android.calendar.settings.ui.BuildInfoPreference;
import com.sollenia.android.calendar.settings.ui.ColorChangeListener;
import com.sollenia.android.calendar.settings.ui.ColorPreference;
import com.sollenia.android.calendar.ui.FAQActivity;
import com.sollenia.android.calendar.ui.dialogs.FeedbackDialogFactory;
import com.sollenia.android.calendar.ui.dialogs.PromoCodeDialog;
import com.sollenia.android.calendar.ui.settings.ImportSettingsDialog;
import com.sollenia.android.calendar.ui.settings.SettingsExportDialog;
import com.sollenia.android.calendar.utils.LicenseNotice;
import com.sollenia.android.calendar.utils.LicenseNoticeDialog;
import com.sollenia.android.calendar.widgetsettings.KeyRegistry;
import com.sollenia.android.calendar.widgetsettings.WidgetPreferences;
import com.sollenia.android.calendar.widgetsettings.WidgetSettings;
import com.sollenia.android.calendar.widgetsettings.WidgetSettingsCache;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class SettingsActivity extends PreferenceActivity {

	/**
	 * Read from the EXTRA_WIDGET_ID extra, or -1 when the extra is absent; the settings lookup,
	 * the dialogs and the update intent are all keyed on it.
	 */
	private int widgetId;

	/**
	 * Set only in onCreate's configured branch; trackEvent and the analytics hits read its layout,
	 * so they need it to be non-null.
	 */
	private WidgetSettings widgetInfo;
	/**
	 * Supplies the key definitions for filterPreferences and the default values used when advanced
	 * options are switched off.
	 */
	WidgetPreferences settingsStore;

	/**
	 * Its key is compared inside the advanced-category loops so that the checkbox itself is never
	 * locked out of its own summary or reset.
	 */
	private CheckBoxPreference advancedOptionsPreference;

	/**
	 * The redeem and update preferences are removed from this category once the app is licensed,
	 * so references to them are kept here to add them back later.
	 */
	private PreferenceCategory licenseCategory;
	private Preference licenseInfoPreference;
	private Preference redeemPromoPreference;
	private Preference updateLicensePreference;

	/**
	 * Label of the previous license state, null until the first updateLicenseInfo call, so that
	 * first call logs nothing and later calls log "old -> new".
	 */
	private String lastLicenseState;
	/**
	 * Created once in onResume and then registered and unregistered on each resume/pause cycle.
	 */
	private BroadcastReceiver licenseReceiver;

	/**
	 * Set when dialog 2 is created so that onActivityResult can hand the file-picker result to it;
	 * null before then.
	 */
	private ImportSettingsDialog importDialog;

	/**
	 * Licensed users get every basic and advanced option enabled plus the full color palette.
	 * Other users keep only the background color preference, limited to opacity, and see every
	 * other option disabled with the locked summary. It also runs again after each license
	 * broadcast; the fake preference is added only when missing and removed when present, so at
	 * most one copy ever exists.
	 */
	private void updateAppearancePreferences() {
		// get preferences
		final PreferenceCategory basicCategory =
				(PreferenceCategory) findPreference(getString(R.string.PREF_CAT_APPEARANCE_BASIC));
		final PreferenceCategory advancedCategory =
				(PreferenceCategory) findPreference(getString(R.string.PREF_CAT_APPEARANCE_ADVANCED));
		final ColorPreference bgColorPreference =
				(ColorPreference) findPreference(getString(R.string.PREF_WIDGET_BG_COLOR));
		// Placeholder shown to unlicensed users under the full background title; it is looked up
		// by key to decide whether to add it or remove it.
		final Preference bgColorPreferenceFake = findPreference("widgetBackgroundColorFake");

		// update preferences based on android version
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

			// remove text size before Jelly Bean
			final Preference textSizePref =
					basicCategory.findPreference(getString(R.string.PREF_TEXT_SIZE));
			// The null check lets a repeated call pass once the preference is already gone.
			if (textSizePref != null) {
				basicCategory.removePreference(textSizePref);
			}
		}

		// update preferences based on license state
		final boolean full = TrialManager.getState(this).isLicensed();
		if (full) {
			// update pref color
			bgColorPreference.setTitle(R.string.widget_background);
			bgColorPreference.setPaletteVisible(true);

			// remove fake preference
			if (bgColorPreferenceFake != null) {
				basicCategory.removePreference(bgColorPreferenceFake);
			}

			// enable all
			for (int i = 0; i < basicCategory.getPreferenceCount(); i++) {
				final Preference pref = basicCategory.getPreference(i);
				pref.setEnabled(true);
				pref.setSummary(null);
			}

			// enable all
			for (int i = 0; i < advancedCategory.getPreferenceCount(); i++) {
				final Preference pref = advancedCategory.getPreference(i);
				pref.setEnabled(true);
				// The enable checkbox gets its explanatory summary back, while every other
				// advanced option has its summary cleared.
				if (advancedOptionsPreference.getKey().equals(pref.getKey())) {
					pref.setSummary(R.string.enable_advanced_options_summary);
				}
				else {
					pref.setSummary(null);
				}
			}
		}
		else {
			// update pref color
			bgColorPreference.setTitle(R.string.widget_background_opacity);
			bgColorPreference.setPaletteVisible(false);

			// add fake preference
			if (bgColorPreferenceFake == null) {
				ColorPreference newPref = new ColorPreference(this);
				newPref.setKey("widgetBackgroundColorFake");
				newPref.setTitle(R.string.widget_background);
				// The placeholder goes right after the color preference: with the color preference
				// at order 3, the placeholder takes order 4 and existing items at order 4 or above
				// shift up by one.
				insertPreferenceAt(basicCategory, newPref, bgColorPreference.getOrder() + 1);
			}

			// disable all except bgColor
			final String bgColorPreferenceKey = getString(R.string.PREF_WIDGET_BG_COLOR);
			for (int i = 0; i < basicCategory.getPreferenceCount(); i++) {
				final Preference pref = basicCategory.getPreference(i);
				// Background color stays enabled so unlicensed users can still set its opacity.
				if (!bgColorPreferenceKey.equals(pref.getKey())) {
					pref.setEnabled(false);
					pref.setSummary(R.string.locked_pref_summary);
				}
			}

			// disable all
			for (int i = 0; i < advancedCategory.getPreferenceCount(); i++) {
				final Preference pref = advancedCategory.getPreference(i);
				pref.setEnabled(false);
				pref.setSummary(R.string.locked_pref_summary);
			}
		}

		final Preference hideTodayPref = findPreferenceById(R.string.PREF_HIDE_TODAY_DATE);
		// Looked up across the whole screen and may be absent, hence the null check.
		if (hideTodayPref != null) {
			if (full) {
				hideTodayPref.setEnabled(true);
				hideTodayPref.setSummary(R.string.hide_today_date_summary);
			}
			else {
				hideTodayPref.setEnabled(false);
				hideTodayPref.setSummary(R.string.locked_pref_summary);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result codes from the file picker opened by the import dialog are passed back to that
		// dialog.
		if (importDialog != null) {
			importDialog.handleFileResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		widgetId =
				getIntent().getIntExtra("com.sollenia.android.calendar.SettingsActivity.EXTRA_WIDGET_ID", -1);

		// When the widget has no settings, nothing below runs, and widgetInfo and the preference
		// fields stay null.
		boolean widgetConfigured = isWidgetConfigured();
		if (!widgetConfigured) {
			handleMissingWidget();
		}
		else {
			widgetInfo = WidgetSettingsCache.getOrLoad(this, widgetId);
			settingsStore = widgetInfo.getOptions().getStore();

			PreferenceManager pm = getPreferenceManager();
			// These must be set before addPreferencesFromResource so the inflated preferences load
			// and store their values in this widget's own file.
			pm.setSharedPreferencesName(widgetInfo.getPrefsName());
			pm.setSharedPreferencesMode(MODE_PRIVATE);
			addPreferencesFromResource(R.xml.widget_settings);

			// calendar prefs
			{
				final Preference pref = findPreferenceById(R.string.PREF_EXCLUDED_CALENDARS);
				pref.setOnPreferenceChangeListener(
						new Preference.OnPreferenceChangeListener() {
							@Override
							public boolean onPreferenceChange(Preference preference, Object newValue) {

								// The new value is the set of excluded calendars: three entries
								// log "excluded: 3", and a null value logs 0.
								final int AMOUNT = newValue != null ? ((Set) newValue).size() : 0;
								trackEvent("Calendars updated", "excluded: " + AMOUNT);
								return true;
							}
						});
			}

			// trackScreenClick throws unless each of these keys resolves to a PreferenceScreen.
			trackScreenClick(findPreferenceById(R.string.PREF_SCR_APPEARANCE),
					"appearance");
			trackScreenClick(
					findPreferenceById(R.string.PREF_SCR_MONTH_SETTINGS), "month");
			trackScreenClick(
					findPreferenceById(R.string.PREF_SCR_AGENDA_SETTINGS), "agenda");
			trackScreenClick(findPreferenceById(R.string.PREF_SCR_MORE_SETTINGS),
					"more");

			// first day of week
			{
				final Preference prefFirstDayOfWeek = findPreferenceById(R.string.PREF_FIRST_DAY_OF_WEEK);
				prefFirstDayOfWeek.setOnPreferenceChangeListener(
						new Preference.OnPreferenceChangeListener() {
							@Override
							public boolean onPreferenceChange(Preference preference, Object newValue) {
								// Logs the chosen day beside the locale's default: a stored value
								// of "2" under a Sunday-first locale logs "mon (sun)", and "0"
								// logs as "def".
								final int locale = Calendar.getInstance().getFirstDayOfWeek();
								final int selected = Integer.parseInt(((String)newValue));
								trackEvent("FirstDayOfWeek", String.format("%s (%s)", weekDayName(selected), weekDayName(locale)));
								return true;
							}
						});
			}

			// rate it
			{
				final Preference pref = findPreferenceById(R.string.PREF_RATE_IT);
				setWidgetMarketListener(pref, "rate it");
			}

			// faq
			{
				final Preference pref = findPreferenceById(R.string.PREF_FAQ);
				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						final Intent intent = new Intent(SettingsActivity.this, FAQActivity.class);
						// FAQActivity throws when either of these extras is missing or empty.
						intent.putExtra("EXTRA_CONTENT_RES_ID", R.layout.faq_settings);
						intent.putExtra("EXTRA_PARENT_PAGE_NAME", "/settings");
						startActivity(intent);
						return true;
					}
				});
			}

			// send feedback
			{
				final Preference pref = findPreferenceById(R.string.PREF_SEND_FEEDBACK);
				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {

						trackEvent("Send feedback", null);

						// Dialog ids 0–3 are created in onCreateDialog.
						showDialog(0);
						return true;
					}
				});
			}

			// Build info
			{
				BuildInfoPreference pref = (BuildInfoPreference) findPreferenceById(
						R.string.PREF_BUILD_INFO);
				pref.setListener(
						new BuildInfoPreference.OnUnlockListener() {
							@Override
							public void onUnlock(Preference pref) {
								// Unlocking adds a Debug Tools screen to the Other category at
								// runtime, with the same click tracking as the fixed subscreens.
								final Preference prefDebugTools = DebugTools.createPreference(getPreferenceManager(), SettingsActivity.this);
								trackScreenClick(prefDebugTools, "debug_tools");
								((PreferenceCategory) findPreferenceById(R.string.PREF_CAT_OTHER)).addPreference(prefDebugTools);
								Toast.makeText(SettingsActivity.this, "Debug tools unlocked", Toast.LENGTH_LONG).show();
								AnalyticsTracker2.getInstance().event("Misc", "Debug tools unlocked", null).send();
							}
						});
			}

			advancedOptionsPreference = (CheckBoxPreference) findPreferenceById(
					R.string.PREF_ENABLE_ADV_OPTIONS);
			advancedOptionsPreference.setOnPreferenceChangeListener(
					new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							// Turning advanced options off resets every other preference in the
							// advanced category to this widget's default color mode. Any
							// preference there that is not a ColorChangeListener throws, so the
							// category may hold only such preferences besides the checkbox.
							// Returning true lets the change be saved.
							if (!((Boolean)newValue)) {
								final PreferenceCategory advancedAppearanceCategory = (PreferenceCategory) findPreferenceById(
										R.string.PREF_CAT_APPEARANCE_ADVANCED);
								for (int i = 0; i < advancedAppearanceCategory.getPreferenceCount(); i++) {
									final Preference pref = advancedAppearanceCategory.getPreference(i);
									if (!pref.getKey().equals(advancedOptionsPreference.getKey())) {
										if (pref instanceof ColorChangeListener) {
											// reset pref to default value for this widget
											((ColorChangeListener)pref).setColorMode(settingsStore.getDefaultInt(settingsStore.getKeyId(pref.getKey())));
										}
										else {
											throw new RuntimeException("unexpected preference type");
										}
									}
								}
							}
							return true;
						}
					});

			// export/import settings
			{
				final Preference prefExport = findPreferenceById(
						R.string.PREF_EXPORT_SETTINGS);
				prefExport.setOnPreferenceClickListener(
						new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) {
								showDialog(1);
								return true;
							}
						});

				final Preference prefImport = findPreferenceById(R.string.PREF_IMPORT_SETTINGS);
				prefImport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						showDialog(2);
						return true;
					}
				});
			}

			licenseCategory = (PreferenceCategory) findPreferenceById(R.string.PREF_CAT_LICENSE_INFO);

			licenseInfoPreference = findPreferenceById(R.string.PREF_LICENSE_INFO);

			redeemPromoPreference = findPreferenceById(R.string.PREF_REDEEM_PROMO_CODE);
			redeemPromoPreference.setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							showRedeemPromoDialog();
							return true;
						}
					});

			updateLicensePreference = findPreferenceById(R.string.PREF_UPDATE_LICENSE_INFO);
			updateLicensePreference.setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// Reason 5 is also used by the generic-error click in
							// updateLicenseInfo; accepting a promo code uses 6.
							requestLicenseUpdate(5);
							return true;
						}
					});

			// These run before filterPreferences, while every category from the XML is still on
			// the screen.
			updateAppearancePreferences();

			updateLicenseInfo();

			int packType = WidgetPreferences.layoutCode(widgetInfo.getLayout());
			// Pack type 8 without the agenda shown is filtered as type 16.
			if (packType == 8 && !widgetInfo.getOptions().isShowAgenda()) {
				packType = 16;
			}
			// The return value is ignored at the root, so the screen itself is never removed, even
			// when it ends up empty.
			filterPreferences(getPreferenceScreen(), packType);

			if (LicenseNotice.shouldShow(TrialManager.getState(this))) {
				showDialog(3);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 0:
				dialog = new FeedbackDialogFactory(this, "settings");
				break;
			case 1:
				dialog = new SettingsExportDialog(this, widgetId);
				break;
			case 2:
				importDialog = new ImportSettingsDialog(this, widgetId, null);
				dialog = importDialog;
				break;
			case 3:
				dialog = new LicenseNoticeDialog(this, widgetId);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The category stays disabled until a key-info broadcast leads to updateLicenseInfo, which
	 * enables it again.
	 */
	private void requestLicenseUpdate(int reason) {
		licenseCategory.setEnabled(false);
		TrialManager.scheduleUpdate(getApplicationContext(), reason);
	}

	public static void startSettings(Context context, int widgetId) {
		final Intent intent = new Intent(context, SettingsActivity.class);
		intent.putExtra("com.sollenia.android.calendar.SettingsActivity.EXTRA_WIDGET_ID", widgetId);
		// NEW_TASK lets callers without an activity context start this screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Logs under "Goto market (key)"; setWidgetMarketListener opens the same market page but logs
	 * under "Goto market (widget)". Each call replaces the preference's earlier click listener.
	 */
	private void setMarketLinkListener(Preference pref, final String key) {
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				trackEvent("Goto market (key)", key);
				MarketLauncher.open(SettingsActivity.this);
				return true;
			}
		});
	}

	/**
	 * Every item at or after the target order moves up by one so the new preference gets a free
	 * slot without changing the relative order of the rest.
	 */
	private void insertPreferenceAt(PreferenceCategory category, Preference preference, int order) {
		for (int i = 0; i < category.getPreferenceCount(); i++) {
			Preference pref = category.getPreference(i);
			if (pref.getOrder() >= order) {
				pref.setOrder(pref.getOrder() + 1);
			}
		}
		preference.setOrder(order);
		category.addPreference(preference);
	}

	private void trackEvent(final String action, final String label) {

		// Custom dimension 8 carries the widget layout on every settings event.
		AnalyticsTracker2.getInstance().event("Settings", action, label)
				.setDimension(8, widgetInfo.getLayout().toString())
				.send();
	}

	/**
	 * Walks the tree depth-first and drops each leaf whose registry entry lacks every flag in
	 * packType; leaves with no registry entry are kept. Removals are collected first and applied
	 * after the loop, because removing inside the index loop would shift later items and skip
	 * them. A nested group whose children are all removed returns false, so its parent removes the
	 * group too.
	 */
	private boolean filterPreferences(PreferenceGroup group, int packType) {
		List<Preference> prefsToRemove = new LinkedList<Preference>();

		int left = 0;

		for (int i = 0; i < group.getPreferenceCount(); i++) {
			final Preference pref = group.getPreference(i);

			boolean allow;

			if (pref instanceof PreferenceGroup) {

				allow = filterPreferences((PreferenceGroup) pref, packType);
			}
			else {

				final String prefKey = pref.getKey();
				final KeyRegistry.RegistryItem def = settingsStore.getItem(prefKey);
				allow = def == null || def.hasAnyFlag(packType);
			}

			if (allow) {
				left++;
			}
			else {
				prefsToRemove.add(pref);
			}
		}

		for (Preference pref : prefsToRemove) {
			group.removePreference(pref);
		}

		return left > 0;
	}

	private Preference findPreferenceById(int id) {
		return findPreference(getString(id));
	}

	/**
	 * Re-enables the category, clears any warning icon and restores the redeem and update entries,
	 * then chooses the title, summary and click action from the license code. Code 0 means trial
	 * or expired; 3 means not licensed; 2 means the key needs updating; 1 means the widget needs
	 * updating. Any other code shows "licensed" if isLicensed is true and a generic error
	 * otherwise. Codes 0–3 are checked first, so the licensed branch applies only to other codes.
	 */
	private void updateLicenseInfo() {
		licenseCategory.setEnabled(true);
		// Resetting to 0 stops a warning icon from an earlier state from staying after the state
		// improves.
		licenseInfoPreference.setWidgetLayoutResource(0);

		if (licenseCategory.findPreference(redeemPromoPreference.getKey()) == null) {
			licenseCategory.addPreference(redeemPromoPreference);
		}

		if (licenseCategory.findPreference(updateLicensePreference.getKey()) == null) {
			licenseCategory.addPreference(updateLicensePreference);
		}

		final TrialState licenseInfo = TrialManager.getState(this);
		final int errorCode = licenseInfo.getLicenseCode();

		String state;
		if (errorCode == 0) {
			if (licenseInfo.isTrialActive()) {
				licenseInfoPreference.setTitle(getResources().getString(R.string.trial_period, licenseInfo.getDaysLeft()));
				licenseInfoPreference.setSummary(R.string.trial_period_summary);
				state = "trial";
				setMarketLinkListener(licenseInfoPreference, state);
			}
			else {
				licenseInfoPreference.setTitle(R.string.trial_period_expired);
				licenseInfoPreference.setSummary(R.string.trial_period_expired_summary);
				licenseInfoPreference.setWidgetLayoutResource(R.layout.license_warning);
				state = "expired";
				setMarketLinkListener(licenseInfoPreference, state);
			}
		}
		else if (errorCode == 3) {

			licenseInfoPreference.setTitle(R.string.not_licensed);
			licenseInfoPreference.setSummary(R.string.not_licensed_summary);
			licenseInfoPreference.setWidgetLayoutResource(R.layout.license_warning);
			state = "not_licensed";
			setMarketLinkListener(licenseInfoPreference, state);
		}
		else if (errorCode == 2) {

			licenseInfoPreference.setTitle(R.string.license_error);
			licenseInfoPreference.setSummary(R.string.license_error_summary_update_key);
			licenseInfoPreference.setWidgetLayoutResource(R.layout.license_warning);
			state = "update_key";
			setMarketLinkListener(licenseInfoPreference, state);
		}
		else if (errorCode == 1) {

			licenseInfoPreference.setTitle(R.string.license_error);
			licenseInfoPreference.setSummary(R.string.license_error_summary_update_app);
			licenseInfoPreference.setWidgetLayoutResource(R.layout.license_warning);
			state = "update_widget";
			setWidgetMarketListener(licenseInfoPreference, state);
		}
		else if (licenseInfo.isLicensed()) {

			licenseInfoPreference.setTitle(R.string.licensed);
			licenseInfoPreference.setSummary(R.string.licensed_summary);

			if (PromoCodeVerifier.isPromoUnlocked(this)) {
				state = "promocode";
				setWidgetMarketListener(licenseInfoPreference, state);
			}
			else {
				state = "licensed";
				setMarketLinkListener(licenseInfoPreference, state);
			}

			// A licensed user no longer sees the redeem and update entries; the start of this
			// method adds them back if the state changes later.
			licenseCategory.removePreference(redeemPromoPreference);
			licenseCategory.removePreference(updateLicensePreference);
		}
		else {
			licenseInfoPreference.setTitle(R.string.license_error);
			final String summary = getResources().getString(R.string.license_error_summary_other, licenseInfo.getLicenseCode());
			licenseInfoPreference.setSummary(summary);
			licenseInfoPreference.setWidgetLayoutResource(R.layout.license_warning);
			// In the generic-error state, a click asks for a fresh license check instead of
			// opening the market.
			licenseInfoPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					requestLicenseUpdate(5);
					return true;
				}
			});
			state = "error";
		}

		// The code is added in hex to the label: code 3 gives "not_licensed (0x0003)".
		state += String.format(" (0x%04X)", licenseInfo.getLicenseCode());

		if (lastLicenseState != null) {
			trackEvent("License info updated", String.format("%s -> %s", lastLicenseState, state));
		}
		lastLicenseState = state;
	}

	private void setWidgetMarketListener(Preference pref, final String key) {
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				trackEvent("Goto market (widget)", key);
				MarketLauncher.open(SettingsActivity.this);
				return true;
			}
		});
	}

	/**
	 * Maps the Calendar day constants 1–7 to short labels, 0 to "def", and any other value to
	 * "unk".
	 */
	private String weekDayName(int dayOfWeek) {
		String result;
		switch (dayOfWeek) {
			case Calendar.SUNDAY:
				result = "sun";
				break;
			case Calendar.MONDAY:
				result = "mon";
				break;
			case Calendar.TUESDAY:
				result = "tue";
				break;
			case Calendar.WEDNESDAY:
				result = "wed";
				break;
			case Calendar.THURSDAY:
				result = "thu";
				break;
			case Calendar.FRIDAY:
				result = "fri";
				break;
			case Calendar.SATURDAY:
				result = "sat";
				break;

			case 0:
				result = "def";
				break;
			default:
				result = "unk";
		}
		return result;
	}

	private void showRedeemPromoDialog() {
		final PromoCodeDialog dialog = new PromoCodeDialog(
				this,
				new PromoCodeDialog.Listener() {
					@Override
					public void onAccepted() {
						// Disables the license category until the refreshed license state arrives.
						requestLicenseUpdate(6);
					}
				});
		dialog.show();
	}

	private void trackScreenClick(Preference pref, final String path) {

		// Fails at setup if a key resolves to anything other than a nested PreferenceScreen.
		if (!(pref instanceof PreferenceScreen)) {
			throw new RuntimeException("preference should be a PreferenceScreen");
		}

		pref.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						AnalyticsTracker2.getInstance().screenNameHit("/settings/" + path)
								.setDimension(8,
										widgetInfo.getLayout().toString())
								.send();

						final PreferenceScreen screen = (PreferenceScreen) preference;

						final Dialog dialog = screen.getDialog();
						// Dismissing the nested screen logs a hit for "/settings", so analytics
						// sees the return to the main settings screen.
						dialog.setOnDismissListener(
								new Dialog.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										AnalyticsTracker2.getInstance().screenNameHit("/settings").setDimension(8, widgetInfo.getLayout().toString()).send();
									}
								});

						return false;
					}
				});
	}

	/**
	 * Checked again in onCreate, onStart, onPause and onStop, so every lifecycle step follows the
	 * current cache state.
	 */
	private boolean isWidgetConfigured() {
		return WidgetSettingsCache.getOrLoad(this, widgetId) != null;
	}

	private void handleMissingWidget() {
		final int[] appWidgetIds = WidgetIds.getAllWidgetIds(this);
		// When exactly one widget exists, the screen reopens for that widget; otherwise it shows a
		// message and closes, removing its task on Lollipop and later.
		if (appWidgetIds.length == 1) {
			finish();
			startSettings(this, appWidgetIds[0]);
		}
		else {
			Toast.makeText(this, R.string.widget_not_exists, Toast.LENGTH_LONG).show();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				finishAndRemoveTask();
			}
			else {
				finish();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The widget id and preferences file are fixed in onCreate, so a new intent restarts the
		// activity instead of reusing it.
		finish();
		startActivity(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so broadcasts reach the receiver only while the
		// screen is resumed.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(licenseReceiver);
		if (isWidgetConfigured()) {
			// Each pause sends an update for this widget, flagged as a settings change, so the
			// widget redraws with what was just edited.
			final Intent intent = WidgetService.buildIntent(this, "update", "settings", new int[]{widgetId});
			intent.putExtra("settingsUpdated", true);
			startService(intent);
		}
		App.getApp(this).flushLog();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (licenseReceiver == null) {
			licenseReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Toast.makeText(SettingsActivity.this, R.string.license_info_updated,
							Toast.LENGTH_SHORT).show();
					updateLicenseInfo();
					updateAppearancePreferences();
				}
			};
		}

		// Listens for two key-info actions: this literal string and KeyInfoUpdateService's
		// constant.
		final IntentFilter filter = new IntentFilter("UpdateService.ACTION_KEY_INFO_UPDATED");
		filter.addAction(KeyInfoUpdateService.ACTION_KEY_INFO_UPDATED);
		LocalBroadcastManager.getInstance(this).registerReceiver(licenseReceiver, filter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!isWidgetConfigured()) {
			handleMissingWidget();
		}
		else {
			AnalyticsTracker2.getInstance().setScreenName("/settings", false);
			AnalyticsTracker2.getInstance().screenNameHit("/settings")
					.setDimension(8, widgetInfo.getLayout().toString())
					.send();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clears the screen name only when onStart set it, which happens only for a configured
		// widget.
		if (isWidgetConfigured()) {
			AnalyticsTracker2.getInstance().clearScreenName("/settings");
		}
	}
}
