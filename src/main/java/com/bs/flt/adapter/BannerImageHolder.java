/*
 * Banner page holder for the convenientbanner library: createView makes an ImageView that
 * stretches to fill, and UpdateUI fills it from an AdInfo. A non-zero local drawable resource is
 * shown directly. Otherwise the default ad image is shown, and a remote load replaces it when an
 * image URL is present.
 */
package com.bs.flt.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bigkoo.convenientbanner.holder.Holder;
import com.bs.flt.R;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.util.FormatUtils;
import com.bs.flt.bill.AdInfo;

public class BannerImageHolder implements Holder<AdInfo> {
    /**
     * Set by createView, so UpdateUI relies on createView having run first on the same holder.
     */
    private ImageView imageView;

    @Override
    public View createView(Context context) {
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;
    }

    @Override
    public void UpdateUI(Context context, int position, AdInfo data) {
        if(data.getRes()!=0)
            imageView.setImageResource(data.getRes());
        else{
            imageView.setImageResource(R.drawable.default_ad);
            if(!FormatUtils.isEmptyOrNull(data.getImgUrl())) {
                HttpUtil.bindImage(imageView,data.getImgUrl());
            }
        }
    }
}
