package com.fenrifen.ucid.client;

import java.io.Serializable;

/**
 * 用户平台验证通过的当前用户，保存在 session 中
 */
public class UserDTO implements Serializable {

	private static final long serialVersionUID = 1L;
	//联系人
	private String contactName;
	//用户名
	private String user;
	private String email;
	private String mobile;
	private Integer subjectId;
	private String uuid;
	//所属
	private String owner;
	//级别
	private Integer level;
	//公司名称
	private String companyName;
	private Integer ext;

	public UserDTO(String contactName, String user, String email, String mobile, Integer subjectId, String uuid,
			String owner, Integer level, String companyName, Integer ext) {
		this.contactName = contactName;
		this.user = user;
		this.email = email;
		this.mobile = mobile;
		this.subjectId = subjectId;
		this.uuid = uuid;
		this.owner = owner;
		this.level = level;
		this.companyName = companyName;
		this.ext = ext;
	}

	public String getContactName() {
		return contactName;
	}

	public String getUser() {
		return user;
	}

	public String getEmail() {
		return email;
	}

	public String getMobile() {
		return mobile;
	}

	public Integer getSubjectId() {
		return subjectId;
	}

	public String getUuid() {
		return uuid;
	}

	public String getOwner() {
		return owner;
	}

	public Integer getLevel() {
		return level;
	}

	public String getCompanyName() {
		return companyName;
	}

	public Integer getExt() {
		return ext;
	}
}
