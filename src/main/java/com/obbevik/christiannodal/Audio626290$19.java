package com.obbevik.christiannodal;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio626290$19
  implements Runnable
{
  final Audio626290 this$0;
  
  Audio626290$19(Audio626290 paramAudio626290)
  {
    this$0 = paramAudio626290;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
