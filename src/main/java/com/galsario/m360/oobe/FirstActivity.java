/*
 * Shows a splash screen that routes the user onward. Each time the activity starts, it schedules a
 * splash animation to begin after 1600 ms. When the animation ends, or cannot start,
 * launchNextScreen hides the animated view. It then opens the onboarding flow if the first-run
 * flag is still set, or the main screen otherwise, and finishes this activity. onStop cancels a
 * start that has not run yet.
 */
package com.galsario.m360.oobe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.galsario.m360.AppResources;
import com.galsario.m360.MainActivity;
import com.galsario.m360.preference.AppPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import databinding.ActivityFirstBinding;

public class FirstActivity extends Activity {

    private static final boolean DEBUG_FLAG_A = false;
    private static final boolean DEBUG_FLAG_B = false;

    private final Logger LOG = LoggerFactory.getLogger("ST-M360");

    private ActivityFirstBinding binding;
    private Animation animation;

    /**
     * Created in onCreate on this thread's looper; onStart and onStop both depend on it already
     * existing.
     */
    private Handler handler;

    /**
     * Start launching the next activity when the animation is finished.
     */
    private final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The listener is attached in onCreate, so navigation waits until the animation has
            // fully run.
            launchNextScreen();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * Start the select animation at proper time.
     */
    private final Runnable startAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                binding.animatedView.startAnimation(animation);
            } catch (Exception e) {
                // If the animation cannot start, navigation happens at once instead of waiting for
                // onAnimationEnd.
                LOG.warn("Can not start animation, jump directly", e);
                launchNextScreen();
            }
        }
    };

    /**
     * Launch the next activity and finish this one.
     */
    private void launchNextScreen() {
        try {
            binding.animatedView.setVisibility(View.GONE);
        } catch (Exception e) {
            LOG.warn("Failed - {}", e.getMessage());
        }
        final Context context = this.getApplicationContext();
        // The flag is read at navigation time. The onboarding terms page clears it on accept, so
        // later launches go straight to MainActivity.
        final Class<?>  nextActivityClass = (new AppPreferences(context)).isFirstRun() ?
                FirstOOBEActivity.class
                : MainActivity.class;

        Intent i = new Intent(this, nextActivityClass);
        // Together with finish(), this keeps the splash screen out of the back stack.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityFirstBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        this.animation = AnimationUtils.loadAnimation(this.getApplicationContext(), AppResources.AnimIds.splash_anim);
        this.animation.setAnimationListener(animationListener);

        this.handler = new Handler(Looper.myLooper());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The delay is in milliseconds. Each onStart posts it again in full, so coming back to a
        // stopped splash waits another 1600 ms.
        final int startAnimationDelay = 1600;

        handler.postDelayed(startAnimationRunnable, startAnimationDelay);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only a start that has not run yet is removed; an animation that is already running is
        // not cancelled here.
        handler.removeCallbacks(startAnimationRunnable);
    }
}
