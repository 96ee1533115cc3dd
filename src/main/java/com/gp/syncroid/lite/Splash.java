/*
 * Full-screen splash screen. It records itself in ApplicationSession as both the app context and
 * the current context, shows the splash layout with a font loaded from assets, and scales that
 * layout with ViewFactory. After a delay it hands off to BlueSync1Activity.
 */
package com.gp.syncroid.lite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Splash extends Activity{
  public static Context mainContext;
  RelativeLayout mainLayout;
  TextView text=null;
  /**
   * Bound to the main looper, so the delayed hand-off runs on the UI thread.
   */
  Handler handler = new Handler(Looper.getMainLooper());

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView, so this call comes first.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    ApplicationSession.appContext = Splash.this;
    // Later code that builds dialogs, such as history creation, uses currentContext, so it must
    // point at a live activity.
    ApplicationSession.currentContext = Splash.this;

    setContentView(R.layout.splash);
    mainContext = this;

    //main splash
    mainLayout = (RelativeLayout)findViewById(R.id.splash_layout);

    text = (TextView)findViewById(R.id.splash_rights_text);
    // createFromAsset throws if this font file is missing from assets.
    Typeface typeFace = Typeface.createFromAsset(getAssets(), "Delicious-Bold_0.ttf");
    text.setTypeface(typeFace);

    ViewFactory.getInstance().scaleView(mainLayout);

    // After 3000 ms this opens BlueSync1Activity and finishes the splash, so Back does not return
    // to it. Leaving the splash before then cancels it in onDestroy.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        startActivity(new Intent(Splash.this,BlueSync1Activity.class));
        Splash.this.finish();
      }
    }, 3000);

  }

  @Override
  protected void onDestroy() {
    // A null token removes every pending callback and message, including the delayed hand-off.
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }
}
