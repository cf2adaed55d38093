/*
 * Keeps user and app state in one Android SharedPreferences file named "user", behind a lazily
 * created process-wide singleton. getInstance must run first: it opens the file and creates a
 * single shared Editor that every setter reuses. Each getter reads one key and falls back to the
 * matching instance field's initial value when the key is absent. Setters write the key and commit
 * at once, and never touch those fields. A few methods take the key from the caller, so those
 * entries share one key space with the fixed keys.
 */
package com.brivelin.xichangtruck.data;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreference {
	/**
	 * Public and static, so any code can read or replace it; getInstance fills it only while it is
	 * null.
	 */
	public static MyPreference userP;
	/**
	 * Holds the Context from the first getInstance call; later calls keep this one and ignore the
	 * Context they pass.
	 */
	private static Context con;
	private static SharedPreferences sp;
	/**
	 * One Editor, created once and shared by every setter; a put through it becomes durable only
	 * with the commit that follows it.
	 */
	private static SharedPreferences.Editor ed;
	private static String prefsName = "user";
	/**
	 * The instance fields below serve only as read defaults: a getter returns the field's initial
	 * value when its key has never been written. For example, on a fresh install getrCloudToken()
	 * gives "default" and isFirstOpen() gives true.
	 */
	private String token = "";
	private boolean isBind = false;

	private String channelId = "";
	private String noticeUrl = "";
	private String did = "";
	private String account = "";

	private String sessionKey = "";
	private String rCloudToken = "default";
	private String actualOrVirtual = "0";

	private String createNewMsgNum = "0";
	private String historyNewMsgNum = "0";

	private String h5VersionCode = "0";
	private String showTipsValue = "1";

	private boolean isLogin = false;
	private boolean isStartFromIndex = false;
	private boolean isNotice = false;
	private boolean isSetting = false;

	private boolean isInit = false;
	private boolean isFirstOpen = true;
	private boolean isGetUserInfo = false;

	private int tradeIndex = 0;

	private int languageChinese = 0;
	private int languageEnglish = 0;

	private String activityCommentNum;

	private int numOfMyCircles = 0;
	private int numOfFollowing = 0;
	private int notification = 0;
	private String indexApiRequestCount = "0";

	/**
	 * These fields have no initializer and so are null, which means their getters (registered,
	 * stripeToken, desc, sex, birthday, userTags, email, name, headImg, lat, lng) return null
	 * until the key is set.
	 */
	private String registered;
	private String stripeToken;
	private String desc;
	private String sex;
	private String birthday;
	private String userTags;
	private String email;
	private float vip = 0;

	private String uid = "";
	private String name;
	private String headImg;

	private String lat;
	private String lng;

	/**
	 * Private, so getInstance is the only way to obtain an instance.
	 */
	private MyPreference() {

	}

	/**
	 * Only on the first call does this create the instance, open the prefsName file in
	 * MODE_PRIVATE (readable only by this app) and take its editor; every later call returns the
	 * same object unchanged.
	 */
	public static MyPreference getInstance(Context mcontext) {
		if (userP == null) {
			userP = new MyPreference();
			con = mcontext;
			sp = con.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			ed = sp.edit();
		}
		return userP;
	}

	public String getH5VersionCode() {
		return sp.getString("h5VersionCode", h5VersionCode);
	}

	public void setH5VersionCode(String h5VersionCode) {
		ed.putString("h5VersionCode", h5VersionCode);
		// commit writes synchronously on the calling thread and returns once the value is stored;
		// each setter below follows the same put-then-commit pattern.
		ed.commit();
	}

	public String getShowTipsValue() {
		return sp.getString("showTipsValue", showTipsValue);
	}

	public void setShowTipsValue(String showTipsValue) {
		ed.putString("showTipsValue", showTipsValue);
		ed.commit();
	}

	public String getStripeToken() {
		return sp.getString("stripeToken", stripeToken);
	}

	public String getChannelId() {
		return sp.getString("channelId", channelId);
	}

	public void setChannelId(String channelId) {
		ed.putString("channelId", channelId);
		ed.commit();
	}

	public String getNoticeUrl() {
		return sp.getString("noticeUrl", noticeUrl);
	}

	public void setNoticeUrl(String noticeUrl) {
		ed.putString("noticeUrl", noticeUrl);
		ed.commit();
	}

	public int getNotification() {
		return sp.getInt("notification", notification);
	}

	public void setNotification(int notification) {
		ed.putInt("notification", notification);
		ed.commit();
	}

	public int getNumOfMyCircles() {
		return sp.getInt("numOfMyCircles", numOfMyCircles);
	}

	public void setNumOfMyCircles(int numOfMyCircles) {
		ed.putInt("numOfMyCircles", numOfMyCircles);
		ed.commit();
	}

	public int getNumOfFollowing() {
		return sp.getInt("numOfFollowing", numOfFollowing);
	}

	public void setNumOfFollowing(int numOfFollowing) {
		ed.putInt("numOfFollowing", numOfFollowing);
		ed.commit();
	}

	public String getRegistered() {
		return sp.getString("registered", registered);
	}

	public void setRegistered(String registered) {
		ed.putString("registered", registered);
		ed.commit();
	}

	public void setStripeToken(String stripeToken) {
		ed.putString("stripeToken", stripeToken);
		ed.commit();
	}

	/**
	 * The caller supplies the key, so counts for several requests can be stored side by side; a
	 * key that was never written returns "0".
	 */
	public String getIndexApiRequestCount(String key) {
		return sp.getString(key, indexApiRequestCount);
	}

	public void setIndexApiRequestCount(String key, String indexApiRequestCount) {
		ed.putString(key, indexApiRequestCount);
		ed.commit();
	}

	public String getDesc() {
		return sp.getString("desc", desc);
	}

	public void setDesc(String desc) {
		ed.putString("desc", desc);
		ed.commit();
	}

	public String getSex() {
		return sp.getString("sex", sex);
	}

	public void setSex(String sex) {
		ed.putString("sex", sex);
		ed.commit();
	}

	public String getBirthday() {
		return sp.getString("birthday", birthday);
	}

	public void setBirthday(String birthday) {
		ed.putString("birthday", birthday);
		ed.commit();
	}

	public String getUserTags() {
		return sp.getString("userTags", userTags);
	}

	public void setUserTags(String userTags) {
		ed.putString("userTags", userTags);
		ed.commit();
	}

	public String getEmail() {
		return sp.getString("email", email);
	}

	public void setEmail(String email) {
		ed.putString("email", email);
		ed.commit();
	}

	public boolean isFirstOpen() {
		// Reads true until setFirstOpen(false) has been committed.
		return sp.getBoolean("isFirstOpen", isFirstOpen);
	}

	public void setFirstOpen(boolean firstOpen) {
		ed.putBoolean("isFirstOpen", firstOpen);
		ed.commit();
	}

	/**
	 * Reads a caller-named boolean, which is false when absent. Because all keys share one file,
	 * an id equal to a fixed key aliases it: setInitById("isInit", true) makes isInit() return
	 * true.
	 */
	public boolean isInitById(String id) {
		return sp.getBoolean(id, false);
	}

	public void setInitById(String id, boolean isInit) {
		ed.putBoolean(id, isInit);
		ed.commit();
	}

	public boolean isGetUserInfo() {
		return sp.getBoolean("isGetUserInfo", isGetUserInfo);
	}

	public void setGetUserInfo(boolean getUserInfo) {
		ed.putBoolean("isGetUserInfo", getUserInfo);
		ed.commit();
	}

	public String getUid() {
		return sp.getString("uid", uid);
	}

	public void setUid(String uid) {
		ed.putString("uid", uid);
		ed.commit();
	}

	public String getName() {
		return sp.getString("name", name);
	}

	public void setName(String name) {
		ed.putString("name", name);
		ed.commit();
	}

	public String getHeadImg() {
		return sp.getString("headImg", headImg);
	}

	public void setHeadImg(String headImg) {
		ed.putString("headImg", headImg);
		ed.commit();
	}

	public float getVip() {
		return sp.getFloat("vip", vip);
	}

	public void setVip(float vip) {
		ed.putFloat("vip", vip);
		ed.commit();
	}

	public boolean isSetting() {
		return sp.getBoolean("isSetting", isSetting);
	}

	public void setSetting(boolean isSetting) {
		ed.putBoolean("isSetting", isSetting);
		ed.commit();
	}

	public boolean isInit() {
		return sp.getBoolean("isInit", isInit);
	}

	public void setInit(boolean isInit) {
		ed.putBoolean("isInit", isInit);
		ed.commit();
	}

	public int getLanguageChinese() {
		return sp.getInt("languageChinese", languageChinese);
	}

	public void setLanguageChinese(int languageChinese) {
		ed.putInt("languageChinese", languageChinese);
		ed.commit();
	}

	public int getLanguageEnglish() {
		return sp.getInt("languageEnglish", languageEnglish);
	}

	public void setLanguageEnglish(int languageEnglish) {
		ed.putInt("languageEnglish", languageEnglish);
		ed.commit();
	}

	public String getrCloudToken() {
		return sp.getString("rCloudToken", rCloudToken);
	}

	public void setrCloudToken(String rCloudToken) {
		ed.putString("rCloudToken", rCloudToken);
		ed.commit();
	}

	public String getLat() {
		return sp.getString("lat", lat);
	}

	public void setLat(String lat) {
		// Null or empty input is stored as "0", so after setLat("") getLat() returns "0" rather
		// than the null default; a blank string such as " " is stored unchanged.
		if (lat == null || lat.isEmpty()) {
			lat = "0";
		}

		ed.putString("lat", lat);
		ed.commit();
	}

	public String getLng() {
		return sp.getString("lng", lng);
	}

	public void setLng(String lng) {
		// Same rule as setLat: null or empty input becomes "0" before it is written.
		if (lng == null || lng.isEmpty()) {
			lng = "0";
		}
		ed.putString("lng", lng);
		ed.commit();
	}

	public String getCreateNewMsgNum() {
		return sp.getString("createNewMsgNum", createNewMsgNum);
	}

	public void setCreateNewMsgNum(String createNewMsgNum) {
		ed.putString("createNewMsgNum", createNewMsgNum);
		ed.commit();
	}

	public String getHistoryNewMsgNum() {
		return sp.getString("historyNewMsgNum", historyNewMsgNum);
	}

	public void setHistoryNewMsgNum(String historyNewMsgNum) {
		ed.putString("historyNewMsgNum", historyNewMsgNum);
		ed.commit();
	}

	public int getTradeIndex() {
		return sp.getInt("tradeIndex", tradeIndex);
	}

	public void setTradeIndex(int tradeIndex) {
		ed.putInt("tradeIndex", tradeIndex);
		ed.commit();
	}

	public boolean isNotice() {
		return sp.getBoolean("isNotice", isNotice);
	}

	public void setNotice(boolean isNotice) {
		ed.putBoolean("isNotice", isNotice);
		ed.commit();
	}

	public boolean isStartFromIndex() {
		return sp.getBoolean("isStartFromIndex", isStartFromIndex);
	}

	public void setStartFromIndex(boolean isStartFromIndex) {
		ed.putBoolean("isStartFromIndex", isStartFromIndex);
		ed.commit();
	}

	public String getActivityCommentNum(String activityId) {
		// The activity id itself is the key, so the result is "" rather than null when no count is
		// stored for that activity.
		return sp.getString(activityId, "");
	}

	public void setActivityCommentNum(String activityId, String activityCommentNum) {
		ed.putString(activityId, activityCommentNum);
		ed.commit();
	}

	public String getSessionKey() {
		return sp.getString("sessionKey", sessionKey);
	}

	public void setSessionKey(String sessionKey) {
		ed.putString("sessionKey", sessionKey);
		ed.commit();
	}

	public boolean isBind() {
		// The flag is stored under the key "bind", not "isBind", so setBind must use the same key
		// for the two to match.
		return sp.getBoolean("bind", isBind);
	}

	public void setBind(boolean isBind) {
		ed.putBoolean("bind", isBind);
		ed.commit();
	}

	public String getActualOrVirtual() {
		return sp.getString("actualOrVirtual", actualOrVirtual);
	}

	public void setActualOrVirtual(String actualOrVirtual) {
		ed.putString("actualOrVirtual", actualOrVirtual);
		ed.commit();
	}

	/**
	 * Returns "" when no token has been committed, so callers get an empty string instead of null.
	 */
	public String getToken() {
		return sp.getString("token", token);
	}

	public String getAccount() {
		return sp.getString("account", account);
	}

	public void setAccount(String account) {
		ed.putString("account", account);
		ed.commit();
	}

	public void setToken(String token) {
		ed.putString("token", token);
		ed.commit();
	}

	public String getDid() {
		return sp.getString("did", did);
	}

	public void setDid(String did) {
		ed.putString("did", did);
		ed.commit();
	}

	/**
	 * true is logined
	 */
	public boolean isLogin() {
		// Reads false until setLogin(true) has been committed.
		return sp.getBoolean("isLogin", isLogin);
	}

	/**
	 * true is logined
	 */
	public void setLogin(boolean isLogin) {
		ed.putBoolean("isLogin", isLogin);
		ed.commit();
	}

	/**
	 * Writes one value, choosing the put method by its runtime type: Boolean, String, Integer or
	 * Float. Any other type, or null, matches no branch, so nothing is put, but commit still runs
	 * and flushes whatever else is pending on the shared editor.
	 */
	private void putData(String fieldName, Object value) {
		if (value instanceof Boolean) {
			ed.putBoolean(fieldName, (Boolean) value);

		} else if (value instanceof String) {
			ed.putString(fieldName, value.toString());

		} else if (value instanceof Integer) {
			ed.putInt(fieldName, (Integer) value);

		} else if (value instanceof Float) {
			ed.putFloat(fieldName, (Float) value);

		}
		ed.commit();

	}

}
