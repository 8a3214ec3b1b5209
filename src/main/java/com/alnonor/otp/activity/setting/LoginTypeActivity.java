/*
 * Shows toggles for PIN login and gesture login, checked from SettingManager. How many safe items
 * are stored decides whether the toggles can be changed. Listeners are attached only after
 * setupViews, so the setChecked calls made while loading do not trigger them.
 */
package com.alnonor.otp.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

import com.zenlevex.otp.dao.safe.SafeInfoDao;
import com.zenlevex.otp.dao.safe.SafeInfoDaoFactory;
import com.zenlevex.otp.setting.SettingManager;
import com.zenlevex.otp.model.SafeInfo;
import com.zenlevex.otp.util.CheckUtil;
import com.alnonor.otp.activity.R;
import com.alnonor.otp.activity.main.App;
import com.alnonor.otp.activity.main.BaseActivity;

import java.util.List;

public class LoginTypeActivity extends BaseActivity {
	SettingManager settings=null;
	/**
	 * Created during construction; setupViews reads all stored safe items from it.
	 */
	private SafeInfoDao dao = SafeInfoDaoFactory.getDao(this);

	ToggleButton pinToggle;
	ToggleButton hpwdToggle;


	/**
	 * Each toggle gets its own listener object built with this activity.
	 */
	private void bindListeners() {
		pinToggle.setOnCheckedChangeListener(new PinToggleListener(this));


		hpwdToggle.setOnCheckedChangeListener(new GestureToggleListener(this));
	}

	public void setupViews() {
		setContentView(R.layout.set_login_type_page);
		settings=SettingManager.getInstance(this);
		hpwdToggle = ((ToggleButton) findViewById(R.id.toggle_hpwd_set));
		pinToggle = ((ToggleButton) findViewById(R.id.toggle_pin_set));
		boolean pinEnabled=settings.isPinLoginEnabled();
		final boolean gestureEnabled=settings.isGestureEnabled();
		// "1=1" matches every row, so the list holds all stored items.
		List<SafeInfo> list = dao.queryList("1=1");
		if (CheckUtil.isNotEmpty(list)) {
			// With two items both toggles keep their state from SettingManager and stay usable.
			if (list.size() == 2) {
				hpwdToggle.setChecked(gestureEnabled);
				pinToggle.setChecked(pinEnabled);
			}else {
				SafeInfo item=list.get(0);
				// With one item of type 1 or 2, both toggles show the settings but are locked. Any
				// other type shows both unchecked and locked.
				if (item.getSafeType()==1) {
					hpwdToggle.setChecked(gestureEnabled);
					pinToggle.setChecked(pinEnabled);
					hpwdToggle.setEnabled(false);
					pinToggle.setEnabled(false);
				} else if (item.getSafeType()==2) {
					hpwdToggle.setChecked(gestureEnabled);
					pinToggle.setChecked(pinEnabled);
					pinToggle.setEnabled(false);
					hpwdToggle.setEnabled(false);
				} else {
					hpwdToggle.setChecked(false);
					pinToggle.setChecked(false);
					pinToggle.setEnabled(false);
					hpwdToggle.setEnabled(false);
				}
			}
		}else {
			// No items: both toggles off and locked.
			hpwdToggle.setChecked(false);
			pinToggle.setChecked(false);
			pinToggle.setEnabled(false);
			hpwdToggle.setEnabled(false);
		}
	}

	@Override
	public void back(View view) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstance().addActivity(this);
		setupViews();
		// Must follow setupViews, which creates the toggles these listeners attach to.
		bindListeners();
	}
}
