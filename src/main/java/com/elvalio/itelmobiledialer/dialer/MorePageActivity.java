/*
 * Builds a three-column grid of feature shortcuts from the configuration that
 * SIPProvider.getStunInfo() returns, and routes each tap to a screen, a toast or a call request.
 * Each time the page resumes, onResume stores that configuration in stunInfo and builds a new list
 * of MenuEntry objects, each with a label, an icon and an integer action code. A new MenuAdapter
 * then renders the list. The adapter's three click handlers switch on the same action code and
 * check stunInfo and SIPProvider.registered again when the tap happens. The page expects to be
 * embedded in a RootActivity, which it asks to change tabs.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.mobilemoney.ConnectionManager;
import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.recharge.RechargeReportActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.sms.SMSHistoryFragmentActivity;
import com.elvalio.itelmobiledialer.topup.TopUpConfig;
import com.elvalio.itelmobiledialer.topup.TopUpLogReportActivity;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ThemeHelper;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.util.ArrayList;

public class MorePageActivity extends BaseActivity {

	private final String logTag = MorePageActivity.class.getSimpleName();
	private SharedPreferences preferences;
	/**
	 * Snapshot taken in onResume and read by the click handlers, so a tap reflects the
	 * configuration as it stood at the last resume.
	 */
	private StunInfo stunInfo;
	Toolbar toolbar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeHelper.applyTheme(this);
		setContentView(R.layout.activity_more);
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		// With the toolbar installed as the support action bar, getSupportActionBar below returns
		// it, so the title set there appears on that toolbar.
		setSupportActionBar(toolbar);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setTitle(getString(R.string.title_more));
		}
		
		// Private preferences file named MobileDialer; the money-transfer action opens the same
		// file to read the stored username and password.
		preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Fetched on every resume so that features switched on or off since the last visit appear
		// in or drop out of the grid.
		stunInfo = SIPProvider.getStunInfo();
		
		// Entries appear in the grid in the order they are added here. About is added last with no
		// condition, so it is always present and always the final cell.
		ArrayList<MenuEntry> menuEntries = new ArrayList<MenuEntry>();
		// Add menu entries
		if (stunInfo.SMS) {
			menuEntries.add(new MenuEntry(R.string.menu_sms,
					R.drawable.sms_icon, 1));
		}
		if (stunInfo.TOPUP) {
			menuEntries.add(new MenuEntry(
					R.string.menu_topup, R.drawable.topup_icon,
					3));
		}
		if (stunInfo.VAS) {
			menuEntries.add(new MenuEntry(R.string.menu_vas,
					R.drawable.vas, 4));
		}
		// SUPPORT_EXTENSION must be non-null and hold at least two elements, so an array of length
		// one adds no Support entry. The voice-mail check below follows the same rule.
		if (stunInfo.SUPPORT_EXTENSION != null && stunInfo.SUPPORT_EXTENSION.length > 1) {
			menuEntries.add(new MenuEntry(R.string.menu_support,
					R.drawable.support_icon, 8));
		}
		if (stunInfo.VOICE_MAIL_EXTENSION != null && stunInfo.VOICE_MAIL_EXTENSION.length > 1) {
			menuEntries.add(new MenuEntry(R.string.menu_voice_mail, R.drawable.voicemail, 11));
		}
		if(stunInfo.RATE) {
			menuEntries.add(new MenuEntry(R.string.menu_rates,
					R.drawable.rates_icon, 7));
		}

		// Recharge appears only when vouchers are enabled. Mobile money appears only when the
		// configured money-transfer port is non-zero, and action 12 later connects to that port.
		if(SIPProvider.getStunInfo().isVoucherEnabled){
			menuEntries.add(new MenuEntry(R.string.menu_recharge, R.drawable.recharge_icon, 5));
		}

		if(SIPProvider.getStunInfo().moneyTransferPort!=0){
			menuEntries.add(new MenuEntry(R.string.menu_mobile_money, R.drawable.mobile_money_icon, 12));
		}

		menuEntries.add(new MenuEntry(R.string.menu_about,
				R.drawable.about_icon, 10));
		
		//setting up gridview
		RecyclerView gridview = (RecyclerView)findViewById(R.id.grid_buttons);
		// getSize exists from API 13 (HONEYCOMB_MR2), so older devices fall back to the display's
		// getWidth and getHeight.
		Display display = getWindowManager().getDefaultDisplay();
		final int width, height;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
			Point size = new Point();
			display.getSize(size);
			width = size.x;
			height = size.y;
		} else{
			width = display.getWidth();
			height = display.getHeight();
		}
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		final float scale = displayMetrics.density;
		
		// Three cells per row: nine entries fill three rows exactly, while ten leave About alone
		// on a fourth row.
		gridview.setLayoutManager(new GridLayoutManager(this, 3));
		// A new adapter over the list just built replaces any adapter from an earlier resume, so
		// the grid always matches the current configuration.
		gridview.setAdapter(new MenuAdapter(this, menuEntries));
		
	}

	/**
	 * Non-static inner class, so the constructor can resolve the label through the activity's
	 * getString. The text is fixed at creation, and action selects the branch in the adapter's
	 * click handlers.
	 */
	private final class MenuEntry {

		private String label;
		private int iconRes;
		private int action;

		public MenuEntry(int labelId, int iconRes, int action) {
			label = getString(labelId);
			this.iconRes = iconRes;
			this.action = action;
		}

	}

	/**
	 * Renders menuEntries into grid cells and dispatches taps by action code. The adapter only
	 * reads the list and never changes it.
	 */
	public final class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		ArrayList<MenuEntry> menuEntries;
		Context context;

		public MenuAdapter(Context context, ArrayList<MenuEntry> menuEntries) {
			this.context = context;
			this.menuEntries = menuEntries;
		}

		@Override
		public final int getItemCount() {
			return menuEntries.size();
		}

		/**
		 * Handles a tap on a cell's label. Each branch re-checks its preconditions at tap time: a
		 * failed check shows a toast and returns without starting anything, and an action code
		 * with no matching case does nothing.
		 */
		private void onLabelClick(int position, View v){
			int action = menuEntries.get(position)
					.action;
			switch (action) {
			case 1:
				// SMS needs both the SMS flag and a registered SIP account. The flag is tested
				// first, so an unregistered user with SMS switched off sees the not-available
				// message rather than the not-registered one.
				if (!stunInfo.SMS) {
					Toast.makeText(MorePageActivity.this,
							R.string.sms_not_available, Toast.LENGTH_SHORT)
							.show();
					return;
				} else if (!SIPProvider.registered) {
					Toast.makeText(MorePageActivity.this,
							R.string.dialer_not_registered,
							Toast.LENGTH_SHORT).show();
					return;
				}
				startActivity(new Intent(MorePageActivity.this,
						SMSHistoryFragmentActivity.class));
				break;
			case 2:
				startActivity(new Intent(MorePageActivity.this,
						InviteFriendsActivity.class));
				break;
			case 3:
				// Top-up needs registration, TopUpConfig.enabled and the TOPUP flag, tested in
				// that order. When all hold, the parent RootActivity is told to show its More tab
				// before the top-up log opens; getParent() must be a RootActivity here or this
				// branch throws.
				if (!SIPProvider.registered) {
					Toast.makeText(MorePageActivity.this,
							R.string.dialer_not_registered,
							Toast.LENGTH_LONG).show();
					return;
				} else if (!TopUpConfig.enabled || !stunInfo.TOPUP) {
					Toast.makeText(MorePageActivity.this,
							R.string.topup_not_available, Toast.LENGTH_LONG)
							.show();
					return;
				}
				((RootActivity) getParent()).showMoreTab();
				startActivity(new Intent(MorePageActivity.this,
						TopUpLogReportActivity.class));
				break;
			case 4:
				// VAS only shows a toast with fixed literal text; no screen opens.
				Toast.makeText(MorePageActivity.this, "VAS_ACTION", Toast.LENGTH_LONG).show();
				break;

			case 5:
				// Recharge history opens only when the SIP account is registered.
				if(!SIPProvider.registered) {
					Toast.makeText(MorePageActivity.this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
					return;
				}if (!SIPProvider.registered) {
					Toast.makeText(MorePageActivity.this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
					return;
				}
				startActivity(new Intent(MorePageActivity.this, RechargeReportActivity.class));
				break;
			case 6:
				if (!SIPProvider.registered) {
					Toast.makeText(MorePageActivity.this,
							R.string.dialer_not_registered,
							Toast.LENGTH_SHORT).show();
					return;
				}
				// The IVR, support and voice-mail actions do not dial themselves. They send this
				// local action, delivered only inside the app process, and the extra's key
				// (callivr, callsupport or callvoicemail) tells the listener which call to place;
				// its value is always empty.
				Intent ivrIntent = new Intent(
						"com.elvalio.itelmobiledialer.dialerguiintent");
				ivrIntent.putExtra("callivr", "");
				LocalBroadcastManager.getInstance(MorePageActivity.this).sendBroadcast(ivrIntent);
				break;
			case 7:
				// Rates open only when registered; this branch uses a long toast while most others
				// use a short one.
				if (!SIPProvider.registered) {
					Toast.makeText(MorePageActivity.this,
							R.string.dialer_not_registered,
							Toast.LENGTH_LONG).show();
					return;
				}
				startActivity(new Intent(MorePageActivity.this,
						RateActivity.class));
				break;
			case 8:
				if (!SIPProvider.registered) {
					Toast.makeText(MorePageActivity.this,
							R.string.dialer_not_registered,
							Toast.LENGTH_SHORT).show();
					return;
				}
				Intent supportIntent = new Intent(
						"com.elvalio.itelmobiledialer.dialerguiintent");
				supportIntent.putExtra("callsupport", "");
				LocalBroadcastManager.getInstance(MorePageActivity.this).sendBroadcast(supportIntent);
				break;
			// About and Invite Friends open with no registration check.
			case 10:
				startActivity(new Intent(MorePageActivity.this,
						AboutActivity.class));
				break;
			case 11:
				if (!SIPProvider.registered) {
					Toast.makeText(MorePageActivity.this,
							R.string.dialer_not_registered,
							Toast.LENGTH_SHORT).show();
					return;
				}
				Intent vmailIntent = new Intent(
						"com.elvalio.itelmobiledialer.dialerguiintent");
				vmailIntent.putExtra("callvoicemail", "");
				LocalBroadcastManager.getInstance(MorePageActivity.this).sendBroadcast(vmailIntent);
				break;
			case 900:
				// Settings is opened with started_from set to more_page so the started activity
				// can read how it was reached.
				startActivity(new Intent(MorePageActivity.this,
						SettingsActivity.class).putExtra("started_from","more_page"));
				break;

			case 12:
				// Reads the stored username and password from the MobileDialer preferences, with
				// empty strings when either is absent. It connects ConnectionManager to stunInfo's
				// money-transfer address and port before the money-transfer screen opens, so the
				// connection attempt comes first.
				SharedPreferences preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
				ConnectionManager.connect(preferences.getString("username", ""), preferences.getString("password", ""), stunInfo.moneyTransferIP.toString(), stunInfo.moneyTransferPort);
				startActivity(new Intent(MorePageActivity.this,
						MoneyTransferActivity.class));
				break;
			}
		}
		/**
		 * Handles a tap on a cell's icon with the same dispatch as onLabelClick, case for case. A
		 * change to any action must be made in all three handlers or the label, icon and cell will
		 * behave differently.
		 */
		private void onIconClick(int position, View v){
			int action = menuEntries.get(position)
					.action;
			switch (action) {
				case 1:
					if (!stunInfo.SMS) {
						Toast.makeText(MorePageActivity.this,
								R.string.sms_not_available, Toast.LENGTH_SHORT)
								.show();
						return;
					} else if (!SIPProvider.registered) {
						Toast.makeText(MorePageActivity.this,
								R.string.dialer_not_registered,
								Toast.LENGTH_SHORT).show();
						return;
					}
					startActivity(new Intent(MorePageActivity.this,
							SMSHistoryFragmentActivity.class));
					break;
				case 2:
					startActivity(new Intent(MorePageActivity.this,
							InviteFriendsActivity.class));
					break;
				case 3:
					if (!SIPProvider.registered) {
						Toast.makeText(MorePageActivity.this,
								R.string.dialer_not_registered,
								Toast.LENGTH_LONG).show();
						return;
					} else if (!TopUpConfig.enabled || !stunInfo.TOPUP) {
						Toast.makeText(MorePageActivity.this,
								R.string.topup_not_available, Toast.LENGTH_LONG)
								.show();
						return;
					}
					((RootActivity) getParent()).showMoreTab();
					startActivity(new Intent(MorePageActivity.this,
							TopUpLogReportActivity.class));
					break;
				case 4:
					Toast.makeText(MorePageActivity.this, "VAS_ACTION", Toast.LENGTH_LONG).show();
					break;

				case 5:
					if(!SIPProvider.registered) {
						Toast.makeText(MorePageActivity.this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
						return;
					}if (!SIPProvider.registered) {
						Toast.makeText(MorePageActivity.this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
						return;
					}
					startActivity(new Intent(MorePageActivity.this, RechargeReportActivity.class));
					break;
				case 6:
					if (!SIPProvider.registered) {
						Toast.makeText(MorePageActivity.this,
								R.string.dialer_not_registered,
								Toast.LENGTH_SHORT).show();
						return;
					}
					Intent ivrIntent = new Intent(
							"com.elvalio.itelmobiledialer.dialerguiintent");
					ivrIntent.putExtra("callivr", "");
					LocalBroadcastManager.getInstance(MorePageActivity.this).sendBroadcast(ivrIntent);
					break;
				case 7:
					if (!SIPProvider.registered) {
						Toast.makeText(MorePageActivity.this,
								R.string.dialer_not_registered,
								Toast.LENGTH_LONG).show();
						return;
					}
					startActivity(new Intent(MorePageActivity.this,
							RateActivity.class));
					break;
				case 8:
					if (!SIPProvider.registered) {
						Toast.makeText(MorePageActivity.this,
								R.string.dialer_not_registered,
								Toast.LENGTH_SHORT).show();
						return;
					}
					Intent supportIntent = new Intent(
							"com.elvalio.itelmobiledialer.dialerguiintent");
					supportIntent.putExtra("callsupport", "");
					LocalBroadcastManager.getInstance(MorePageActivity.this).sendBroadcast(supportIntent);
					break;
				case 10:
					startActivity(new Intent(MorePageActivity.this,
							AboutActivity.class));
					break;
				case 11:
					if (!SIPProvider.registered) {
						Toast.makeText(MorePageActivity.this,
								R.string.dialer_not_registered,
								Toast.LENGTH_SHORT).show();
						return;
					}
					Intent vmailIntent = new Intent(
							"com.elvalio.itelmobiledialer.dialerguiintent");
					vmailIntent.putExtra("callvoicemail", "");
					LocalBroadcastManager.getInstance(MorePageActivity.this).sendBroadcast(vmailIntent);
					break;
				case 900:
					startActivity(new Intent(MorePageActivity.this,
							SettingsActivity.class).putExtra("started_from","more_page"));
					break;

				case 12:
					SharedPreferences preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
					ConnectionManager.connect(preferences.getString("username", ""), preferences.getString("password", ""), stunInfo.moneyTransferIP.toString(), stunInfo.moneyTransferPort);
					startActivity(new Intent(MorePageActivity.this,
							MoneyTransferActivity.class));
					break;
			}
		}
		/**
		 * Handles a tap on the rest of the cell with the same dispatch as the label and icon
		 * handlers.
		 */
		private void onItemClick(int position, View v){
			int action = menuEntries.get(position)
					.action;
			switch (action) {
				case 1:
					if (!stunInfo.SMS) {
						Toast.makeText(MorePageActivity.this,
								R.string.sms_not_available, Toast.LENGTH_SHORT)
								.show();
						return;
					} else if (!SIPProvider.registered) {
						Toast.makeText(MorePageActivity.this,
								R.string.dialer_not_registered,
								Toast.LENGTH_SHORT).show();
						return;
					}
					startActivity(new Intent(MorePageActivity.this,
							SMSHistoryFragmentActivity.class));
					break;
				case 2:
					startActivity(new Intent(MorePageActivity.this,
							InviteFriendsActivity.class));
					break;
				case 3:
					if (!SIPProvider.registered) {
						Toast.makeText(MorePageActivity.this,
								R.string.dialer_not_registered,
								Toast.LENGTH_LONG).show();
						return;
					} else if (!TopUpConfig.enabled || !stunInfo.TOPUP) {
						Toast.makeText(MorePageActivity.this,
								R.string.topup_not_available, Toast.LENGTH_LONG)
								.show();
						return;
					}
					((RootActivity) getParent()).showMoreTab();
					startActivity(new Intent(MorePageActivity.this,
							TopUpLogReportActivity.class));
					break;
				case 4:
					Toast.makeText(MorePageActivity.this, "VAS_ACTION", Toast.LENGTH_LONG).show();
					break;

				case 5:
					if(!SIPProvider.registered) {
						Toast.makeText(MorePageActivity.this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
						return;
					}if (!SIPProvider.registered) {
						Toast.makeText(MorePageActivity.this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
						return;
					}
					startActivity(new Intent(MorePageActivity.this, RechargeReportActivity.class));
					break;
				case 6:
					if (!SIPProvider.registered) {
						Toast.makeText(MorePageActivity.this,
								R.string.dialer_not_registered,
								Toast.LENGTH_SHORT).show();
						return;
					}
					Intent ivrIntent = new Intent(
							"com.elvalio.itelmobiledialer.dialerguiintent");
					ivrIntent.putExtra("callivr", "");
					LocalBroadcastManager.getInstance(MorePageActivity.this).sendBroadcast(ivrIntent);
					break;
				case 7:
					if (!SIPProvider.registered) {
						Toast.makeText(MorePageActivity.this,
								R.string.dialer_not_registered,
								Toast.LENGTH_LONG).show();
						return;
					}
					startActivity(new Intent(MorePageActivity.this,
							RateActivity.class));
					break;
				case 8:
					if (!SIPProvider.registered) {
						Toast.makeText(MorePageActivity.this,
								R.string.dialer_not_registered,
								Toast.LENGTH_SHORT).show();
						return;
					}
					Intent supportIntent = new Intent(
							"com.elvalio.itelmobiledialer.dialerguiintent");
					supportIntent.putExtra("callsupport", "");
					LocalBroadcastManager.getInstance(MorePageActivity.this).sendBroadcast(supportIntent);
					break;
				case 10:
					startActivity(new Intent(MorePageActivity.this,
							AboutActivity.class));
					break;
				case 11:
					if (!SIPProvider.registered) {
						Toast.makeText(MorePageActivity.this,
								R.string.dialer_not_registered,
								Toast.LENGTH_SHORT).show();
						return;
					}
					Intent vmailIntent = new Intent(
							"com.elvalio.itelmobiledialer.dialerguiintent");
					vmailIntent.putExtra("callvoicemail", "");
					LocalBroadcastManager.getInstance(MorePageActivity.this).sendBroadcast(vmailIntent);
					break;
				case 900:
					startActivity(new Intent(MorePageActivity.this,
							SettingsActivity.class).putExtra("started_from","more_page"));
					break;

				case 12:
					SharedPreferences preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
					ConnectionManager.connect(preferences.getString("username", ""), preferences.getString("password", ""), stunInfo.moneyTransferIP.toString(), stunInfo.moneyTransferPort);
					startActivity(new Intent(MorePageActivity.this,
							MoneyTransferActivity.class));
					break;
			}
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Inflated with the grid as parent but not attached, so the cell's layout parameters
			// are resolved against the RecyclerView.
			View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.morepage_item_layout, parent, false);
			return new MenuViewHolder(rowView);
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			// onCreateViewHolder returns only MenuViewHolder, so this cast holds for every bound
			// cell.
			final MenuViewHolder menuViewHolder = (MenuViewHolder) holder;
			menuViewHolder.labelView.setText(menuEntries.get(position).label);
			menuViewHolder.iconView.setImageDrawable(getResources().getDrawable(menuEntries.get(position).iconRes));

			// The listeners capture the position at bind time and look up menuEntries with it.
			// Because label and icon have their own listeners, taps on them run onLabelClick or
			// onIconClick and do not reach the cell's onItemClick.
			menuViewHolder.labelView.setOnClickListener(v -> onLabelClick(position, v));
			menuViewHolder.iconView.setOnClickListener(v -> onIconClick(position, v));
			menuViewHolder.itemView.setOnClickListener(v -> onItemClick(position, v));
		}

		/**
		 * Holds the label and icon views looked up once per inflated cell.
		 */
		final class MenuViewHolder extends RecyclerView.ViewHolder {
			ImageView iconView;
			TextView labelView;

			MenuViewHolder(View itemView){
				super(itemView);
				labelView = (TextView) itemView.findViewById(R.id.menu_icon_text);
				iconView = (ImageView) itemView.findViewById(R.id.menu_icon);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			((RootActivity) getParent()).showDialpad();
			return true;
		default:
			return false;
		}
	}

}
