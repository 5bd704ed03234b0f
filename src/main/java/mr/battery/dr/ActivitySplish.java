/*
 * Shows a splash screen on the theme's primary color. It fades in the icon, the name and the
 * content text one after another, 300 ms each. When the last fade ends, it opens ActivityQC with a
 * fade transition and finishes itself. onCreate loads the animations and starts the icon fade,
 * then attaches the listeners that chain the rest, and back presses are ignored meanwhile.
 */
package mr.battery.dr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mr.battery.dr.storage.PreferenceStore;
import mr.battery.dr.util.ThemeColors;

public class ActivitySplish extends Activity {
    private ImageView iconView;
    private ImageView nameView;
    private Animation iconAnimation;
    private Animation nameAnimation;
    private Animation contentAnimation;
    private TextView contentView;
    private LinearLayout rootLayout;
    private PreferenceStore preferences;


    /**
     * All three share the same fade resource with the duration overridden to 300 ms, so the chain
     * takes about 900 ms. Only the icon is started here; the listeners start the others.
     */
    private void startAnimations() {
        iconAnimation = AnimationUtils.loadAnimation(this, R.anim.welcome_fade_in);
        iconAnimation.setDuration(300);

        nameAnimation = AnimationUtils.loadAnimation(this, R.anim.welcome_fade_in);
        nameAnimation.setDuration(300);

        contentAnimation = AnimationUtils.loadAnimation(this, R.anim.welcome_fade_in);
        contentAnimation.setDuration(300);
        iconView.startAnimation(iconAnimation);
    }


    /**
     * Must run after startAnimations, since it reads the three Animation fields that method
     * creates.
     */
    public void setAnimationListeners() {
        iconAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Each view is marked visible when its own fade ends, and then the next fade
                // begins.
                iconView.setVisibility(View.VISIBLE);
                nameView.startAnimation(nameAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        nameAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                nameView.setVisibility(View.VISIBLE);
                contentView.startAnimation(contentAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        contentAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                contentView.setVisibility(View.VISIBLE);
                // Reached only after the third fade ends, which makes this the single path from
                // the splash to the main screen.
                Intent intent = new Intent(ActivitySplish.this, ActivityQC.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                // Finishing removes the splash from the back stack, so backing out of ActivityQC
                // doesn't return here.
                finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Empty on purpose so back cannot interrupt the animation chain.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splish);
        iconView = (ImageView) findViewById(R.id.icon_app);
        nameView = (ImageView) findViewById(R.id.app_name);
        contentView = (TextView) findViewById(R.id.tv_app_content);
        rootLayout = (LinearLayout) findViewById(R.id.view_splish);
        preferences = new PreferenceStore(getApplicationContext());

        startAnimations();

        setAnimationListeners();
        // Colors are loaded just before use because primaryColor is read from ThemeColors' static
        // field.
        ThemeColors.load(this);
        rootLayout.setBackgroundColor(ThemeColors.primaryColor);

    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        if (preferences != null) {
            preferences.close();
            preferences = null;
        }
    }

}
