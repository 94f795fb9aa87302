/*
 * Shows four full-screen onboarding images in a non-looping banner. Each page sets its own tint
 * colour, and the finish button appears only on the last page. Tapping finish stores a completion
 * flag in preferences, opens MainActivity and closes this screen.
 */
package com.bs.flt.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;
import com.bs.flt.R;
import com.bs.flt.base.BaseActivityFox;
import com.bs.flt.payment.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 引导页
 */
@ContentView(R.layout.activity_guide)
public class GuideActivity extends BaseActivityFox implements ViewPager.OnPageChangeListener {

    /**
     * Written as true when the guide is finished; nothing in this class reads it.
     */
    private static final String FINISH_GUIDE_KEY = "SHARE_FINISH_GUIDE";

    @ViewInject(R.id.guide_pager)
    private ConvenientBanner pager;
    @ViewInject(R.id.guide_finish)
    private Button finishButton;

    /**
     * List order is page order, so index 0 to 3 here matches the cases in onPageSelected.
     */
    private List<Integer> guideImages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        guideImages.add(R.drawable.guide1);
        guideImages.add(R.drawable.guide2);
        guideImages.add(R.drawable.guide3);
        guideImages.add(R.drawable.guide4);

        // Looping is off, so the fourth page is a real end and the finish button is only reached
        // by swiping forward.
        pager.setCanLoop(false);
        pager.setPages(new CBViewHolderCreator() {
            @Override
            public Object createHolder() {
                return new ImageHolder();
            }
        }, guideImages);

        pager.setPageIndicator(new int[]{R.drawable.ic_page_indicator, R.drawable.ic_page_indicator_focused});
        pager.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);

        // Page changes drive both the tint and the finish button's visibility.
        pager.setOnPageChangeListener(this);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The first page is tinted here because showing the initial page does not go through
        // onPageSelected.
        applyTintColor(R.color.c_guide1);
    }

    @Event(value = {R.id.guide_finish})
    private void handleEvent(View view) {
        super.hideKeyboard(view);
        switch (view.getId()) {
            case R.id.guide_finish:
                // The flag is stored before navigating, and finish() removes the guide so Back
                // does not return to it.
                AppUtils.putBooleanPref(this, FINISH_GUIDE_KEY, true);
                openNextActivity(MainActivity.class);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Only the last position shows the finish button; adding a fifth image would need its own
        // case, or it falls to default and keeps the previous state.
        switch (position) {
            case 0:
                finishButton.setVisibility(View.GONE);
                applyTintColor(R.color.c_guide1);
                break;
            case 1:
                finishButton.setVisibility(View.GONE);
                applyTintColor(R.color.c_guide2);
                break;
            case 2:
                finishButton.setVisibility(View.GONE);
                applyTintColor(R.color.c_guide3);
                break;
            case 3:
                finishButton.setVisibility(View.VISIBLE);
                applyTintColor(R.color.c_guide4);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Each holder keeps the one ImageView it created, so UpdateUI must run on a holder whose
     * createView has already run.
     */
    private class ImageHolder implements Holder<Integer> {

        private ImageView imageView;

        @Override
        public View createView(Context context) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            return imageView;
        }

        @Override
        public void UpdateUI(Context context, int position, Integer data) {
            // The list entries are drawable resource ids, passed straight to the view.
            imageView.setImageResource(data);
        }
    }
}
