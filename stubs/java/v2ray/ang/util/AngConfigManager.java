// Stand-in for the ray client's AngConfigManager (a Kotlin object): counts the share links in a
// text and keeps them, in memory, under their subscription id.
package v2ray.ang.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AngConfigManager {

    public static final AngConfigManager INSTANCE = new AngConfigManager();

    private static final String[] SCHEMES = {"vless://", "vmess://", "trojan://", "ss://"};
    private static final Map<String, List<String>> SERVERS = new LinkedHashMap<>();

    private AngConfigManager() {
    }

    public synchronized int importBatchConfig(String text, String subscriptionId, boolean append) {
        List<String> links = new ArrayList<>();
        if (text != null) {
            for (String line : text.split("\n")) {
                String link = line.trim();
                // Only lines that begin with one of these four schemes are counted, and they are
                // kept as raw text, whereas the ray client parses each link into a stored server
                // profile.
                for (String scheme : SCHEMES) {
                    if (link.startsWith(scheme)) {
                        links.add(link);
                        break;
                    }
                }
            }
        }
        if (!append) {
            SERVERS.remove(subscriptionId);
        }
        if (!links.isEmpty()) {
            SERVERS.computeIfAbsent(subscriptionId, id -> new ArrayList<>()).addAll(links);
        }
        return links.size();
    }

    // All stored links, in import order.
    public synchronized List<String> getServers() {
        List<String> all = new ArrayList<>();
        for (List<String> links : SERVERS.values()) {
            all.addAll(links);
        }
        return all;
    }

    public synchronized void removeAllServers() {
        SERVERS.clear();
    }
}
