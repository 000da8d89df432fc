package com.obbevik.christiannodal;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio626546$19
  implements Runnable
{
  final Audio626546 this$0;
  
  Audio626546$19(Audio626546 paramAudio626546)
  {
    this$0 = paramAudio626546;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
