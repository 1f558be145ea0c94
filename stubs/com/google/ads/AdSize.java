// Stand-in for the ad SDK's AdSize (the ad service is not rebuilt here): the banner's size in dp.
package com.google.ads;

public class AdSize {
  public static final AdSize BANNER = new AdSize(320, 50);

  final int width;
  final int height;

  AdSize(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
