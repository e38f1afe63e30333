/*
 * A broadcast receiver that accepts any intent it is given and does nothing with it.
 */
package com.mivorio.dev442089.app508799;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

  public SoundboardIntentReceiver() {
  }

  @Override
  public void onReceive(Context context, Intent intent) {
  }
}
