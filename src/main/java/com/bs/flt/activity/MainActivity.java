/*
 * Hosts three fragment pages in a swipeable pager kept in step with a group of radio tabs:
 * choosing a tab moves the pager, and swiping checks the matching tab. Creation also registers an
 * HTTP error handler that opens the login screen for certain error codes, and stores a Bluetooth
 * client on the application class. Back presses use a two-press window to exit, and activity
 * results go first to the share library and then to the visible fragment.
 */
package com.bs.flt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;

import com.bs.flt.BsApplication;
import com.bs.flt.R;
import com.bs.flt.adapter.MainAdapter;
import com.bs.flt.base.BaseActivity;
import com.bs.flt.base.error.HttpError;
import com.bs.flt.base.net.ErrorHandler;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.util.LogUtils;
import com.bs.flt.base.view.MainViewPager;
import com.bs.flt.fragment.MainFragment;
import com.bs.flt.fragment.MsgFragment;
import com.bs.flt.fragment.MyFragment;
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.payment.AppUtils;
import com.welrator.bsitblesdk.BleClient;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_main)
public class MainActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
        RadioGroup.OnCheckedChangeListener {

    @ViewInject(R.id.main_pager)
    private MainViewPager pager;

    @ViewInject(R.id.main_tab)
    private RadioGroup tabGroup;

    private MainAdapter adapter;
    /**
     * Time in milliseconds of the last back press that showed the exit hint; 0 means none yet, so
     * the first press always shows it.
     */
    private long lastBackTime = 0;
    private final int exitInterval = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order here fixes page indexes 0, 1 and 2, which must match the order of the radio
        // buttons in the tab group.
        List<Fragment> list = new ArrayList<>();
        list.add(new MainFragment());
        list.add(new MsgFragment());
        list.add(new MyFragment());

        adapter = new MainAdapter(getSupportFragmentManager(), list);
        pager.setAdapter(adapter);
        // A limit equal to the page count keeps all three fragments alive while the user moves
        // between pages.
        pager.setOffscreenPageLimit(list.size());
        pager.setOnPageChangeListener(this);
        tabGroup.setOnCheckedChangeListener(this);
        // Checking the first tab fires onCheckedChanged, which puts the pager on page 0.
        tabGroup.check(tabGroup.getChildAt(0).getId());

        HttpUtil.setGlobalErrorHandler(new ErrorHandler() {
            @Override
            public void onError(HttpError error) {
                // Only these four codes redirect to login; any other error passes through this
                // handler with no action.
                if ("B37008".equals(error.getCode())
                        || "LOGIN_001".equals(error.getCode()) || "B37006".equals(error.getCode())
                        || "B32018".equals(error.getCode())) {
                    openActivityWithAnim(LoginActivity.class);
                }
            }
        });

        //蓝牙功能
        BsApplication.bleManager = BleClient.getInstance(this);
    }


    @Override
    public void onBackPressed() {
        // Example: a press at 10000 ms after a long pause shows the hint and stores 10000; a
        // second press at 11500 ms is 1500 ms later, within 2000, so the app exits; a press at
        // 12500 ms instead would show the hint again.
        if (System.currentTimeMillis() - lastBackTime > exitInterval) {
            showToast("再按一次退出程序");
            lastBackTime = System.currentTimeMillis();
        } else {
            exitApp();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Maps the checked button to its position among the group's children, so the group must
        // hold only the tab buttons, in page order.
        pager.setCurrentItem(tabGroup.indexOfChild(findViewById(checkedId)));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // A swipe to page n checks the nth child of the tab group.
        tabGroup.check(tabGroup.getChildAt(position).getId());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);

        // Only the fragment on the visible page sees the result; fragments on the other pages are
        // not told.
        adapter.getItem(pager.getCurrentItem()).onActivityResult(requestCode, resultCode, data);
    }

    public void showHomeTab() {
        pager.setCurrentItem(0);
    }

    /**
     * Closes this activity and then ends the whole process.
     */
    private void exitApp() {
        finish();
        System.exit(0);
    }

    public void share() {
        // The text and the follow text are the same share message with the session organisation
        // user number inserted in hex form; the link points at the download address.
        new ShareAction(this).withTitle(AppUtils.getStringResource(this, R.string.app_name))
                .withText(String.format(AppUtils.getStringResource(this, R.string.share_info), AppUtils.toHexId(ApiConfig.sessionOrgUserNo)))
                .withFollow(String.format(AppUtils.getStringResource(this, R.string.share_info), AppUtils.toHexId(ApiConfig.sessionOrgUserNo)))
                .withTargetUrl(ApiConfig.DOWNLOAD_URL)
                .withMedia(new com.umeng.socialize.media.UMImage(this, R.drawable.ic_launcher))
                .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE,
                        SHARE_MEDIA.SINA).setCallback(shareListener).open();
    }

    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            LogUtils.logDebug("platform" + platform);
            showToast(AppUtils.getPlatformName(platform) + " 分享成功啦");
        }
        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            showToast(AppUtils.getPlatformName(platform) + " 分享失败啦");
            if (t != null) {
                LogUtils.logDebug("throw:" + t.getMessage());
            }
        }
        @Override
        public void onCancel(SHARE_MEDIA platform) {
            showToast(AppUtils.getPlatformName(platform) + " 分享取消了");
        }
    };
}
