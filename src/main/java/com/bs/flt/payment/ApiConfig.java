/*
 * Holds the endpoint URLs the app calls, each built by joining one of two base URLs with a fixed
 * path. It also holds process-wide mutable state such as session identifiers, flags and the RSA
 * key strings. The final String constants are compile-time constants, so other classes compile
 * their values in and must be rebuilt when a value here changes. The non-final statics act as
 * shared globals: any class can read or reassign them, and RsaSigner reads the two key fields on
 * every sign or verify call.
 */
package com.bs.flt.payment;

/**
 * Api URL常量
 */
public class ApiConfig {


    /**
     * Two-element array shared by the whole process, with both entries starting at zero. It is
     * neither final nor copied, so callers can replace the array or write its elements, and every
     * reader sees the change.
     */
    public static double[] COORDINATES = {0, 0};

    /**
     * Base for most endpoints below; each derived constant is this base followed by a relative
     * path, e.g. AUTHORIZE_URL becomes this string plus icpay/buzz/open/authorize.do. The trailing
     * slash is required because none of the paths start with one.
     */
    public static final String OPEN_BASE_URL = "https://portal.transitcard.example/Open/";
    /**
     * Second base, used by the app-version, notify, order and pay-finish queries and by the
     * bankcardmanage paths further down.
     */
    public static final String EPAY_BTS_BASE_URL = "https://portal.transitcard.example/EPayBts/";
    /**
     * Holds the same string as OPEN_BASE_URL but is a separate constant; every derived URL here is
     * built from OPEN_BASE_URL, so changing this one alone changes none of them.
     */
    public static final String OPEN_SERVER_URL = "https://portal.transitcard.example/Open/";

    /**
     * Concatenated at compile time; this group and the bankcardmanage group resolve under the
     * EPayBts base, while the others use the Open base.
     */
    public static final String APP_VERSION_URL = EPAY_BTS_BASE_URL + "bts/buzz/appquery/getAppVer.json";
    public static final String NOTIFY_LIST_URL = EPAY_BTS_BASE_URL + "bts/buzz/appquery/getNotifyList.json";
    public static final String ORDER_INFO_URL = EPAY_BTS_BASE_URL + "bts/buzz/appquery/getOrderInfo.json";
    public static final String PAY_FINISH_URL = EPAY_BTS_BASE_URL + "bts/icpay/icpayorder/isPayFinish.json";
    /**
     * The .do or .json suffix is part of each constant, so callers add only query strings or
     * bodies, never an extension.
     */
    public static final String AUTHORIZE_URL = OPEN_BASE_URL + "icpay/buzz/open/authorize.do";
    public static final String OPEN_REG_URL = OPEN_BASE_URL + "icpay/buzz/open/reg.do";
    public static final String USER_INFO_URL = OPEN_BASE_URL + "icpay/buzz/open/getUserInfo.json";
    public static final String USER_INFO_PAGE_URL = OPEN_BASE_URL + "icpay/buzz/open/getUserInfoPage.do";
    public static final String BIND_CARD_URL = OPEN_BASE_URL + "icpay/buzz/open/bindCard.json";
    public static final String UNBIND_CARD_URL = OPEN_BASE_URL + "icpay/buzz/open/unBindCard.json";
    public static final String CARD_LIST_URL = OPEN_BASE_URL + "icpay/buzz/open/getCardList.json";
    public static final String CARD_RECHARGE_URL = OPEN_BASE_URL + "icpay/buzz/open/cardRecharge.do";
    public static final String RECHARGE_LIST_URL = OPEN_BASE_URL + "icpay/buzz/open/rechargeList.do";

    /**
     * The creditload paths sit under the Open base, unlike the bts/icpay paths that go to the
     * EPayBts base.
     */
    public static final String CREDIT_LOAD_INIT_URL = OPEN_BASE_URL + "icpay/buzz/creditload/loadInit.json";
    public static final String CREDIT_LOAD_URL = OPEN_BASE_URL + "icpay/buzz/creditload/load.json";
    public static final String LOAD_FINISH_URL = OPEN_BASE_URL + "icpay/buzz/creditload/loadFinish.json";

    public static final String APP_AUTH_URL = OPEN_BASE_URL + "icpay/buzz/open/appAuth.do";
    public static final String THIRD_AUTH_URL = OPEN_BASE_URL + "icpay/buzz/open/thirdAuth.do";

    public static final String QUERY_ADS_URL = OPEN_BASE_URL + "icpay/buzz/appquery/queryAds.json";
    public static final String QUERY_APPS_URL = OPEN_BASE_URL + "icpay/buzz/appquery/queryApps.json";

