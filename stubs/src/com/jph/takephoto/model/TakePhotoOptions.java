// Stand-in for the TakePhoto library's TakePhotoOptions (jph takephoto, not served). The stand-in
// always picks through the system screens and returns the files as they were written.
package com.jph.takephoto.model;

public class TakePhotoOptions {
    public static class Builder {
        public Builder setWithOwnGallery(boolean own) {
            return this;
        }

        public Builder setCorrectImage(boolean correct) {
            return this;
        }

        public TakePhotoOptions create() {
            return new TakePhotoOptions();
        }
    }
}
