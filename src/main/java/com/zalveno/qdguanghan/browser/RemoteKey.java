package com.zalveno.qdguanghan.browser;

// Maps Android key codes (by constant name key_<code>) to JavaScript key codes
public enum RemoteKey {

  /**
   * Each constant is named key_ plus an Android key code, and its value is the JavaScript code
   * sent, e.g. 19 maps to 38.
   */
  key_19(38), key_20(40), key_21(37), key_22(39), key_23(13), key_24(101), key_25(102),;
  private int keyCode = 0;

  public static int mapKeyCode(int keyCode) {
    int code = -1;
    try {
      // valueOf throws for a name with no constant, which is turned into -1 below.
      code = RemoteKey.valueOf("key_" + keyCode).getKeyCode();
    }
    catch (Exception e) {
      // no mapping for this key code
    }
    return code;
  }

  private RemoteKey(int keyCode) {
    this.keyCode = keyCode;
  }

  public int getKeyCode() {
    return keyCode;
  }

}
