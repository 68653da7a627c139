// Stand-in for DiscordSRV (not the real plug-in): only the members this project calls.
package github.scarsz.discordsrv.objects.managers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Links between Discord IDs and Minecraft UUIDs, kept in memory.
 */
public class AccountLinkManager {
    /**
     * Memory only here; DiscordSRV itself stores links across restarts.
     */
    private final Map<String, UUID> links = new ConcurrentHashMap<>();

    public void link(String discordId, UUID uuid) {
        links.put(discordId, uuid);
    }

    public Map<String, UUID> getLinkedAccounts() {
        return new LinkedHashMap<>(links);
    }

    public String getDiscordIdFromCache(UUID uuid) {
        return links.entrySet().stream().filter(e -> e.getValue().equals(uuid))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    public UUID getUuidFromCache(String discordId) {
        return links.get(discordId);
    }
}
