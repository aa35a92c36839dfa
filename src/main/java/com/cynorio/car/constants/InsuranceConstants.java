/*
 * Holds a shared string key naming insurance detail data.
 */
package com.cynorio.car.constants;

public class InsuranceConstants {
    public static final String INSURANCE_DETAIL = "insurance_detail";
}
