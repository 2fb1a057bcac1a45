// Stand-in for the OpenVPN client library (de.blinkt.openvpn), which no registry serves: reads an
// OpenVPN config (options, quoted arguments and inline <name> blocks) and fills a profile from
// the options it takes; the others are listed as unsupported.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigParser {

    public static final String INLINE_TAG = "[[INLINE]]";
    private static final List<String> TAKEN_OPTIONS =
            Arrays.asList("client", "dev", "remote", "port", "proto", "ca", "auth-user-pass");
    private static final Pattern ARGUMENT = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    /**
     * Each option's arguments; an option given twice keeps its last arguments.
     */
    private final Map<String, List<String>> options = new LinkedHashMap<>();

    public void parseConfig(Reader reader) throws IOException {
        BufferedReader br = new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("<") && line.endsWith(">")) {
                String name = line.substring(1, line.length() - 1);
                String end = "</" + name + ">";
                StringBuilder body = new StringBuilder();
                while ((line = br.readLine()) != null && !line.trim().equals(end)) {
                    body.append(line).append('\n');
                }
                if (line == null) {
                    throw new IOException("No " + end + " for <" + name + ">");
                }
                options.put(name, Arrays.asList(INLINE_TAG + body));
            } else {
                List<String> words = new ArrayList<>();
                Matcher m = ARGUMENT.matcher(line);
                while (m.find()) {
                    words.add(m.group(1) != null ? m.group(1) : m.group(2));
                }
                options.put(words.get(0), words.subList(1, words.size()));
            }
        }
    }

    public void fillVpnProfile(VpnProfile profile) {
        List<String> port = options.get("port");
        if (port != null && !port.isEmpty()) {
            profile.mServerPort = port.get(0);
        }
        List<String> proto = options.get("proto");
        if (proto != null && !proto.isEmpty()) {
            profile.mUseUdp = proto.get(0).equals("udp");
        }
        // Here only the last remote line counts, because the map keeps one entry per option; the
        // OpenVPN library instead turns each remote line into a connection entry of its own.
        List<String> remote = options.get("remote");
        if (remote != null && !remote.isEmpty()) {
            profile.mServerName = remote.get(0);
            if (remote.size() > 1) {
                profile.mServerPort = remote.get(1);
            }
            if (remote.size() > 2) {
                profile.mUseUdp = remote.get(2).equals("udp");
            }
        }
        List<String> ca = options.get("ca");
        if (ca != null && !ca.isEmpty()) {
            profile.mCaFilename = ca.get(0);
        }
        // Only an inline block gives the credentials; "auth-user-pass [file]" leaves them to the
        // caller.
        List<String> auth = options.get("auth-user-pass");
        if (auth != null && !auth.isEmpty() && auth.get(0).startsWith(INLINE_TAG)) {
            String[] lines = auth.get(0).substring(INLINE_TAG.length()).split("\n");
            if (lines.length >= 2) {
                profile.mUsername = lines[0];
                profile.mPassword = lines[1];
            }
        }
    }

    public String[] getUnsupportedOptionsList() {
        List<String> unsupported = new ArrayList<>();
        for (String option : options.keySet()) {
            if (!TAKEN_OPTIONS.contains(option)) {
                unsupported.add(option);
            }
        }
        return unsupported.toArray(new String[0]);
    }
}
