/*
 * Publishes one long-lived dynamic shortcut per message thread, keyed by shortcutId, for thread
 * notifications to refer to. The shortcut opens MainActivity on the thread's URL.
 */
package net.sydaro.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.app.Person;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

/**
 * Atalho de conversa (long-lived) por thread, ligado as notificacoes de mensagem.
 */
final class ConversationShortcuts {
    private ConversationShortcuts() {}

    static String shortcutId(long threadId) {
        return "thread_" + threadId;
    }

    static void publish(Context context, long threadId, String title, String url, Bitmap avatar) {
        Context app = context.getApplicationContext();
        // A relative path is joined to a fixed base with exactly one slash: "dm/5" and "/dm/5"
        // both become base plus "/dm/5". Anything starting with "http" is used as is.
        String fullUrl = url.startsWith("http")
            ? url
            : "https://www.nuvem.example" + (url.startsWith("/") ? url : "/" + url);
        Intent open = new Intent(app, MainActivity.class);
        open.setAction(Intent.ACTION_VIEW);
        open.setData(Uri.parse(fullUrl));
        IconCompat icon = IconCompat.createWithBitmap(avatar);
        Person person = new Person.Builder()
            .setName(title)
            .setKey("person_" + threadId)
            .setIcon(icon)
            .build();
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(app, shortcutId(threadId))
            .setShortLabel(title)
            .setLongLived(true)
            .setPerson(person)
            .setIcon(icon)
            .setIntent(open)
            .build();
        // pushDynamicShortcut adds the shortcut or updates the one with the same id, so
        // republishing a thread replaces its label, person and icon.
        ShortcutManagerCompat.pushDynamicShortcut(app, shortcut);
    }
}
