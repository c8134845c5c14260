// Stand-in for the Cast framework's CastOptions: what the options provider gives CastContext.
package cast;

import java.util.List;

import launch.LaunchSettings;
import util.MediaSettings;

public class CastSettings {
    public static final MediaSettings defaultMediaSettings = new MediaSettings();
    public static final int defaultSessionBehavior = 0, defaultDeviceBehavior = 0;
    private final String receiverApplicationId;

    /**
     * Only the receiver application id is kept and every other argument is dropped, while the real
     * CastOptions keeps them all for its getters.
     */
    public CastSettings(String receiverApplicationId, List<String> namespaces, boolean stopReceiverOnEnd,
            LaunchSettings launch, boolean resumeSavedSession, MediaSettings media, boolean reconnection,
            double volumeDelta, boolean ipv6, boolean outputSwitcher, boolean remoteToLocal, List<String> routeIds,
            boolean sessionTransfer, boolean skipBridging, int sessionBehavior, int deviceBehavior) {
        this.receiverApplicationId = receiverApplicationId;
    }

    public String getReceiverApplicationId() {
        return receiverApplicationId;
    }
}