    public static final String AUTO_LOGIN_URL = OPEN_BASE_URL + "icpay/buzz/appquery/autoLogin.json";
    public static final String LOGOUT_URL = OPEN_BASE_URL + "icpay/buzz/appquery/logout.json";

    public static final String BILL_URL = OPEN_BASE_URL + "icpay/buzz/appquery/getBill.json";
    public static final String PAY_ORDER_URL = OPEN_BASE_URL + "icpay/buzz/recharge/payOrder.json";

    /**
     * Static page addressed directly under the Open base, without the icpay or portal path
     * segments.
     */
    public static final String AGREEMENT_URL = OPEN_BASE_URL + "agreement.html";
    /**
     * Absolute URL that depends on neither base, so changing OPEN_BASE_URL or EPAY_BTS_BASE_URL
     * leaves it and APP_DOWNLOAD_URL untouched.
     */
    public static final String SHARE_URL = "https://yuntu.amap.com/share/jiYfEb";
    public static final String APP_DOWNLOAD_URL = "https://download.appvendor.example/index.php?dat=cm91dGU9ZG8vYWN0L2Rvd25sb2Fk";

    /**
     * Three issuer ID queries sharing the appquery path; they differ only in the file name.
     */
    public static final String OFF_ISSUER_IDS_URL = OPEN_BASE_URL + "icpay/buzz/appquery/offIssuerIDs.json";
    public static final String HCE_ISSUER_IDS_URL = OPEN_BASE_URL + "icpay/buzz/appquery/hceIssuerIDs.json";
    public static final String AUTH_ISSUER_IDS_URL = OPEN_BASE_URL + "icpay/buzz/appquery/authIssuerIDs.json";

    public static final String QUERY_USER_INFO_URL = OPEN_BASE_URL + "icpay/buzz/appquery/queryUserInfo.json";

    public static final String FEEDBACK_LIST_URL = OPEN_BASE_URL + "portal/feedback/list.do";
    /**
     * Bank card management calls go to the EPayBts base under the bts/icpay/bankcardmanage prefix.
     */
    public static final String BANKCARD_SEND_SMS_URL = EPAY_BTS_BASE_URL + "bts/icpay/bankcardmanage/sendSmsCode.json";
    public static final String DEPOSIT_BANKS_URL = EPAY_BTS_BASE_URL + "bts/icpay/bankcardmanage/depositBanks.json";
    public static final String BANKS_URL = EPAY_BTS_BASE_URL + "bts/icpay/bankcardmanage/banks.json";
    public static final String BANK_CARD_LIST_URL = EPAY_BTS_BASE_URL + "bts/icpay/bankcardmanage/bankCardList.json";
    public static final String BIND_BANK_CARD_URL = EPAY_BTS_BASE_URL + "bts/icpay/bankcardmanage/bindBankCard.json";
    public static final String UNBIND_BANK_CARD_URL = EPAY_BTS_BASE_URL + "bts/icpay/bankcardmanage/unbindBankCard.json";

    /**
     * Same string as NEWS_PAGE_URL below; both point at queryNewsByPage.json and must be changed
     * together to stay equal.
     */
    public static final String NEWS_LIST_URL = OPEN_BASE_URL + "icpay/buzz/appquery/queryNewsByPage.json";
    public static final String LOADING_IMAGE_URL = OPEN_BASE_URL + "icpay/buzz/appquery/getLoadingImgByArea.json";
    public static final String RECHARGE_LIMIT_URL = OPEN_BASE_URL + "icpay/buzz/appquery/rechargeLimit.json";

    public static final String WAIT_WRITE_URL = OPEN_BASE_URL + "icpay/buzz/appquery/waitWrite.json";
    public static final String IGNORE_WRITE_URL = OPEN_BASE_URL + "icpay/buzz/appquery/ignoreWrite.json";
    public static final String UPDATE_PWD_URL = OPEN_BASE_URL + "icpay/buzz/appquery/updatePwd.json";

    public static final String MY_APPS_URL = OPEN_BASE_URL + "icpay/buzz/appquery/getMyApps.json";
    public static final String SAVE_MY_APPS_URL = OPEN_BASE_URL + "icpay/buzz/appquery/saveMyApps.json";

    public static final String NEWS_PAGE_URL = OPEN_BASE_URL + "icpay/buzz/appquery/queryNewsByPage.json";
    /**
     * Differs from NEWS_PAGE_URL in both file name and suffix, ending in .do rather than .json.
     */
    public static final String NEW_PAGE_URL = OPEN_BASE_URL + "icpay/buzz/appquery/getNewPage.do";
    public static final String DOWNLOAD_URL = OPEN_BASE_URL + "icpay/buzz/appquery/download.do";

