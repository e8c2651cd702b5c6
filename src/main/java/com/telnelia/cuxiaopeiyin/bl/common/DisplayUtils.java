package com.telnelia.cuxiaopeiyin.bl.common;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DisplayUtils {

  /**
   * The size is cached after the first lookup, and [0, 0] means not yet measured. Every caller
   * gets this same array.
   */
  private static int[] screenSize = new int[2];

  public static int[] getScreenSize(Context context) {
    if (screenSize[0] == 0 && screenSize[1] == 0) {
      DisplayMetrics dm = new DisplayMetrics();
      // The context must be an Activity, or this cast throws.
      WindowManager w = ((Activity) context).getWindowManager();
      Display d = w.getDefaultDisplay();
      d.getMetrics(dm);
      screenSize[0] = dm.widthPixels;
      screenSize[1] = dm.heightPixels;
    }
    return screenSize;
  }

  /**
   * Pixels per dp of the screen.
   */
  public static float getDensity() {
    return com.telnelia.cuxiaopeiyin.MyApplication.getContext().getResources().getDisplayMetrics().density;
  }

  /**
   * Width and height for a centred dialog: 80% of the screen's width, half its height.
   */
  public static int[] getDialogSize(Context context) {
    int[] size = getScreenSize(context);
    return new int[]{size[0] * 4 / 5, size[1] / 2};
  }

  /**
   * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
   */
  public static int dp2px(float dpValue) {
    final float scale = getDensity();
    // Adding 0.5 rounds to the nearest pixel: 5.3dp at density 1.5 gives 7.95, then 8.45, then 8.
    return (int) (dpValue * scale + 0.5f);
  }

}
