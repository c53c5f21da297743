/*
 * Mutable record of one account, its fields matching the columns named in USER_COLUMNS one to one.
 * Every field has a plain getter and setter with no checks, so null strings and any numbers are
 * stored as given. Code that reads or writes the user table depends on USER_COLUMNS keeping its
 * order.
 */
package com.valvobex.center.bean;

/**
 * A logged-in account as stored in the local user table. Times are Unix seconds, age 0 means not verified.
 */
public class UserBean {
    /**
     * Columns of the user table, in this order: uid, token, user name, password, nickname, phone,
     * age, avatar url, third-party flag, last login time (s), minutes played, user type (1 visitor).
     */
    public static final String[] USER_COLUMNS = {"uid", "token", "uname", "pwd", "nick_name", "phone",
            "age", "image_url", "is_third", "last_login_time", "logined_time", "user_type"};

    /**
     * Fields are declared in the same order as USER_COLUMNS. uid is a long, so whatever fills it
     * must read that column as a 64-bit value.
     */
    private long uId;
    private String token;
    private String uName;
    private String pwd;
    private String nickName;
    private String phone;
    private int age;
    private String imageUrl;
    /**
     * Stored as a boolean for the is_third column. Converting to and from the table's form is left
     * to the code that reads the table.
     */
    private boolean third;
    private long lastLoginTime;
    /**
     * Whole minutes in an int, while lastLoginTime is in seconds. Convert before comparing or
     * adding them, e.g. 90 minutes is 5400 seconds.
     */
    private int loginedTime;
    private int userType;

    public long getUId() {
        return uId;
    }

    public void setUId(long uId) {
        this.uId = uId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUName() {
        return uName;
    }

    public void setUName(String uName) {
        this.uName = uName;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isThird() {
        return third;
    }

    public void setThird(boolean third) {
        this.third = third;
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public int getLoginedTime() {
        return loginedTime;
    }

    public void setLoginedTime(int loginedTime) {
        this.loginedTime = loginedTime;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    @Override
    public String toString() {
        // Prints every field as name=value in USER_COLUMNS order. A null string appears as the
        // text "null" through string concatenation.
        return "UserBean{" + "uId=" + uId + ", " + "token=" + token + ", " + "uName=" + uName + ", " + "pwd=" + pwd + ", " + "nickName=" + nickName + ", " + "phone=" + phone + ", " + "age=" + age + ", " + "imageUrl=" + imageUrl + ", " + "third=" + third + ", " + "lastLoginTime=" + lastLoginTime + ", " + "loginedTime=" + loginedTime + ", " + "userType=" + userType + "}";
    }
}
