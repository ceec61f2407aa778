/*
 * Obtains a Google Cloud Messaging registration ID on a background thread and stores it in the
 * "MobileDialer" preferences under "gcm_registration_id". registerGcm decides whether and how to
 * start the task. doInBackground performs the blocking register call, and onPostExecute writes the
 * result back on the main thread only if it is non-empty and differs from the stored value.
 */
package com.elvalio.itelmobiledialer.service;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.io.IOException;

public final class GcmRegistration
{
	private Context context;
	
	public GcmRegistration(Context context)
	{
		this.context = context;
	}

	public final void registerGcm()
	{
		int sdk = android.os.Build.VERSION.SDK_INT;
		Log.d("debug","device level "+sdk);
		AccountManager accMan = AccountManager.get(context);
		
		// Up to ICE_CREAM_SANDWICH_MR1 registration needs a "com.google" account on the device;
		// without one a toast asks the user to sign in and no task starts. Newer levels skip the
		// account check.
		if(sdk<= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
		{
			boolean hasGoogleAccount =  accMan.getAccountsByType("com.google").length > 0;
			if(hasGoogleAccount)
			{
				// From HONEYCOMB on, the task goes to the thread pool executor so it does not
				// queue behind other AsyncTasks on the serial default; earlier levels use plain
				// execute.
				if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
					new GcmRegisterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void [])null);
				else
					new GcmRegisterTask().execute((Void[])null);
			}
			else
			{
				Toast.makeText(context, R.string.you_need_to_login_to_your_google_account, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
				new GcmRegisterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void [])null);
			else
				new GcmRegisterTask().execute((Void[])null);
		}
	}

	public final class GcmRegisterTask extends AsyncTask<Void, Void, String> {
		protected final String doInBackground(Void... voids) {
			return fetchRegistrationId();
		}

		private String fetchRegistrationId() {
			// REGISTER TO GCM SERVER
			String registrationId = "";
			try {

				registrationId = GoogleCloudMessaging.getInstance(context)
			            .register("YOUR_GCM_SENDER_ID");

			} catch (IOException x) {
			} catch (NullPointerException x){}
			return registrationId;
		}

		@Override
		protected final void onPostExecute(String result) {
			// The write happens only for a changed, non-empty ID, and commit() saves synchronously
			// on the main thread.
			if(!android.text.TextUtils.isEmpty(result) && !GcmRegistration.this.context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("gcm_registration_id", "").equals(result))
			{
				GcmRegistration.this.context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("gcm_registration_id", result).commit();
			}
			
		}
	}
}
