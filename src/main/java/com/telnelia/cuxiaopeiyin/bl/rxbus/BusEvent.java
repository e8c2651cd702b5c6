/*
 * Event identified by a public code string, with optional coupon info, a work record and a label
 * attached through setters. position and count are public fields written directly, and count also
 * has a getter. Fields left unset stay null or zero.
 */
package com.telnelia.cuxiaopeiyin.bl.rxbus;

import com.telnelia.cuxiaopeiyin.bl.bizinterface.model.CouponInfos;
import com.telnelia.cuxiaopeiyin.anchor.history.WorkRecord;

public class BusEvent {


  private CouponInfos couponInfos;
  private WorkRecord detail;
  private String label;
  public int position;

  public BusEvent(String code) {
    this.code = code;
  }

  public void setCouponInfos(CouponInfos couponInfos) {
    this.couponInfos = couponInfos;
  }

  public WorkRecord getDetail() {
    return detail;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }

  public String code;

  public void setDetail(WorkRecord detail) {
    this.detail = detail;
  }

  public int count;

  public int getCount() {
    return count;
  }

  public CouponInfos getCouponInfos() {
    return couponInfos;
  }
}
