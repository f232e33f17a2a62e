/*
 * Plain data holder for one device's channel binding: channel and request ids, the owning user id,
 * bind time, logout flag, last activity time and two further ids, all kept as unvalidated Strings
 * with getters and setters.
 */
package com.fenrifen.ucid.client;

public class ChannelDTO {
	private String channelId;
	
	public String getChannelId() {
		return channelId;
	}
	
	/**
	 * The fields read here are declared at the end of the class; methods may refer to fields
	 * declared later.
	 */
	public String getDevice_id() {
		return device_id;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	public String getBaidu_userId() {
		return baidu_userId;
	}

	public void setBaidu_userId(String baidu_userId) {
		this.baidu_userId = baidu_userId;
	}

	private String requestId;
	
	public String getRequestId() {
		return requestId;
	}
	
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
	
	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}
	//设备对应的用户Id
	private String userId;
	
	public String getUserId() {
		return userId;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
	//设备绑定到APPS的时间
	private String bindTime;
	
	public String getBindTime() {
		return bindTime;
	}
	
	public void setBindTime(String bindTime) {
		this.bindTime = bindTime;
	}
	
	//已退出登录
	private String islogout;
	
	/**
	 * Kept as text, not a boolean; no set of allowed values is enforced.
	 */
	public String getIslogout() {
		return islogout;
	}
	
	public void setIslogout(String islogout) {
		this.islogout = islogout;
	}
	
	/**
	 * Stored as a String with no format imposed.
	 */
	private String lastActiveTime;
	//最后一次活动的时间
	public String getLastActiveTime() {
		return lastActiveTime;
	}
	
	public void setLastActiveTime(String lastActiveTime) {
		this.lastActiveTime = lastActiveTime;
	}
	//百度UID
	private String baidu_userId;
	//百度设备id
	private String device_id;
}
