/*
 * Hosts the recents screen: it applies the theme, makes the toolbar the action bar titled with the
 * recents string, and adds a CallLogFragment that shows every log type.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ThemeHelper;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

// The recents tab: the call log list under a toolbar that carries its delete menu
public class CallLogActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so that the layout inflates with it.
		ThemeHelper.applyTheme(this);
		setContentView(R.layout.calllog_activity);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setTitle(R.string.recents);
		// On recreation the fragment manager restores the fragment, so adding one again would
		// stack a second list.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.calllog_container, CallLogFragment.newInstance(CallLogFragment.CallLogType.all))
					.commit();
		}
	}

	/**
	 * Back asks the parent RootActivity to show the dialpad instead of finishing, so this screen
	 * relies on having that parent.
	 */
	@Override
	public void onBackPressed() {
		((RootActivity) getParent()).showDialpad();
	}
}
