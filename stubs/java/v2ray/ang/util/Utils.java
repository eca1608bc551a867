// Stand-in for the ray client's Utils (a Kotlin object): Base64 decoding of subscription text,
// and starting and stopping the ray engine.
package v2ray.ang.util;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import v2ray.ang.service.V2RayVpnService;

public final class Utils {

    public static final Utils INSTANCE = new Utils();

    private Utils() {
    }

    // Standard or URL-safe Base64, padding optional; anything else decodes to "".
    public String decode(String text) {
        if (text == null) {
            return "";
        }
        String compact = text.replaceAll("\\s", "").replace('-', '+').replace('_', '/');
        if (!compact.matches("[A-Za-z0-9+/]*={0,2}")) {
            return "";
        }
        try {
            return new String(Base64.getDecoder().decode(compact.replace("=", "")), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    public boolean startVServiceFromToggle(Context context) {
        return context.startService(new Intent(context, V2RayVpnService.class)) != null;
    }

    public void stopVService(Context context) {
        V2RayVpnService.stopEngine(context);
    }
}
