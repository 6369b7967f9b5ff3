/*
 * Handles the server reply for one tracking request, tagged by an event name and an optional
 * stored row id. On success it applies event-specific side effects and deletes that row from the
 * track table; on failure it only logs.
 */
package com.reyun.utils;

import android.content.Context;

import com.reyun.common.CommonUtil;

import org.json.JSONObject;

public class ReYunTrackJsonHandler implements ReYunHttp.IReYunHttpListener {
	private Context mContext;
	private static final String TAG = "TrackingIO";
	/**
	 * -1 means the request has no stored track row, so nothing is deleted on success.
	 */
	private long mId=-1;
	private String mWhat="";
	
	public ReYunTrackJsonHandler(String what, Context context, long id) {
	    mContext =  context;
		mWhat = what;
		mId = id;
		
		}


	@Override
	public void onSuccess(int statusCode, JSONObject response) {
				
		 if (!CommonUtil.isNullOrEmpty(mWhat)) {
					// Only GetTime and install get extra handling; other names go straight to the
					// log and the delete.
					if ("GetTime".equals(mWhat)) {//获取服务器上的时间戳。
						AppUtil.GetTime(response, mContext);//设置时间差。
					}else if ("install".equals(mWhat))
					{//安装事件上报成功后，记录已安装标记。
						Mysp.AddString(mContext, "trackAppIntall", "isAppIntall", "intalled");
					}
				CommonUtil.printLog(TAG,"========Request SUCCESS========"+" event["+mWhat+"]"+response);
				//如果数据库中有数据，提交到服务器之后删除数据库的数据。				
				if(mId>=0)
				{					
					ReYunDatabaseUtil databaseUtil = ReYunDatabaseUtil
							.getInstance(mContext);
					// Open and close bracket the delete so the shared database open counter stays
					// balanced.
					databaseUtil.open();
					databaseUtil.deleteFromTrackById(String.valueOf(mId));	
					databaseUtil.close();
				}
			} 
		
	}

	@Override
	public void onFailure(Throwable error, String content) {
		
		// Nothing is deleted here, so a failed request's track row remains for a later query.
		if (content != null && !content.equals("")) {	
			if (!CommonUtil.isNullOrEmpty(mWhat)) {
				CommonUtil.printLog(TAG,"********Request FAILED********"+" event["+mWhat+"]");
			} 
		}
	}
	

}
