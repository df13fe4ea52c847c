// Stand-in for the AppConsent SDK's configuration.
package com.fenmelio.appconsentv3.ui.model;

public class ACConfiguration {
    final boolean forceApplyGDPR;
    final boolean fullScreenMode;

    ACConfiguration(boolean forceApplyGDPR, boolean fullScreenMode) {
        this.forceApplyGDPR = forceApplyGDPR;
        this.fullScreenMode = fullScreenMode;
    }

    public static class Builder {
        private boolean forceApplyGDPR;
        private boolean fullScreenMode;

        public Builder setForceApplyGDPR(boolean force) {
            forceApplyGDPR = force;
            return this;
        }

        public Builder setFullScreenMode(boolean fullScreen) {
            fullScreenMode = fullScreen;
            return this;
        }

        public ACConfiguration build() {
            return new ACConfiguration(forceApplyGDPR, fullScreenMode);
        }
    }
}
