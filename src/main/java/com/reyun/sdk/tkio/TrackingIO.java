/*
 * Each public tracking call becomes one JSON event, built by send. The event holds a "what" name,
 * the app and channel ids, an optional account, a server-corrected time and a context map. send
 * writes the event to the track table and posts it with the row id, so the handler can match the
 * reply to that row. initWithKeyAndChannelId must run first: it sets the context and ids, asks the
 * server for its time, resends stored rows and sends "install" when needed.
 */
package com.reyun.sdk.tkio;

import android.content.ContentValues;
import android.content.Context;

import com.reyun.common.CommonUtil;
import com.reyun.utils.AppUtil;
import com.reyun.utils.Mysp;
import com.reyun.utils.ReYunDatabaseUtil;
import com.reyun.utils.ReYunHttp;
import com.reyun.utils.ReYunTrackJsonHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends an app's tracking calls to the tracking server. Each event is stored in the track table
 * first; a successful upload deletes the row, and rows left by failures are sent again at init.
 */
public class TrackingIO implements ITrackingIO {
	private static final String TAG = "TrackingIO";
	private Context mContext;
	private String mAppId;
	private String mChannelId;

	@Override
	public void initWithKeyAndChannelId(Context context, String appId, String channelId) {
		mContext = context.getApplicationContext();
		mAppId = appId;
		mChannelId = channelId;
		// The -1 id marks a request that has no stored row.
		ReYunHttp.post("GetTime", new JSONObject(), new ReYunTrackJsonHandler("GetTime", mContext, -1));
		// Resending comes before the install check so that a stored, still unsent "install" is not
		// sent a second time.
		boolean installStored = resendStored();
		// While "isAppIntall" is absent from "trackAppIntall" and no install row is pending, every
		// init sends an install event.
		if (!installStored && Mysp.GetString(mContext, "trackAppIntall", "isAppIntall") == null) {
			send("install", null, null);
		}
	}

	/**
	 * Sends again the rows that failed uploads left in the track table. Answers whether an
	 * "install" row was among them.
	 */
	private boolean resendStored() {
		ReYunDatabaseUtil db = ReYunDatabaseUtil.getInstance(mContext);
		db.open();
		// At most 100 stored rows are resent per init; jsonStr holds them as one JSON array whose
		// indexes line up with idList.
		ReYunDatabaseUtil.QueryData stored = db.queryDataFromTrackWithLimit(100);
		db.close();
		boolean installStored = false;
		if (stored == null) {
			return installStored;
		}
		try {
			JSONArray events = new JSONArray(stored.jsonStr);
			for (int i = 0; i < stored.idList.size(); i++) {
				// A missing or non-object entry is skipped, and its row stays stored.
				JSONObject event = events.optJSONObject(i);
				if (event != null) {
					String what = event.optString("what");
					installStored |= "install".equals(what);
					// A non-numeric id throws, and the catch then abandons the remaining rows.
					long id = Long.parseLong(stored.idList.get(i));
					ReYunHttp.post(what, event, new ReYunTrackJsonHandler(what, mContext, id));
				}
			}
		} catch (Exception e) {
			CommonUtil.printErrLog(TAG, "resend failed: " + e);
		}
		return installStored;
	}

	private void send(String what, String accountID, Map<String, Object> params) {
		// Calls made before init are logged and lost, not stored.
		if (mContext == null) {
			CommonUtil.printErrLog(TAG, what + " dropped: call initWithKeyAndChannelId first");
			return;
		}
		try {
			JSONObject event = new JSONObject();
			event.put("what", what);
			event.put("appid", mAppId);
			event.put("channelid", mChannelId);
			if (accountID != null) {
				event.put("who", accountID);
			}
			event.put("when", AppUtil.GetEventTime(mContext));
			// A null map gives an empty context object.
			event.put("context", params == null ? new JSONObject() : new JSONObject(params));
			ContentValues values = new ContentValues();
			values.put("what", what);
			// The whole event is stored as UTF-8 bytes so that it can be sent again unchanged.
			values.put("value", event.toString().getBytes("UTF-8"));
			values.put("priority", 0);
			ReYunDatabaseUtil db = ReYunDatabaseUtil.getInstance(mContext);
			db.open();
			long id = db.insertToTrack(values);
			db.close();
			ReYunHttp.post(what, event, new ReYunTrackJsonHandler(what, mContext, id));
		} catch (Exception e) {
			CommonUtil.printErrLog(TAG, what + " failed: " + e);
		}
	}

	private static Map<String, Object> payment(String transactionID, String category,
			String paymentType, float amount) {
		// The four payment fields form the context of both paymentStart and payment events.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("transactionid", transactionID);
		params.put("category", category);
		params.put("paymenttype", paymentType);
		params.put("amount", amount);
		return params;
	}

	@Override
	public void setRegisterWithAccountID(String accountID) {
		send("register", accountID, null);
	}

	@Override
	public void setLoginSuccessBusiness(String accountID) {
		send("loggedin", accountID, null);
	}

	@Override
	public void setProfile(String accountID, Map<String, Object> properties) {
		send("profile", accountID, properties);
	}

	@Override
	public void setEvent(String categoryName, Map<String, Object> params) {
		// Params are copied so the caller's map is left unchanged; "category" is put last and
		// overrides any "category" key in params.
		Map<String, Object> context = new HashMap<String, Object>();
		if (params != null) {
			context.putAll(params);
		}
		context.put("category", categoryName);
		send("event", null, context);
	}

	@Override
	public void setPaymentStart(String transactionID, String category, String paymentType, float amount) {
		send("paymentStart", null, payment(transactionID, category, paymentType, amount));
	}

	@Override
	public void setPayment(String transactionID, String category, String paymentType, float amount) {
		send("payment", null, payment(transactionID, category, paymentType, amount));
	}
}
