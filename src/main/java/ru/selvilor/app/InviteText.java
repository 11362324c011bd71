/*
 * Turns an invitation URL into human-readable message text. kind validates the URL and classifies
 * it by path. app and download map that kind to an app title and a download link, which format and
 * sms combine into a long or short message.
 */
package ru.selvilor.app;

import java.net.URI;

/** Самодостаточный текст: скачивание, проверка официальной ссылки и вход. */
final class InviteText {
    private static final String HOST = "app.example";
    static String kind(String value){
        try {
            URI uri = URI.create(value);
            String path = uri.getPath();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || !HOST.equalsIgnoreCase(uri.getHost())
                    || uri.getUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443)
                    || uri.getQuery() != null || uri.getFragment() != null) throw new IllegalArgumentException();
            if (path.matches("/i/team/[A-Za-z0-9_-]+")) return "team";
            if (path.matches("/i/client/[A-Za-z0-9_-]+")) return "client";
            if (path.matches("/link/i/[A-Za-z0-9_-]+")) return "link";
        } catch (Exception ignored) {}
        throw new IllegalArgumentException("Некорректная ссылка приглашения");
    }
    static String app(String kind){return "team".equals(kind)?"Маяк Команда":"link".equals(kind)?"Маяк Связь":"Маяк";}
    static String download(String kind){return "link".equals(kind)?"https://"+HOST+"/link/":"https://"+HOST+"/#"+kind;}
    static String format(String value,String name){ String kind=kind(value); return "Приглашение в «"+app(kind)+"»"+(name==null||name.trim().isEmpty()?"":"\n"+name.trim())
            +"\n\n1. Скачайте и установите приложение:\n"+download(kind)
            +"\n\n2. Нажмите ссылку приглашения — вход в приложение:\n"+value
            +"\n\nЛогин и PIN вводить не нужно. После установки вернитесь к этому сообщению и нажмите вторую ссылку. Приглашение одноразовое."; }
    /**
     * The "link" kind gets a two-line text. Otherwise the login line appears only when both name
     * and pin are non-empty, so the invite is always numbered 3.
     */
    static String sms(String value,String name,String pin){String kind=kind(value);if("link".equals(kind))return "1 App "+download(kind)+"\n"+(name!=null&&!name.isEmpty()?name+"\n":"")+"2 "+value;String m="1 Install: "+download(kind)+"\n";if(name!=null&&!name.isEmpty()&&pin!=null&&!pin.isEmpty())m+="2 Login: "+name+" PIN: "+pin+"\n";return m+"3 Invite: "+value;}
}
