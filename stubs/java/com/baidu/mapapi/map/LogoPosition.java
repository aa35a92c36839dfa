/*
 * Stand-in for the Baidu map SDK's LogoPosition: not the real SDK; the position the app asks for.
 */
package com.baidu.mapapi.map;

public enum LogoPosition {
    logoPostionRightTop
}
