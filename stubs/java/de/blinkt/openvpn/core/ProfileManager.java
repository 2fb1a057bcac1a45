// Stand-in for the OpenVPN client library (de.blinkt.openvpn), which no registry serves: keeps the
// VPN profiles, saves each to a file of its own and their list to preferences, and loads them
// again on the first getInstance.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProfileManager {

    private static final String PREFS_NAME = "VPNList";
    private static final String PROFILE_UUIDS = "vpnlist";
    private static ProfileManager instance;

    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            instance.loadProfiles(context);
        }
        return instance;
    }

    private void loadProfiles(Context context) {
        for (String uuid : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getStringSet(PROFILE_UUIDS, Collections.<String>emptySet())) {
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(uuid + ".vp"))) {
                profiles.put(uuid, (VpnProfile) in.readObject());
            } catch (IOException | ClassNotFoundException e) {
                // A profile file that can't be read is left out.
            }
        }
    }

    public VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (profile.mName.equals(name)) {
                return profile;
            }
        }
        return null;
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.mUuid.toString(), profile);
    }

    public void saveProfile(Context context, VpnProfile profile) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(profile.mUuid + ".vp", Context.MODE_PRIVATE))) {
            out.writeObject(profile);
        }
    }

    public void saveProfileList(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putStringSet(PROFILE_UUIDS, new HashSet<>(profiles.keySet())).apply();
    }
}
