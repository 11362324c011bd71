/*
 * Maps settings sections between stable ids, their Russian display titles and the id that each
 * named settings block belongs to.
 */
package ru.selvilor.app;

public final class SettingsSections {
    /**
     * The known section ids, in a fixed order.
     */
    public static final String[] IDS = new String[] {
            "account", "appearance", "sound", "phone", "privacy", "maps", "diagnostics"
    };

    private SettingsSections() {}

    public static String label(String id) {
        switch (id) {
            case "account": return "Аккаунт";
            case "appearance": return "Оформление";
            case "sound": return "Звуки и сообщения";
            case "phone": return "Звонки и уведомления";
            case "privacy": return "Защита приложения";
            case "maps": return "Карты и геопозиция";
            // Any id not listed above, including unknown ones, gets the diagnostics title.
            default: return "Диагностика";
        }
    }

    /**
     * Assigns a settings block, named by its Russian heading, to a section id, and several
     * headings can share one id. For example, "Офлайн-карты" gives maps. Headings not listed fall
     * into diagnostics.
     */
    public static String category(String section) {
        switch (section) {
            case "Разрешения":
            case "Главный экран":
            case "Фоновая строка и значок":
            case "Работа при блокировке":
            case "Входящие звонки":
            case "Доставка в фоне":
            case "Фоновый значок":
                return "phone";
            case "Сообщения и уведомления":
            case "Звуки сообщений и звонков":
            case "Мелодии и сигналы":
            case "Громкая тревога":
                return "sound";
            case "Офлайн-карты":
                return "maps";
            case "Защита приложения":
                return "privacy";
            case "Аккаунт":
                return "account";
            case "Дежурство": return "work";
            case "Оформление": return "appearance";
            case "Обновления": return "updates";
            default: return "diagnostics";
        }
    }
}
