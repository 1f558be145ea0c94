// Stand-in for the ad SDK's AdRequest (the ad service is not rebuilt here): collects test device ids.
package com.google.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {
  public static final String TEST_EMULATOR = "TEST_EMULATOR";

  final List<String> testDevices = new ArrayList<String>();

  public void addTestDevice(String deviceId) {
    testDevices.add(deviceId);
  }
}
