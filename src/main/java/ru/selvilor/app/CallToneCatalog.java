/*
 * Keeps the catalog of call ringtones as two parallel arrays, the chosen id stored in shared
 * preferences from Api.prefs under the key "call_ringtone", and the mapping from an id to a
 * display name or a playable Uri. Name lookups go through indexOf, so a missing or unknown id
 * resolves to the first entry, the system tone.
 */
package ru.selvilor.app;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

final class CallToneCatalog {

    private CallToneCatalog() {
    }

    static final String SYSTEM = "system";

    /**
     * Index-aligned with NAMES: entry i of each array describes the same tone, so both must keep
     * the same length and order. Entry 0 is the fallback that indexOf returns.
     */
    static final String[] IDS = {
            "system",
            "poly_green_pulse",
            "poly_city_lights",
            "poly_night_drive",
            "poly_crystal_run",
            "poly_digital_waltz",
            "poly_metro_2003",
            "poly_neon_bell",
            "poly_aurora16",
            "classic_fur_elise",
            "classic_turkish_march",
            "classic_eine_kleine",
            "classic_beethoven5",
            "classic_vivaldi_spring",
            "classic_swan_lake",
            "classic_bach_toccata",
            "classic_hungarian5",
            "classic_cancan",
            "classic_blue_danube",
            "custom"
    };

    static final String[] NAMES = {
            "Системная мелодия телефона",
            "Green Pulse 16",
            "City Lights",
            "Night Drive",
            "Crystal Run",
            "Digital Waltz",
            "Metro 2003",
            "Neon Bell",
            "Aurora 16",
            "Бетховен · К Элизе",
            "Моцарт · Турецкий марш",
            "Моцарт · Маленькая ночная серенада",
            "Бетховен · Симфония №5",
            "Вивальди · Весна",
            "Чайковский · Лебединое озеро",
            "Бах · Токката ре минор",
            "Брамс · Венгерский танец №5",
            "Оффенбах · Канкан",
            "Штраус · На прекрасном голубом Дунае",
            "Своя мелодия с телефона"
    };

    /**
     * Linear search over IDS. Null or an id not in IDS yields 0, so the result is always a valid
     * index into NAMES.
     */
    static int indexOf(String id) {
        if (id == null) return 0;
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return i;
        return 0;
    }

    static String current(Context c) {
        return Api.prefs(c).getString("call_ringtone", SYSTEM);
    }

    static String label(Context c) {
        return NAMES[indexOf(current(c))];
    }

    /**
     * Stores the id as given. A value not in IDS still reads back through label as the system
     * tone's name.
     */
    static void save(Context c, String id) {
        Api.prefs(c).edit().putString("call_ringtone", id).apply();
    }

    static Uri uri(Context c, String id) {
        if (id == null || SYSTEM.equals(id)) return Settings.System.DEFAULT_RINGTONE_URI;
        return Uri.parse("android.resource://" + c.getPackageName() + "/raw/ring_" + id);
    }
}
