/*
 * Each start command runs a thread that queries the phone numbers table once, builds name and
 * photo maps keyed by number, publishes them, broadcasts and then stops for that start id.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.ContactsContract;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.contact.ContactCache;

import java.util.HashMap;

import logging.Logger;

// Loads the phone's contacts into ContactCache, then tells the lists through CONTACT_LOADED_INTENT_FILTER
public class CommonDataLoaderService extends Service
{
	/**
	 * The order matters, because the loop reads the number, name and photo at indexes 0, 1 and 2.
	 */
	private static final String[] PROJECTION = {
			ContactsContract.CommonDataKinds.Phone.NUMBER,
			ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.Phone.PHOTO_URI};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		new Thread(() -> loadContacts(startId)).start();
		// Not sticky, so a process kill does not restart the service until it is started again.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	private void loadContacts(int startId)
	{
		HashMap<String, String> names = new HashMap<>();
		HashMap<String, String> images = new HashMap<>();
		try (Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				PROJECTION, null, null, null))
		{
			// A null cursor skips the loop, and the empty maps are still published.
			while (cursor != null && cursor.moveToNext())
			{
				String number = cursor.getString(0);
				if (number == null)
				{
					continue;
				}
				// Each number is stored twice: as written and with non-digits removed, so "+1
				// 50-123" also gives "150123". A later row overwrites an earlier one with the same
				// key.
				for (String key : new String[]{number, number.replaceAll("\\D", "")})
				{
					names.put(key, cursor.getString(1));
					if (cursor.getString(2) != null)
					{
						images.put(key, cursor.getString(2));
					}
				}
			}
		}
		catch (Exception e)
		{
			// After a failure the rows collected so far are still published.
			Logger.logException(e);
		}
		// Whole new maps replace the old ones; existing maps are never edited in place.
		ContactCache.nameByNumber = names;
		ContactCache.imageByNumber = images;
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("CONTACT_LOADED_INTENT_FILTER"));
		// stopSelf with this id stops the service only if no newer start has arrived.
		stopSelf(startId);
	}
}
