/*
 * Stand-in for a Umeng share SDK media base class: not the real SDK. The app only extends it and
 * uses none of its members.
 */
package com.umeng.socialize.media;

public class u {
}
