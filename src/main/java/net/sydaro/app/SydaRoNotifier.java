/*
 * Forwards message notifications to MessageNotificationCenter and returns an int id derived from
 * the thread id. The five-argument overload uses thread 0.
 */
package net.sydaro.app;

import android.content.Context;

public final class SydaRoNotifier {
  public static final String CHANNEL_MESSAGES = "sydaro_messages_v5";
  public static final String CHANNEL_SERVICE = "sydaro_service";

  private SydaRoNotifier() {
  }

  public static int show(Context context, String title, String body, String url, String icon) {
    return show(context, 0L, title, body, url, icon);
  }

  public static int show(
      Context context,
      long threadId,
      String title,
      String body,
      String url,
      String icon
  ) {
    MessageNotificationCenter.onMessage(context, threadId, title, body, url, icon);
    // Positive threads map into 12000..51999. For example, thread 45123 gives 45123 % 40000 +
    // 12000 = 17123. Thread 0 or below gives 12001.
    return threadId > 0 ? (int) (threadId % 40000) + 12000 : 12001;
  }
}
