/*
 * Gives read and write access to a user's group ID, user ID, name and photo.
 */
package com.rentevio.smartclass.core;

/**
 * 用户
 */
public interface IUser {

    String getGroupId();

    void setGroupId(String groupId);

    String getUserId();

    void setUserId(String userId);

    String getUserName();

    void setUserName(String userName);

    String getUserPhoto();

    void setUserPhoto(String userPhoto);

}
