/*
 * Stand-in for the Umeng share SDK's Config: not the real SDK; it only holds the redirect URL the
 * app sets before a Weibo share or sign-in.
 */
package com.umeng.socialize;

public class Config {

    public static String REDIRECT_URL = "";
}