    /**
     * Account login, registration and password reset paths live under portal/ rather than
     * icpay/buzz/.
     */
    public static final String CHECK_IMG_URL = OPEN_BASE_URL + "portal/userlogin/getCheckImg.json";
    public static final String LOGIN_URL = OPEN_BASE_URL + "portal/userlogin/login.json";
    public static final String REG_URL = OPEN_BASE_URL + "portal/userreg/reg.json";
    public static final String RESET_LOGIN_PWD_URL = OPEN_BASE_URL + "portal/userreset/resetLoginPwd.json";

    /**
     * Eight openlogin operations sharing one prefix; each constant differs only in its trailing
     * file name.
     */
    public static final String OPEN_LOGIN_SEND_SMS_URL = OPEN_BASE_URL + "portal/openlogin/sendSmsCode.json";
    public static final String OPEN_LOGIN_CHECK_SMS_URL = OPEN_BASE_URL + "portal/openlogin/checkSmsCode.json";
    public static final String OPEN_LOGIN_BIND_URL = OPEN_BASE_URL + "portal/openlogin/bind.json";
    public static final String OPEN_LOGIN_REG_URL = OPEN_BASE_URL + "portal/openlogin/reg.json";
    public static final String OPEN_LOGIN_URL = OPEN_BASE_URL + "portal/openlogin/login.json";
    public static final String OPEN_LOGIN_QUERY_URL = OPEN_BASE_URL + "portal/openlogin/query.json";
    public static final String OPEN_LOGIN_LIST_URL = OPEN_BASE_URL + "portal/openlogin/list.json";
    public static final String OPEN_LOGIN_UNBIND_URL = OPEN_BASE_URL + "portal/openlogin/unbind.json";

    /**
     * Real-name authentication group; the image getter ends in .do while the others end in .json.
     */
    public static final String UPLOAD_AUTH_IMG_URL = OPEN_BASE_URL + "icpay/buzz/realnameauth/uploadAuthImg.json";
    public static final String REAL_NAME_AUTH_URL = OPEN_BASE_URL + "icpay/buzz/realnameauth/realNameAuth.json";
    public static final String QUERY_AUTH_URL = OPEN_BASE_URL + "icpay/buzz/realnameauth/queryAuth.json";
    public static final String REAL_AUTH_IMG_URL = OPEN_BASE_URL + "icpay/buzz/realnameauth/getRealAuthImg.do";

    public static final String NOTIFY_LOGIN_URL = OPEN_BASE_URL + "icpay/buzz/appquery/notifyLogin.do";
    /**
     * These three are .jsp pages under portal/notify, unlike NOTIFY_LOGIN_URL, which is an
     * appquery .do path.
     */
    public static final String NOTIFY_USER_URL = OPEN_BASE_URL + "portal/notify/notifyUser.jsp";
    public static final String NOTIFY_REG_URL = OPEN_BASE_URL + "portal/notify/notifyReg.jsp";
    public static final String NOTIFY_RECHARGE_URL = OPEN_BASE_URL + "portal/notify/notifyRecharge.jsp";

    public static final String SPRING_PAGE_URL = OPEN_BASE_URL + "portal/wap/pages/spring.jsp";

    /**
     * Compile-time constant, so code that uses it gets the value compiled in.
     */
    public static final String API_VERSION_1 = "V01";


    public static final String CARD_TYPE_IC = "IC";

