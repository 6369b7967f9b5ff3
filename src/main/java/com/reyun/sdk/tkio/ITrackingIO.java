package com.reyun.sdk.tkio;

import android.content.Context;

import java.util.Map;

/**
 * Only initWithKeyAndChannelId receives a Context; none of the other methods here are given one.
 */
public interface ITrackingIO {

	/**
	 * 
	 * @param appId
	 *            此应用标识
	 * @param channelId
	 *            推广渠道标识，指应用分发、传播的渠道，用于表示媒介来源或渠道
	 */
	void initWithKeyAndChannelId(Context context, String appId, String channelId);

	/**
	 * 
	 * @param accountID
	 *            游戏注册用户ID
	 */
	void setRegisterWithAccountID(String accountID);

	void setLoginSuccessBusiness(String accountID);

	void setProfile(String accountID, Map<String, Object> properties);

	/**
	 * 跟踪游戏事件方法
	 * 
	 * @param categoryName
	 *            游戏事件种类
	 * @param params
	 *            参数列表
	 */
	void setEvent(String categoryName, Map<String, Object> params);

	/**
	 * Takes the same four arguments as setPayment, with the amount also passed as a float.
	 */
	void setPaymentStart(String transactionID, String category,
			String paymentType, float amount);

	/**
	 * 
	 * @param transactionID
	 *            交易id
	 * @param category
	 *            商品种类
	 * @param paymentType
	 *            支付使用渠道
	 * @param amount
	 *            货币账单金额
	 */
	void setPayment(String transactionID, String category, String paymentType,
			float amount);
}
