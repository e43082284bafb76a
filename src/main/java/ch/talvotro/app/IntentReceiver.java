/*
 * Broadcast receiver that accepts intents and does nothing with any of them.
 */
package ch.talvotro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
	
}
