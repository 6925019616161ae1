/*
 * Holds a member's id, name, email, avatar URL and last-login time, and can travel between
 * components as a Parcelable. getCurrentUser builds an instance from the logged-in session.
 * isTestAccount checks the id against a fixed set of values.
 */
package com.galnovio.wonderfie.member.object;

import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.member.MemberSession;

public class User implements Parcelable {

    private String userName;
    private String userId;
    private String email;
    private String avatarUrl;

    private long lastLogin;

    public User() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing the order in only
     * one place would shift every later value.
     */
    private User(Parcel in) {
        userId = in.readString();
        userName = in.readString();
        email = in.readString();
        avatarUrl = in.readString();
        lastLogin = in.readLong();
    }

    /**
     * Parcelable requires this static CREATOR so the platform can rebuild User objects and arrays
     * from a Parcel.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Returns null when nobody is logged in. Otherwise it fills only the id, email and name from
     * the session (the email from getPhoto), leaving avatarUrl null and lastLogin at 0.
     */
    public static User getCurrentUser() {
        if (!MemberSession.getInstance().isLogin()) {
            return null;
        }
        User user = new User();
        user.setUserId(MemberSession.getInstance().getUserNbr());
        user.setEmail(MemberSession.getInstance().getPhoto());
        user.setUserName(MemberSession.getInstance().getName());
        return user;
    }


    public String getUserName() {
        return userName;
    }

    public String getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }

    public long getLastLogin() {
        return lastLogin;
    }

    /**
     * Compares the id case-insensitively against three fixed values; a null id yields false
     * because equalsIgnoreCase(null) returns false.
     */
    public boolean isTestAccount() {
        return "7pt02tri6".equalsIgnoreCase(userId) || "7ps047wf7".equalsIgnoreCase(userId) || "7pu02te1c".equalsIgnoreCase(userId);
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setLastLogin(long lastLogin) {
        this.lastLogin = lastLogin;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is userId, userName, email, avatarUrl, lastLogin, which the Parcel
     * constructor must mirror.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(userId);
        parcel.writeString(userName);
        parcel.writeString(email);
        parcel.writeString(avatarUrl);
        parcel.writeLong(lastLogin);
    }
}
