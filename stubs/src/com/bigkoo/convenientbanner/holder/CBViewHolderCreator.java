// Stand-in for bigkoo ConvenientBanner's CBViewHolderCreator (not served): makes one Holder a page.
package com.bigkoo.convenientbanner.holder;

public interface CBViewHolderCreator {
    Object createHolder();
}
