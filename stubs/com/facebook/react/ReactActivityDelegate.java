/*
 * Stand-in for React Native's ReactActivityDelegate (the host): on create it starts the
 * application's React host with the activity and the component name; on destroy it lets go.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  protected ReactHost getReactHost() {
    return ((ReactApplication) mActivity.getApplication()).getReactHost();
  }

  public void onCreate(Bundle savedInstanceState) {
    getReactHost().start(mActivity, getMainComponentName());
  }

  public void onDestroy() {
    getReactHost().onHostDestroy(mActivity);
  }
}
