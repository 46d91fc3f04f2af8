// Stand-in for the sibling plug-in, which is not to be had here: see the README.
package stubs.pluginhost;

import com.atlassian.whisper.plugin.api.HashCalculator;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

/**
 * The instance hash is a SHA-256 hex digest of the server id; a user's, of the instance hash and
 * the user name.
 */
public class DigestHashCalculator implements HashCalculator {

    private final String serverId;

    public DigestHashCalculator(String serverId) {
        this.serverId = serverId;
    }

    @Override
    public String calculateUserHash(String userName) {
        return sha256Hex(calculateInstanceHash() + ":" + userName);
    }

    @Override
    public String calculateInstanceHash() {
        return sha256Hex(serverId);
    }

    private static String sha256Hex(String text) {
        return Hashing.sha256().hashString(text, StandardCharsets.UTF_8).toString();
    }
}
