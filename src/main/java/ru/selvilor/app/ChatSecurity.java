package ru.selvilor.app;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** The "how chats are protected" text, and removal of chat files from before epoch 2. */
final class ChatSecurity {
    private ChatSecurity() {}

    /** [title, text] rows for EncryptionInfoActivity; sources are [name, url]. */
    static JSONObject copy(Context context) throws Exception {
        return new JSONObject()
            .put("sections", rows(
                "Что шифруется", "Текст, голосовые, фото, видео и файлы диалогов шифруются на телефоне отправителя и расшифровываются только на устройствах получателей. Сервер хранит и пересылает только зашифрованные данные.",
                "Ключи на каждом устройстве", "У каждого телефона свои ключи. Сообщение шифруется отдельно для каждого устройства собеседника и для других ваших устройств. Закрытые ключи не покидают телефон.",
                "Проверка собеседника", "Первый ключ собеседника запоминается автоматически. Если он сменится, отправка остановится, пока вы не подтвердите новый ключ. Для полной проверки сравните код ключа при встрече.",
                "Что видит сервер", "Сервер видит, кто, кому и когда пишет, размеры вложений и список устройств. Содержание сообщений ему недоступно.",
                "На этом телефоне", "Ключи, очередь отправки и кэш переписки хранятся в файлах, зашифрованных ключом из Android Keystore. Аварийный PIN удаляет их вместе с настройками."))
            .put("migration_sections", rows(
                "Новая версия защиты", "Каждое сообщение теперь запечатано вместе с диалогом, автором и устройством отправителя: подменить его или перенести в другой диалог нельзя.",
                "Что изменилось на телефоне", "Прежние сеансы шифрования и локальные копии старой переписки удалены. Собеседникам со старой версией приложения нужно обновиться."))
            .put("technical_sections", rows(
                "Протокол Signal", "Сеансы устанавливаются по PQXDH: одноразовые ключи X25519 дополнены ключами ML-KEM (Kyber). Дальше сообщения шифруются Double Ratchet, поэтому каждый ключ сообщения используется один раз.",
                "Группы", "Групповые сообщения шифруются ключами отправителя (Sender Keys). Каждое изменение состава группы подписывается, и устройства проверяют подпись перед отправкой и чтением.",
                "Контекст сообщения", "Перед шифрованием к тексту добавляются диалог, номер сообщения, автор, устройство, тип и время. Получатель сверяет их с данными сервера.",
                "Перенос истории", "История на новое устройство передаётся архивом AES-GCM. Ключ архива получается из случайного пароля через PBKDF2-HMAC-SHA-256 (600 000 итераций), а пароль передаётся по каналу Signal.",
                "Локальное хранение", "Файлы на телефоне шифруются AES-256-GCM ключом, который хранится в Android Keystore и не выгружается из него."))
            .put("sources", rows(
                "Signal: PQXDH", "https://signal.org/docs/specifications/pqxdh/",
                "Signal: Double Ratchet", "https://signal.org/docs/specifications/doubleratchet/",
                "libsignal", "https://github.com/signalapp/libsignal",
                "Android Keystore", "https://developer.android.com/privacy-and-security/keystore"));
    }

    private static JSONArray rows(String... pairs) {
        JSONArray out = new JSONArray();
        for (int i = 0; i + 1 < pairs.length; i += 2) out.put(new JSONArray().put(pairs[i]).put(pairs[i + 1]));
        return out;
    }

    /**
     * Removes what chats kept before epoch 2: the plaintext outbox.json (with AtomicFile's .bak and
     * .new) and the encrypted-chat cache named by the owner hash alone, without the realm. Missing
     * files are skipped, so repeated runs change nothing.
     */
    static void cleanFiles(Context context) throws Exception {
        for (String name : new String[]{"outbox.json", "outbox.json.bak", "outbox.json.new"})
            new File(context.getFilesDir(), name).delete();
        String owner = Api.prefs(context).getString("user_id", "");
        if (owner.isEmpty()) return;
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(owner.getBytes(StandardCharsets.UTF_8)))
            hash.append(String.format(Locale.ROOT, "%02x", b & 255));
        delete(new File(new File(context.getCacheDir(), "encrypted-chat"), hash.toString()));
    }

    private static void delete(File file) {
        File[] children = file.isDirectory() ? file.listFiles() : null;
        for (int i = 0; children != null && i < children.length; i++) delete(children[i]);
        file.delete();
    }
}
