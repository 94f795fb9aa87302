/*
 * Runs the real-name verification screen. On creation it fills the city spinner with a placeholder
 * and two fixed entries, then asks the server for the user's stored verification record and for
 * the server's city list. The record callback decrypts and masks the ID number and name, shows the
 * stored ID photos, locks the city, and sets the screen to read-only or editable by status. Each
 * photo button stores its slot in pictureType and opens a camera or gallery sheet. Each picked
 * image is uploaded, and the returned image name goes into the matching ImageView's tag, which
 * submitAuth later posts with the typed fields.
 */
package com.bs.flt.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bs.flt.R;
import com.bs.flt.base.PhotoActivity;
import com.bs.flt.base.error.HttpError;
import com.bs.flt.base.error.PhotoPickConfig;
import com.bs.flt.base.callback.AlertItemListener;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.net.ResponseCallback;
import com.bs.flt.base.util.FormatUtils;
import com.bs.flt.base.util.LogUtils;
import com.bs.flt.base.view.AlertView;
import com.bs.flt.base.view.HeadView;
import com.bs.flt.base.view.InputView;
import com.bs.flt.base.view.LoadingDialog;
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.payment.AppUtils;
import com.bs.flt.payment.Base64Util;
import com.bs.flt.payment.BankData;
import com.bs.flt.payment.TripleDesUtil;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 实名认证Activity
 */
@ContentView(R.layout.activity_auth)
public class AuthActivity extends PhotoActivity {
    /**
     * submitAuth is triggered by this header's right button (common_head_btn_right), and the
     * button is hidden once the record is pending or approved.
     */
    @ViewInject(R.id.auth_head)
    private HeadView headView;

    @ViewInject(R.id.sp_city)
    private Spinner sp_city;

    /**
     * After loadAuthInfo this field holds a masked ID, not the real one; submitAuth accepts only
     * input of exactly 18 characters.
     */
    @ViewInject(R.id.auth_id)
    private InputView et_id;    // 认证ID
    @ViewInject(R.id.auth_name)
    private InputView et_name;  // 认证NAME

    /**
     * Each photo view's tag holds the server-side image name, not a URL; submitAuth sends the tags
     * as img1 to img3, so a tag is null until a record load or an upload fills it.
     */
    @ViewInject(R.id.auth_img_front)
    private ImageView img_front;        // 正面
    @ViewInject(R.id.auth_img_back)
    private ImageView img_back;         // 反面
    @ViewInject(R.id.auth_img_holder)
    private ImageView img_holder;       // 手持

    @ViewInject(R.id.auth_t_info)
    private TextView t_info;            // 状态说明

    @ViewInject(R.id.auth_btn_front)
    private Button btn_front;           // 正面操作按钮
    @ViewInject(R.id.auth_btn_back)
    private Button btn_back;            // 反面操作按钮
    @ViewInject(R.id.auth_btn_holder)
    private Button btn_holder;          // 手持操作按钮

    /**
     * This dialog is shared by every request on the screen, both as the loading indicator and for
     * warnings.
     */
    private LoadingDialog loadingDialog;   //提示框

    //拍照或者图库辅助类
    private PhotoPickConfig photoPickConfig;

    /**
     * Set by showPictureSheet before the picker opens and read again by uploadImage, both for
     * archivesCode and when the upload response arrives. The slot that gets updated is therefore
     * the one from the latest button press.
     */
    private int pictureType;            // 照片类型
    /**
     * The values 1 to 3 double as the archivesCode sent with an upload and as the suffix of the
     * IMGn key read from its response.
     */
    private final int frontType = 1;
    private final int backType = 2;
    private final int holderType = 3;
    private ArrayAdapter<String> cityAdapter;
    /**
     * This list backs cityAdapter, and index 0 is always the placeholder. loadCities refills this
     * same list in place, so the adapter keeps pointing at it.
     */
    private List<String> citys = new ArrayList<String>();
    /**
     * Maps a city display name to the server's memo for it. It stays empty until loadCities
     * succeeds, so until then a selection shows no toast.
     */
    private Map<String, String> cityMemos = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingDialog = new LoadingDialog(this);
        // 照片选择器
        photoPickConfig = new PhotoPickConfig("flt");

        // The placeholder goes first so that submitAuth can detect that no city was chosen by
        // comparing the selected text.
        citys.add("请选择地市");
        citys.add("漳州");
        citys.add("南平");

        cityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, citys);
        // 设置下拉列表的风格
        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_city.setAdapter(cityAdapter);
        sp_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The memo is looked up by the selected display name and shown only when it is
                // non-empty. This also runs for programmatic selections, such as the one made in
                // loadAuthInfo.
                String memo = cityMemos.get(sp_city.getSelectedItem());
                if (!FormatUtils.isEmptyOrNull(memo)) {
                    showToast(memo);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // 加载认证信息
        loadAuthInfo();

        // Both requests are in flight together with no fixed response order. The city lookup in
        // loadAuthInfo searches citys as it stands when its own response arrives.
        loadCities();
    }

    @Event({R.id.auth_btn_front, R.id.auth_btn_back, R.id.auth_btn_holder
            , R.id.common_head_btn_left, R.id.common_head_btn_right})
    private void handleEvent(View view) {
        // The keyboard is hidden before any action so it does not cover the sheet or the dialogs.
        super.hideKeyboard(view);
        switch (view.getId()) {
            case R.id.common_head_btn_left:  // 主导航栏->返回按钮
                onBackPressed();
                break;
            case R.id.common_head_btn_right: // 主导航栏->提交按钮
                submitAuth();
                break;
            case R.id.auth_btn_front:        // 上传正面照片
                showPictureSheet(frontType);
                break;
            case R.id.auth_btn_back:         // 上传反面照片
                showPictureSheet(backType);
                break;
            case R.id.auth_btn_holder:       // 上传手持照片
                showPictureSheet(holderType);
                break;
            default:
                break;
        }
    }

    /**
     * 打开图片选择弹层
     *
     * @param pictureType 图片类型
     */
    private void showPictureSheet(int pictureType) {
        // The type must be kept in a field because the picker result comes back through
        // takeSuccess, which carries no slot information.
        this.pictureType = pictureType; //保存图片类型
        new AlertView("上传图片", null, "取消", null,
                new String[]{"拍照", "从相册中选择"}, this, AlertView.Style.ActionSheet,
                new AlertItemListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        // Positions follow the order of the items array, so 0 opens the camera and
                        // 1 opens the gallery; cancel is handled by AlertView itself.
                        switch (position) {
                            case 0:
                                photoPickConfig.capture(getTakePhoto());
                                break;
                            case 1:
                                photoPickConfig.pick(getTakePhoto());
                                break;
                            default:
                                break;
                        }
                    }
                }).show();
    }

    /**
     * 取消选择
     */
    @Override
    public void takeCancel() {
        super.takeCancel();
    }

    /**
     * 选择失败
     */
    @Override
    public void takeFail(TResult result, String msg) {
        super.takeFail(result, msg);
    }

    /**
     * 选择成功
     */
    @Override
    public void takeSuccess(TResult result) {
        super.takeSuccess(result);
        // Every returned image is uploaded under the same pictureType, so with several images the
        // slot ends up with whichever upload response arrives last.
        handleTakenImages(result.getImages());
    }

    /**
     * 选择成功后处理方法
     */
    private void handleTakenImages(ArrayList<TImage> images) {
        for (TImage image : images) {
            LogUtils.logDebug("图片路径:" + image.getOriginalPath());
            // 上传图片
            uploadImage(image.getOriginalPath());
        }
    }

    /**
     * 加载认证信息
     */
    private void loadAuthInfo() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("userID", ApiConfig.sessionOrgUserNo);
        // The query is keyed by the session's org user number; the callback reads fixed upper-case
        // keys from the response.
        HttpUtil.postWithLoading(ApiConfig.QUERY_AUTH_URL, params, loadingDialog, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                String id = response.getString("IDCARD");
                String name = response.getString("IDNAME");
                String front = response.getString("IMG1");
                String back = response.getString("IMG2");
                String holder = response.getString("IMG3");
                String cityID = response.getString("CITYID");
                int status = response.getInteger("AUTHSTATUS");
                // 解密身份证及姓名
                try {
                    // The 3DES key for both fields is the app signature hash from AppUtils.
                    String password = AppUtils.getSignatureHash(getBaseContext());
                    if (!FormatUtils.isEmptyOrNull(id)) {
                        String sourceID = TripleDesUtil.decrypt(id, password);
                        if (!"00000000000000000".equals(sourceID)) {
                            et_id.getInputEdit().setText(FormatUtils.maskMiddle(sourceID)); // 替换中间部分字符
                        }
                    }
                    if (!FormatUtils.isEmptyOrNull(name)) {
                        String sourceName = TripleDesUtil.decrypt(name, password);
                        // Only a masked form of the name is shown; this is why the rejected-status
                        // branch below clears both fields.
                        et_name.getInputEdit().setText(FormatUtils.maskAllButLastTwo(sourceName)); // 替换中间部分字符
                    }
                } catch (Exception ex) {
                    // A decryption failure is only printed. The affected fields stay as they were,
                    // and the photo, city and status handling below still runs.
                    ex.printStackTrace();
                }
                // 展示图片
                if (!FormatUtils.isEmptyOrNull(front)) {
                    // The raw image name is kept in the tag so that a resubmission without a new
                    // upload still sends the existing images.
                    img_front.setTag(front);
                    HttpUtil.bindImage(img_front, buildImageUrl(front));
                }
                if (!FormatUtils.isEmptyOrNull(back)) {
                    img_back.setTag(back);
                    HttpUtil.bindImage(img_back, buildImageUrl(back));
                }
                if (!FormatUtils.isEmptyOrNull(holder)) {
                    img_holder.setTag(holder);
                    HttpUtil.bindImage(img_holder, buildImageUrl(holder));
                }
                // 设置下拉选框默认值
                if (!FormatUtils.isEmptyOrNull(cityID)) {
                    // The server city code is turned into a display name through BankData, and
                    // that name's position in citys becomes the selection.
                    sp_city.setSelection(citys.indexOf(BankData.getCityName(cityID)));
                    sp_city.setEnabled(false);  // 禁用地市选择下拉框
                }
                // 根据认证状态禁用页面操作
                switch (status) {
                    case 0:
                        headView.hideRightButton();
                        // 禁用所有输入框
                        t_info.setText("实名资料已提交，待审核中，请稍后...");
                        t_info.setVisibility(View.VISIBLE);
                        et_id.disableInput();
                        et_name.disableInput();
                        btn_front.setVisibility(View.GONE);
                        btn_back.setVisibility(View.GONE);
                        btn_holder.setVisibility(View.GONE);
                        break;
                    case 1:
                        headView.hideRightButton();
                        // 禁用所有输入框
                        t_info.setText("实名审核已完成！");
                        t_info.setVisibility(View.VISIBLE);
                        et_id.disableInput();
                        et_name.disableInput();
                        btn_front.setVisibility(View.GONE);
                        btn_back.setVisibility(View.GONE);
                        btn_holder.setVisibility(View.GONE);
                        break;
                    case -1:
                        t_info.setText("请认真填写有效实名材料，加快审核流程！");
                        t_info.setVisibility(View.VISIBLE);
                        break;
                    default:
                        t_info.setText("实名资料审核失败，请完善后重新提交审核！");
                        t_info.setVisibility(View.VISIBLE);
                        et_id.getInputEdit().setText("");   // 重新填写，不提交掩码后的值
                        et_name.getInputEdit().setText("");
                        break;
                }
            }

            @Override
            public void onFailure(HttpError error) {
                // The error is shown as code then message; for example, code 500 with message "x"
                // shows "[500]x".
                loadingDialog.showWarning(String.format("[%s]%s", error.getCode(), error.getMessage()));
            }
        });
    }

    /**
     * 提交认证信息
     */
    private void submitAuth() {
        // 输入合规校验
        String city = sp_city.getSelectedItem().toString();// 得到地市选框
        // Compares the selection with the placeholder added at index 0 in onCreate and loadCities.
        if ("请选择地市".equals(city)) {
            loadingDialog.showWarning("请选择地市！");
            return;
        }
        // Only the length is checked, with 18 required; no check-digit or character validation is
        // done.
        if (FormatUtils.isEmptyOrNull(et_id.getInputInfo()) || et_id.getInputInfo().length() != 18) {
            loadingDialog.showWarning("请输入18位身份证号！");
            return;
        }
        if (FormatUtils.isEmptyOrNull(et_name.getInputInfo())) {
            loadingDialog.showWarning("请输入身份证姓名！");
            return;
        }
         // 网络请求参数
        Map params = new HashMap();
        params.put("userID", ApiConfig.sessionOrgUserNo);   // 用户号
        // A null tag still goes into the map; the check below only logs it.
        params.put("img1", img_front.getTag());  // 身份证正面图片
        if (img_front.getTag() == null) {
            LogUtils.logDebug("img_front.getTag() : " + img_front.getTag());
        }

        params.put("img2", img_back.getTag());   // 身份证反面图片
        params.put("img3", img_holder.getTag()); // 身份证手持图片
        // The name is Base64-encoded from the platform default charset bytes, while the ID number
        // is sent as typed.
        String idName = new String(Base64Util.encode(et_name.getInputInfo().getBytes()));   // Base64编码姓名
        params.put("idName", idName);  // 身份证姓名
        params.put("idCard", et_id.getInputInfo());  // 身份证号
        params.put("phoneNum", ApiConfig.sessionPhone); // 手机号码
        // The display name is mapped back to its server code through BankData.
        params.put("cityID", BankData.getCityCode(city)); // 地市编码
        // 发起请求
        HttpUtil.postWithLoading(ApiConfig.REAL_NAME_AUTH_URL, params, loadingDialog, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // On success the screen is put into the same read-only state as status 0 in
                // loadAuthInfo, and the city spinner is also locked.
                loadingDialog.showSuccess("实名资料已提交，待审核中，请稍后...");
                headView.hideRightButton();
                // 禁用所有输入框
                t_info.setText("实名资料已提交，待审核中，请稍后...");
                t_info.setVisibility(View.VISIBLE);
                et_id.disableInput();
                et_name.disableInput();
                sp_city.setEnabled(false);  // 禁用地市选择下拉框
                btn_front.setVisibility(View.GONE);
                btn_back.setVisibility(View.GONE);
                btn_holder.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(HttpError error) {
                // Submit failures are shown as a toast, unlike load failures, which use the
                // dialog.
                showToast(String.format("[%s]%s", error.getCode(), error.getMessage()));
            }
        });
    }

    /**
     * 生成图床链接
     *
     * @param imgName 图片名称
     */
    private String buildImageUrl(String imgName) {
        //拼接处图片url
        String imageUrl = String.format("%s?token=%s&imgName=%s",
                ApiConfig.REAL_AUTH_IMG_URL, ApiConfig.sessionUserNo, imgName);
        // 日志中不输出会话Token
        LogUtils.logDebug("getImgUrl:" + imgName);
        // Example: image name "a.jpg" gives REAL_AUTH_IMG_URL followed by "?token=", the session
        // user number, and "&imgName=a.jpg".
        return imageUrl;
    }

    /**
     * 上传图片
     *
     * @param filePath 图片路径
     */
    private void uploadImage(String filePath) {
        // Builds a multipart POST carrying userID, the slot number as archivesCode, and the picked
        // file.
        final RequestParams params = new RequestParams(ApiConfig.UPLOAD_AUTH_IMG_URL);
        //加入文件
        params.setMultipart(true);
        params.addBodyParameter("userID", ApiConfig.sessionOrgUserNo);
        params.addBodyParameter("archivesCode", String.valueOf(pictureType));
        params.addBodyParameter("imgFile", new File(filePath));
        HttpUtil.postParamsWithLoading(params, loadingDialog, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The response key is built from the current pictureType; for example, a value of
                // 3 reads "IMG3".
                String imgUrl = response.getString(String.format("IMG%d", pictureType));
                switch (pictureType) {
                    case frontType:
                        img_front.setTag(imgUrl);
                        HttpUtil.bindImage(img_front, buildImageUrl(imgUrl));
                        break;
                    case backType:
                        img_back.setTag(imgUrl);
                        HttpUtil.bindImage(img_back, buildImageUrl(imgUrl));
                        break;
                    case holderType:
                        img_holder.setTag(imgUrl);
                        HttpUtil.bindImage(img_holder, buildImageUrl(imgUrl));
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onFailure(HttpError error) {
                // A failed upload is only logged, so the slot keeps its previous tag and image.
                LogUtils.logDebug("error  : " + error.getMessage());
            }
        });
    }

    /**
     * 加载地市
     */
    private void loadCities() {

        HttpUtil.get(ApiConfig.AUTH_ISSUER_IDS_URL, new ResponseCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                // Expects a "data" array of objects, each with NAME and MEMO fields.
                JSONArray cityArray = response.getJSONArray("data");
                // Clearing and then re-adding the placeholder keeps index 0 reserved. A repeated
                // NAME is added to the list twice, but its memo is overwritten.
                citys.clear();
                citys.add("请选择地市");
                for (int i = 0; i < cityArray.size(); i++) {
                    JSONObject object = cityArray.getJSONObject(i);
                    String name = object.getString("NAME");
                    String memo = object.getString("MEMO");
                    citys.add(name);
                    cityMemos.put(name, memo);
                }
                // The adapter is notified because the backing list was changed in place.
                cityAdapter.notifyDataSetChanged();
            }

            // On failure the spinner keeps the placeholder and the two fixed entries added in
            // onCreate.
            @Override
            public void onFailure(HttpError error) {
            }
        });
    }
}