    /**
     * Read by RsaSigner.signParams on every call, which Base64-decodes it and parses it as a
     * PKCS#8 RSA private key. The field is not final, so assigning a new string changes the key
     * used by later signatures; a string that does not parse makes signing throw.
     */
    public static String PRIVATE_KEY = "b469df99e0c7eda1df9170f1f8eec6b47d5acfd3289dd4f3fe83743f7cf619107980b50bbc8a824239b2ae07132ee3017c9b0db1844bc1eb5768095edd99562c8ae2e78a835cede6020ee400af7db3e016bc41944afe200beeaa3e22d44b9e3c765380aee88d8154036d1f65f034ad823c6d5cc517b1749d8b2e2c46430206a5a25a2ae60c3624a48a532d66a6c5883e969bfd68799e548384b4b7ee2b662965a8d95f07d6d24b2ac505dadb0666b03357d08e2bae7588d0caf15e05bc6bd8fc9b2efb83923ca4a0c1a70beb18186b136b2ab2943462873958079dbdaae9db01601d7ed8654cdc8f852ad4baa23464f3b6a5b773e8c46876bbc317be385c250c9cab28f1e5df3ea2ffb5b82e31a04d0def36ed12a1e8065e0c813e59d9621bf70d3c1b0e5f98efe9b02173373ca8f8e47f176af64ba85be348e6d19911f332a38a7b2fc7da423cc0babbff52e434ee947d48deac2c5ad75e8d10f75eb24100afd9c55372bcf218798f630c746d22ab92ae0e727aefb8372304678ceef0a95b521971017076d3f174bb06f605b213eefee62ec0ea9dffc4a419d86a33e02e49c68aaf3692b4e2392520de97c78cf1b0438f908138c50013908f2c13405753b3297f848064bbf9708c159ff8fb95a4ceeb1e2cfdb6d0e718b024c4a540eaacc4c9cc2ff51d19a94d24cc4d1aefb5f585432d8967d55b98ad8bcf17d0612f9dc8634960fd00425960e81d19428250c743b9472e5dc9419f8ba51568607f4601d0df476f323d1556d0139414cb0ae1ea4b52a9542289863934c4b82313436ccb40a7f459c2694018aa999b0c183637af86706da505235fbb4b2163aa8ebad43e46cf7111f2aabe2f3792b0b00a3d62302b49db4952391a8012158678699c1f51f7bacd3db3b341714e720c5c7cd403fcf186323cf35fcc4fe89f146a3196dacdc90974be79e058d4fe8d1583adf4149ab2d491f2aac3e33720a97408133ba142fd0dc8608b291ef65a2a21fc15d01e659967793ce3dca7faa797f24a791d807923d987bd5ffef8401df048710ee4392718f312f72dcdbf3adda2d9af9a4c46dafeb086e4f4f2a56e7b7dc3dea414e9ee84c5ab26a3ea234b38e4b8f8b5f84738ce31689dd55aa11e37e1c12db579af982f3f398d76f465cefc19b7262f4bde0f0a64a669170a2a5076642596dd2944d6efb2dc79dd67a1bdd76f";
    /**
     * Read by RsaSigner on every verification, which Base64-decodes it and parses it as an X.509
     * RSA public key. If it does not parse, verification returns false rather than throwing.
     */
    public static String PUBLIC_KEY = "51653adbc0057fb0b9a2e460fe4abb6230d08b564d7d8230f10aacc0f104f512cb3fe6c476d2455858fb54def760f28f43e636c1771063acc3bda32855414dadda86db8a01e65261ea8d1e3977139f0454c5191187ef13eec3142e9a760a1ad4cb852e1f5f654976b6e062e20e3e86a8ff608bb512f2f2cee00d2b7e9b7785145f836f293c2632a706c20e366aef754463d66242e8e8406815494479bc59e9a94dc89f2e8c2f415eac8335a04d47d07fbaf34713e8a1a6a14d8976a6abe4b9c074fee0f8ef6957c28fbbf8680128976a78741732b8a37dc52b1f94a8b1a2dfc0";

    /**
     * Non-final, so it can be reassigned at runtime; readers get whatever value was last stored.
     */
    public static String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

    public static final String DEFAULT_CODE = "10000000";

    /**
     * Session fields start null, except currentCity, which starts empty; readers must handle null
     * until some code assigns them. An empty currentCity passed to BankData.getCityCode matches no
     * city name and yields the default code 01523990.
     */
    public static String hceRechargeCardNo;
    public static String currentCity = "";
    public static String payPlatformNo;
    public static String pushClientId;
    public static String sessionCardNo;

    /**
     * Two user numbers kept as separate fields; nothing here keeps them in step, so each must be
     * set on its own.
     */
    public static String sessionUserNo;
    public static String sessionOrgUserNo;

    /**
     * USER_INFO_KEY is final, while the two keys below are plain statics; reassigning them would
     * make later reads and writes use a different key name.
     */
    public static final String USER_INFO_KEY = "user_info";
    public static String USER_NO_KEY = "USERNO";
    public static String LOGIN_TOKEN_KEY = "LOGINTOKEN";
    /**
     * Both flags start false and keep that value until assigned; nothing here derives them from
     * the session fields above.
     */
    public static boolean loginFlag2 = false;
    public static boolean realNameVerified = false;
    public static String sessionUserName;
    public static String sessionPhone;

    /**
     * Compile-time constant, like API_VERSION_1 and CARD_TYPE_IC.
     */
    public static final String CHANNEL_WAP = "WAP";
}
