/*
 * Turns typed server input into a bare https origin and rejects anything else.
 */
package privatecloud.onestop.camera;

import java.net.URI;

public final class ServerAddress {
    public static String normalize(String value) throws Exception {
        String text = value.trim();
        if (!text.contains("://")) text = "https://" + text;
        while (text.endsWith("/")) text = text.substring(0, text.length() - 1);
        validate(text);
        return text;
    }

    static void validate(String value) throws Exception {
        URI address = new URI(value);
        if (!"https".equals(address.getScheme()) || address.getHost() == null || address.getRawUserInfo() != null || address.getRawQuery() != null || address.getRawFragment() != null || !address.getPath().isEmpty() || !value.equals("https://" + address.getRawAuthority()) || address.getPort() == 0 || address.getPort() > 65535)
            throw new Exception("Enter a server hostname or IP using HTTPS, without a path. Its certificate must be trusted by this phone.");
    }
}
