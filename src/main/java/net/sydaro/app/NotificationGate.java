package net.sydaro.app;

/**
 * Decide se notificacoes nativas aparecem: com o app em primeiro plano a WebView mostra chamadas
 * e mensagens, salvo mensagens na tela de Mensagens.
 */
final class NotificationGate {
    private static volatile boolean appInForeground;
    private static volatile boolean onMessagesScreen;

    private NotificationGate() {}

    static void setAppInForeground(boolean foreground) {
        appInForeground = foreground;
    }

    static boolean isAppInForeground() {
        return appInForeground;
    }

    static void setOnMessagesScreen(boolean onMessages) {
        onMessagesScreen = onMessages;
    }

    static boolean shouldShowIncomingCallNotification() {
        return !appInForeground;
    }

    static boolean shouldShowIncomingNotification() {
        return !appInForeground || onMessagesScreen;
    }
}
