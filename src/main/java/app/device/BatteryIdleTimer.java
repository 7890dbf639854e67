package app.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

// 배터리 상태를 감지하여 유휴 타이머를 관리하는 클래스
public final class BatteryIdleTimer {
    private Handler handler;
    private Runnable onTimeout;

    private boolean registered = false; // BroadcastReceiver가 등록되었는지 여부
    /**
     * True while on battery, despite the name. The timer only runs in that state.
     */
    private boolean plugged; // 배터리로 동작 중인지 여부 (plugged 값이 0 이하)

    private final Context context;
    private final BroadcastReceiver batteryReceiver; // 배터리 상태 변화를 수신하는 BroadcastReceiver

    // 생성자
    public BatteryIdleTimer(Context context, Runnable onTimeout) {
        this.context = context;
        this.onTimeout = onTimeout;
        this.batteryReceiver = new BatteryReceiver();
        this.handler = new Handler();
    }

    // 유휴 타이머를 시작하는 메서드
    public void start() {
        registerReceiver(); // BroadcastReceiver 등록
        // ACTION_BATTERY_CHANGED is sticky, so the current state arrives right after registering.
        // Until then this schedules using the last known plugged value, which starts false.
        scheduleTimeout(); // 유휴 타이머 예약
    }

    // 유휴 타이머를 중지하는 메서드
    public void stop() {
        cancelPending(); // 예약된 작업 취소
        unregisterReceiver(); // BroadcastReceiver 등록 해제
    }

    // 유휴 타이머를 예약하는 메서드
    public void scheduleTimeout() {
        cancelPending(); // 예약된 작업 취소
        // While charging nothing is scheduled, so the timeout never fires on external power.
        if (plugged) {
            // 배터리로 동작 중이면 5분(5 * 60 * 1000 밀리초) 후에 onTimeout 실행
            handler.postDelayed(onTimeout, 300000);
        }
    }

    // 예약된 작업을 취소하는 메서드
    private void cancelPending() {
        // A null token removes every callback and message on this handler, including setPlugged
        // posts still queued.
        handler.removeCallbacksAndMessages(null);
    }

    // BroadcastReceiver 등록 메서드
    private void registerReceiver() {
        if (!registered) {
            // 배터리 상태 변화를 감지하기 위한 IntentFilter 생성
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // BroadcastReceiver 등록
            context.registerReceiver(batteryReceiver, filter);
            registered = true; // 등록 상태 업데이트
        }
    }

    // BroadcastReceiver 등록 해제 메서드
    private void unregisterReceiver() {
        if (registered) {
            context.unregisterReceiver(batteryReceiver); // BroadcastReceiver 등록 해제
            registered = false; // 등록 해제 상태 업데이트
        }
    }

    // 배터리 상태 변화를 수신하는 BroadcastReceiver 클래스
    private final class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // 전원 연결 상태 확인 (0 이하면 배터리로 동작 중)
                int status = intent.getIntExtra("plugged", -1);
                boolean plugged = status <= 0;
                // 배터리 상태를 받을 때마다 setPlugged 메서드 호출
                handler.post(() -> setPlugged(plugged));
            }
        }
    }

    // plugged 상태를 설정하는 메서드
    private void setPlugged(boolean plugged) {
        this.plugged = plugged;
        // After stop() the field is still updated, but no new timeout is scheduled.
        if (registered) {
            scheduleTimeout(); // 새로운 상태로 타이머 재설정
        }
    }
}
