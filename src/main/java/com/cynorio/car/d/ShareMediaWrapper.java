/*
 * Declares a public subclass of u that adds no members.
 */
package com.cynorio.car.d;

import com.umeng.socialize.media.u;

public class ShareMediaWrapper extends u {
}
