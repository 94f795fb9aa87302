// Stand-in for the TakePhoto library's LubanOptions (jph takephoto, not served). The app reads only
// the original image path, so the stand-in makes no compressed copy and keeps no limits.
package com.jph.takephoto.model;

public class LubanOptions {
    public static class Builder {
        public Builder setGear(int gear) {
            return this;
        }

        public Builder setMaxHeight(int h) {
            return this;
        }

        public Builder setMaxWidth(int w) {
            return this;
        }

        public Builder setMaxSize(int size) {
            return this;
        }

        public LubanOptions create() {
            return new LubanOptions();
        }
    }
}
