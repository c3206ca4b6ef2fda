/*
 * Lets the user turn Dropbox sync on or off and pick the remote folder, saving each choice in the
 * shared preferences that Functions supplies. onCreate styles the screen through Theme and
 * attaches two small listener classes that pass clicks and radio changes back to private handlers
 * on this activity. It then restores the highlighted selector and the checked folder from the
 * stored "dropbox" and "dropbox_folder_position" values. Enabling sets extra flags and opens
 * ActivityDropboxLogin, while disabling removes the stored "ACCESS_KEY" entry.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.TextView;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.dropbox.ActivityDropboxLogin;
import mic.app.gastosdiarios_clasico.dropbox.DropboxV2;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class ActivityDropboxSettings extends Activity {

	/**
	 * Values stored under the "dropbox" key; updateSelectors treats anything other than
	 * DROPBOX_ENABLED as disabled.
	 */
	private final static int DROPBOX_DISABLED = 0;
	private final static int DROPBOX_ENABLED = 1;

	private SharedPreferences preferences;

	private TextView textDisabled;
	private TextView textEnabled;

 	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.activity_dropbox_settings);

		Functions functions = new Functions(this);
		preferences = functions.getSharedPreferences();
		
		findViewById(R.id.imageTitle).setOnClickListener(new SettingsClickListener(this, SettingsClickListener.ACTION_BACK_BUTTON));

		Theme theme = new Theme(this, getWindow().getDecorView().findViewById(android.R.id.content));
		theme.setToolbarImage(R.id.imageTitle);
		theme.setToolbarTitle(R.id.textTitle);
		
		theme.setTextView(R.id.textMessage01);
		theme.setTextView(R.id.textMessage02);
		theme.setTextView(R.id.textMessage03);

		theme.setTextView(R.id.textFolder);
		findViewById(R.id.layoutDropbox).setBackgroundResource(R.color.grey_800);

		// The views returned by setSelector are kept in fields because updateSelectors swaps their
		// backgrounds later, so both must be set before the call that restores the saved state.
		textDisabled = theme.setSelector(R.id.textDisabled);
		textEnabled = theme.setSelector(R.id.textEnabled);

		RadioGroup radioGroup = findViewById(R.id.radioDropbox);

		textDisabled.setOnClickListener(new SettingsClickListener(this, SettingsClickListener.ACTION_DROPBOX_DISABLED));
		textEnabled.setOnClickListener(new SettingsClickListener(this, SettingsClickListener.ACTION_DROPBOX_ENABLED));

		// The listener is attached before updateRadioFolder runs, so if restoring the saved button
		// changes the checked id, onFolderChecked fires and writes the same position and folder
		// name again.
		radioGroup.setOnCheckedChangeListener(new FolderCheckListener(this, FolderCheckListener.DROPBOX));

		// A missing "dropbox" key reads as DROPBOX_DISABLED, so a fresh install shows the disabled
		// selector highlighted.
		updateSelectors(preferences.getInt("dropbox", DROPBOX_DISABLED));
		updateRadioFolder(radioGroup);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}

	private void onBackButtonClick(View view) {
		onBackPressed();
	}

	private void onDisabledSelectorClick(View view) {
		updateSelectors(DROPBOX_DISABLED);
		preferences.edit().putInt("dropbox", DROPBOX_DISABLED).apply();
		// Each edit is applied on its own, and disabling also deletes the saved "ACCESS_KEY"
		// value.
		preferences.edit().remove("ACCESS_KEY").apply();
	}

	private void onEnabledSelectorClick(View view) {
		updateSelectors(DROPBOX_ENABLED);
		preferences.edit().putInt("dropbox", DROPBOX_ENABLED).apply();
		// These flags are written before the login activity starts, so they are already stored
		// when that screen opens.
		preferences.edit().putInt("dropbox_action", 2).apply();
		preferences.edit().putBoolean("dropbox_show_message", true).apply();
		startActivity(new Intent(this, ActivityDropboxLogin.class));
	}

	// Folder positions: 0 = app name folder, 1 = v3 folder, 3 = iOS folder
	private void onFolderChecked(RadioGroup radioGroup, int checkedId) {
		// A checked id that matches none of the three buttons saves nothing.
		switch (checkedId) {
			case R.id.radioFolderV2:
				saveFolder(DropboxV2.FOLDER_V2, R.string.app_name);
				break;
			case R.id.radioFolderApp:
				saveFolder(DropboxV2.FOLDER_V3, R.string.app_folder_v3);
				break;
			case R.id.radioFolderIOS:
				saveFolder(DropboxV2.FOLDER_IOS, R.string.app_folder_ios);
				break;
		}
	}

	/**
	 * Both the numeric position and the resolved folder name are stored, so readers of the
	 * preferences need no string resource lookup.
	 */
	private void saveFolder(int folder, int folderTextId) {
		preferences.edit().putInt("dropbox_folder_position", folder).apply();
		preferences.edit().putString("dropbox_folder_name", getString(folderTextId)).apply();
	}

	private void updateRadioFolder(RadioGroup radioGroup) {
		// With no saved position this falls back to FOLDER_V2; a stored value matching no case
		// leaves the group as it is.
		switch (preferences.getInt("dropbox_folder_position", DropboxV2.FOLDER_V2)) {
			case DropboxV2.FOLDER_V2:
				radioGroup.check(R.id.radioFolderV2);
				break;
			case DropboxV2.FOLDER_V3:
				radioGroup.check(R.id.radioFolderApp);
				break;
			case DropboxV2.FOLDER_IOS:
				radioGroup.check(R.id.radioFolderIOS);
				break;
		}
	}

	private void updateSelectors(int dropboxEnabled) {

		if (dropboxEnabled == DROPBOX_ENABLED) {
			// Passing 0 removes the background, so exactly one selector shows the blue gradient at
			// a time.
			textDisabled.setBackgroundResource(0);
			textEnabled.setBackgroundResource(R.drawable.button_gradient_blue);
		} else {
			textDisabled.setBackgroundResource(R.drawable.button_gradient_blue);
			textEnabled.setBackgroundResource(0);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
		}
		// Returns false in every case, after calling onBackPressed for the back key.
		return false;
	}

	/**
	 * Routes a click to one private handler of the activity, chosen by the action code fixed at
	 * construction; an unrecognized code does nothing.
	 */
	private class SettingsClickListener implements View.OnClickListener {

		private static final int ACTION_BACK_BUTTON = 0;
		private static final int ACTION_DROPBOX_DISABLED = 1;
		private static final int ACTION_DROPBOX_ENABLED = 2;

		private final ActivityDropboxSettings listenerClass;
		private final int action;

		SettingsClickListener(ActivityDropboxSettings listenerClass, int action) {
			this.listenerClass = listenerClass;
			this.action = action;
		}

		@Override
		public void onClick(View view) {

			switch (action) {
				case ACTION_DROPBOX_DISABLED:
					listenerClass.onDisabledSelectorClick(view);
					break;
				case ACTION_DROPBOX_ENABLED:
					listenerClass.onEnabledSelectorClick(view);
					break;
				case ACTION_BACK_BUTTON:
					listenerClass.onBackButtonClick(view);
					break;

			}

		}
	}

	/**
	 * Forwards check changes to onFolderChecked only when the screen code is DROPBOX; any other
	 * code ignores the event.
	 */
	private class FolderCheckListener implements RadioGroup.OnCheckedChangeListener {

		private static final int DROPBOX = 2;
		private final ActivityDropboxSettings listenerClass;
		private final int screen;

		FolderCheckListener(ActivityDropboxSettings listenerClass, int screen) {
			this.listenerClass = listenerClass;
			this.screen = screen;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {

			switch (screen) {
				case DROPBOX:
					listenerClass.onFolderChecked(group, checkedId);
					break;
			}

		}
	}

}
