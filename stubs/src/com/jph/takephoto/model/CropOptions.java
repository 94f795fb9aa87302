// Stand-in for the TakePhoto library's CropOptions (jph takephoto, not served): output size of the crop step.
package com.jph.takephoto.model;

public class CropOptions {
    int outputX, outputY;

    public int getOutputX() {
        return outputX;
    }

    public int getOutputY() {
        return outputY;
    }

    public static class Builder {
        private final CropOptions options = new CropOptions();

        public Builder setOutputX(int x) {
            options.outputX = x;
            return this;
        }

        public Builder setOutputY(int y) {
            options.outputY = y;
            return this;
        }

        // The stand-in always crops through the system crop screen.
        public Builder setWithOwnCrop(boolean own) {
            return this;
        }

        public CropOptions create() {
            return options;
        }
    }
}
