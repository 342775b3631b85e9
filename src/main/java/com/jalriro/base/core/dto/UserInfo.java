package com.jalriro.base.core.dto;

/**
 * The signed-in user as the sign-in answer gives it; sid goes out as the "Sid" header.
 */
public class UserInfo {
    public String sid;
    public String name;
    public String account;
    public String photoUrl;
}
