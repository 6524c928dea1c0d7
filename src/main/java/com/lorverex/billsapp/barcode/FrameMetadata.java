/*
 * Immutable description of one camera frame: width, height, rotation and format, set through the
 * nested Builder and fixed once built. Only width, height and rotation have getters.
 */
package com.lorverex.billsapp.barcode;

public class FrameMetadata {
  private final int width;
  private final int height;
  private final int rotation;
  private final int format;

  private FrameMetadata(int width, int height, int rotation, int format) {
    this.width = width;
    this.height = height;
    this.rotation = rotation;
    this.format = format;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public int getRotation() {
    return rotation;
  }

  /**
   * Fluent builder in which each setter returns the same builder so calls chain. Any value that is
   * never set stays 0 when build is called.
   */
  public static class Builder {

    private int width;
    private int height;
    private int rotation;
    private int format;

    public Builder setWidth(int width) {
      this.width = width;
      return this;
    }

    public Builder setHeight(int height) {
      this.height = height;
      return this;
    }

    public Builder setRotation(int rotation) {
      this.rotation = rotation;
      return this;
    }

    public Builder setFormat(int format) {
      this.format = format;
      return this;
    }

    public FrameMetadata build() {
      return new FrameMetadata(width, height, rotation, format);
    }
  }
}
