/*
 * Shows a paged list of news for the area stored in the cache, loading page 1 on start, on
 * pull-to-refresh and on the reload button, and later pages on load-more. Both loaders post the
 * same parameters to the news list address and pass the reply to handleNews, which appends the
 * items and decides from nextStatus whether more pages may be loaded. The page field holds the
 * last requested page; a refresh resets it and a failed later page steps it back. Tapping an item
 * opens its page in a web screen.
 */
package com.bs.flt.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bs.flt.R;
import com.bs.flt.adapter.NewsListAdapter;
import com.bs.flt.bill.NewsItem;
import com.bs.flt.base.BaseActivity;
import com.bs.flt.base.error.HttpError;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.net.ResponseCallback;
import com.bs.flt.base.view.LoadView;
import com.bs.flt.base.view.XListView;
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.payment.CacheManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 新闻
 *
 */
@ContentView(R.layout.activity_news)
public class NewsActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        XListView.OnXListViewListener {

    @ViewInject(R.id.news_listview)
    private XListView listView;

    @ViewInject(R.id.news_loadview)
    private LoadView loadView;

    private List<NewsItem> newsList;
    private NewsListAdapter adapter;

    private CacheManager prefs;
    /**
     * Read once in onCreate from the cache key AREA and sent with every request.
     */
    private String area;
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = CacheManager.get(this);
        area = prefs.getAsString("AREA");

        newsList = new ArrayList<NewsItem>();
        adapter = new NewsListAdapter(this, newsList);
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        listView.setDividerHeight(0);
        listView.setVerticalScrollBarEnabled(false);
        listView.setOnItemClickListener(this);

        // Starts the first load, with load-more disabled until a reply says more pages exist.
        onRefresh();
    }

    @Event(value = { R.id.common_head_btn_left, R.id.common_reload_fail })
    private void handleEvent(View view) {
        super.hideKeyboard(view);
        switch (view.getId()) {
            case R.id.common_head_btn_left:// 返回
                onBackPressed();
                break;
            case R.id.common_reload_fail:// 重新加载
                onRefresh();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions run one ahead of newsList indexes, so position 1 opens item 0.
        NewsItem news = newsList.get(position - 1);
        openWebPage(news.getTitle(),
                String.format("%s?news_id=%s", ApiConfig.NEW_PAGE_URL,
                        news.getId()));
    }

    /**
     * 打开web页面
     *
     */
    private void openWebPage(String title, String url) {
        Bundle bundle = new Bundle();
        // Titles longer than 10 characters are cut: a 14-character title becomes its first 10
        // characters plus "...", while a 10-character one is kept whole.
        bundle.putString("title", title.length() > 10 ? title.substring(0, 10) + "..." : title);
        bundle.putString("url", url);
        launchActivity(WebActivity.class, bundle);
    }

    private void loadFirstPage() {
        page = 1;
        Map<String, String> params = new HashMap<>();
        params.put("token", ApiConfig.sessionUserNo);
        params.put("page",String.valueOf(page));
        params.put("type",String.valueOf(2));
        params.put("area",area);
        Log.i("NewsActivity_getNews","getNews:page="+params.get("page")+", area="+area);
        HttpUtil.post(ApiConfig.NEWS_LIST_URL, params, new ResponseCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                handleNews(response);
            }

            @Override
            public void onFailure(HttpError e) {
                // On failure only the loading indicator stops; the list stays as onRefresh left
                // it, empty.
                listView.stopLoading();
            }
        });
    }

    /**
     * The parameter shadows the page field, so the request uses the value passed in, and only the
     * failure callback writes the field.
     */
    private void loadPage(int page) {
        Map<String, String> params = new HashMap<>();
        params.put("token", ApiConfig.sessionUserNo);
        params.put("page",String.valueOf(page));
        params.put("type",String.valueOf(2));
        params.put("area",area);
        Log.i("NewsActivity_getNews","getNews:page="+params.get("page")+", area="+area);
        HttpUtil.post(ApiConfig.NEWS_LIST_URL, params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                handleNews(response);
            }

            @Override
            public void onFailure(HttpError e) {
                // The page was not shown: the next load-more asks for it again.
                NewsActivity.this.page = page - 1;
                // Example: onLoadMore moves page from 2 to 3; if page 3 fails the field goes back
                // to 2, and the next load-more requests 3 again.
                listView.stopLoading();
            }
        });
    }

    private void handleNews(JSONObject response) {
        listView.stopLoading();
        JSONArray dataArray = response.getJSONArray("data");
        // A missing or empty data array shows the no-data view and leaves load-more as it was;
        // items are only ever appended, so a fresh list depends on onRefresh clearing it.
        if( dataArray == null || dataArray.size() == 0) {
            loadView.showNoData();
        } else {
            loadView.hideAll();
            newsList.addAll(JSONObject.parseArray(response.getString("data"), NewsItem.class));
            adapter.notifyDataSetChanged();

            // nextStatus 0 turns load-more off; any other value turns it on.
            if(response.getInteger("nextStatus") == 0) {
                listView.setPullLoadEnable(false);
            } else {
                listView.setPullLoadEnable(true);
            }
        }
    }

    @Override
    public void onRefresh() {
        // The list is emptied and load-more switched off before page 1 is requested, so old items
        // never mix with the new first page.
        newsList.clear();
        adapter.notifyDataSetChanged();
        listView.setPullLoadEnable(false);
        loadFirstPage();
    }

    @Override
    public void onLoadMore() {
        // The page number is advanced before the request is sent, and put back if it fails.
        page++;
        loadPage(page);
    }
}
