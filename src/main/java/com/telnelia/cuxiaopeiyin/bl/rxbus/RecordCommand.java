/*
 * Pairs an action number with a value, both fixed at construction and only readable afterwards.
 */
package com.telnelia.cuxiaopeiyin.bl.rxbus;

public class RecordCommand {

  private int action;
  private int value;

  public RecordCommand(int action, int value) {
    this.action = action;
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public int getAction() {
    return action;
  }
}
