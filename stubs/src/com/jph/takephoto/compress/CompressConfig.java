// Stand-in for the TakePhoto library's CompressConfig (jph takephoto, not served). The app reads only
// the original image path, so the stand-in makes no compressed copy and keeps no limits.
package com.jph.takephoto.compress;

import com.jph.takephoto.model.LubanOptions;

public class CompressConfig {
    public static CompressConfig ofLuban(LubanOptions options) {
        return new CompressConfig();
    }

    public CompressConfig enableReserveRaw(boolean reserveRaw) {
        return this;
    }

    public static class Builder {
        public Builder setMaxSize(int size) {
            return this;
        }

        public Builder setMaxPixel(int pixel) {
            return this;
        }

        public Builder enableReserveRaw(boolean reserveRaw) {
            return this;
        }

        public CompressConfig create() {
            return new CompressConfig();
        }
    }
}
