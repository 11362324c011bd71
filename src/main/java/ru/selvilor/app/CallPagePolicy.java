/*
 * Accepts the target only if both URLs use HTTPS and have the same host, ignoring case, and the
 * same effective port. The target must have no user info and a path of the base path plus
 * /console/call.html. Any parse error returns false.
 */
package ru.selvilor.app;

import java.net.URI;

/** Checks that a URL is exactly the bundled call page on the expected HTTPS origin. */
final class CallPagePolicy {
    static boolean matches(String expectedBase, String target) {
        try {
            URI base = URI.create(expectedBase);
            URI url = URI.create(target);
            String path = base.getPath() == null ? "" : base.getPath();
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            return "https".equalsIgnoreCase(base.getScheme())
                    && "https".equalsIgnoreCase(url.getScheme())
                    && base.getHost() != null
                    && base.getHost().equalsIgnoreCase(url.getHost())
                    && port(base) == port(url)
                    && url.getUserInfo() == null
                    && (path + "/console/call.html").equals(url.getPath());
        } catch (Exception bad) {
            return false;
        }
    }

    /**
     * A missing port counts as 443, so an explicit :443 matches an omitted one.
     */
    private static int port(URI uri) { return uri.getPort() < 0 ? 443 : uri.getPort(); }
}
