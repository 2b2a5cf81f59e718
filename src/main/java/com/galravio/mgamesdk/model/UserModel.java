/*
 * Two string fields, result and userid, parsed from account-related replies.
 */
package com.galravio.mgamesdk.model;

/**
 * 登录、注册、短信等接口的返回
 */
public class UserModel {
    public String result;
    public String userid;
}
