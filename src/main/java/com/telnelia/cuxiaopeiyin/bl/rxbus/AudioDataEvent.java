/*
 * Holds a 16-bit sample array by reference together with a read size, both fixed at construction.
 */
package com.telnelia.cuxiaopeiyin.bl.rxbus;

public class AudioDataEvent {

  private short[] samples;
  private int readSize;

  public AudioDataEvent(short[] samples, int readSize) {
    this.samples = samples;
    this.readSize = readSize;
  }

  public int getReadSize() {
    return readSize;
  }

  public short[] getSamples() {
    return samples;
  }
}
