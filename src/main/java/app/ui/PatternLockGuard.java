/*
 * Covers the activity with a pattern-lock overlay added to the window's decor view, which the user
 * unlocks by drawing the stored pattern. lock shows the overlay once, sets FLAG_SECURE and
 * registers a screen-off receiver. That receiver shows the overlay again when the screen turns off
 * while the guard is unlocked and the stored pattern is non-empty. The nested listener hashes each
 * completed pattern and compares it with correctPattern. A match removes the listener and, after
 * 300 ms, clears locked and removes the overlay; a miss recolors the dots and clears them after a
 * second. unlock unregisters the receiver, so lock must have run first.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.andrognito.patternlockview.PatternLockView;

import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import java.util.List;
import ui.binding.PatternLockBinding;

public class PatternLockGuard {
  final Activity activity;
  final String correctPattern;
  /**
   * Set by lock and by the screen-off receiver, and cleared only by a matching pattern. It stops a
   * second overlay from being stacked on the first.
   */
  boolean locked = false;
  PatternLockBinding binding;
  PatternLockView patternView;
  private boolean secureFlagSet = false;

  public PatternLockGuard(final Activity activity, final String correctPattern){
    this.activity = activity;
    this.correctPattern = correctPattern;
  }

  @SuppressLint("ClickableViewAccessibility")
  private void showLockScreen(){
    // The decor view is the window's top-level view, so the overlay covers the whole window.
    FrameLayout rootView = (FrameLayout) activity.getWindow().getDecorView();

    //root view
    binding = PatternLockBinding.inflate(activity.getLayoutInflater(), rootView, false);
    // The layout is inflated without attaching and then added by hand, so the same root can be
    // removed later by unlock or by a correct pattern.
    View lockView = binding.getRoot();
    rootView.addView(lockView);

    //pattern view
    patternView = binding.patternView;
    patternView.setTactileFeedbackEnabled(false);
    //attach pattern listener
    patternView.addPatternLockListener(patternListener);

    //터치 이벤트 차단
    lockView.setOnTouchListener((v, event) -> true);

    //화면 꺼짐 감지 등록
    activity.registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

  }

  public void lock(){
    if(!locked){
      // The overlay is shown before locked is set, and this if keeps repeated lock calls from
      // adding more overlays.
      showLockScreen();
      locked = true;

      //스크린 차폐 on
      secureFlagSet = true;
      // FLAG_SECURE keeps the window out of screenshots and blurs it in the recent-apps view while
      // locked.
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
  }

  public void unlock(){
    //리시버 해제
    activity.unregisterReceiver(screenOffReceiver);

    //clean
    patternView.removePatternLockListener(patternListener);

    //remove view
    FrameLayout rootView = (FrameLayout) activity.getWindow().getDecorView();
    // Removes the same root view that showLockScreen added.
    rootView.removeView(binding.getRoot());

    //스크린 차폐 off
    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    secureFlagSet = false;
  }

  /** 화면 꺼짐 리시버 */
  private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // getAction can return null, so it is checked before equals.
      if (action != null && action.equals(Intent.ACTION_SCREEN_OFF)) {
        // An empty stored pattern turns off re-locking on screen off.
        if (!correctPattern.isEmpty() && !locked) {
          showLockScreen();
          locked = true;
        }
      }
    }
  };

  /**
   * One shared instance, so removePatternLockListener removes exactly the object that was added.
   */
  private final PatternLockViewListener patternListener = new PatternListener(this);

  /**
   * A static nested class that reaches the guard's package-private fields through an explicit
   * reference.
   */
  static class PatternListener implements PatternLockViewListener {

    final PatternLockGuard guard;

    PatternListener(final PatternLockGuard guard){
      this.guard = guard;
    }

    /** 패턴 탐지 콜백 */
    @Override
    public void onComplete(List<PatternLockView.Dot> pattern) {
      // The stored pattern is the SHA-1 form the security screen saves.
      String userPattern = PatternLockUtils.patternToSha1(guard.patternView, pattern);
      // The comparison is exact string equality between the stored value and the hash of the drawn
      // dots.
      if (guard.correctPattern.equals(userPattern)) {
        //리스너 해제
        guard.patternView.removePatternLockListener(this);
        //해제
        guard.patternView.postDelayed(() ->{
          // locked stays true during the 300 ms delay, so a screen-off inside that window doesn't
          // add a second overlay.
          guard.locked = false;
          FrameLayout rootView = (FrameLayout) guard.activity.getWindow().getDecorView();
          rootView.removeView(guard.binding.getRoot());
        }, 300);
      } else {
        // 오답 초기화
        guard.patternView.setCorrectStateColor(Color.parseColor("#C54966"));
        // The wrong pattern stays visible in the error color for 1000 ms before it clears.
        guard.patternView.postDelayed(() -> guard.patternView.clearPattern(), 1000);
      }
    }

    @Override public void onStarted() {}
    @Override public void onCleared() { }
    @Override public void onProgress(List<PatternLockView.Dot> pattern) {
      // Every drag step resets the correct-state color, undoing the error color left by a failed
      // attempt.
      guard.patternView.setCorrectStateColor(Color.parseColor("#FAE09D"));
    }
  }

}
