/*
 * Base activity that draws a brief effect wherever a finger first touches the screen. On each
 * press it adds a randomly chosen, randomly rotated image to the container given by setViewGroup.
 * The image grows from half to full size while fading out over 300 ms, and is then removed. The
 * touch is always passed on to normal dispatch afterwards, so subclasses still receive their
 * clicks.
 */
package alnorio.y.mycharawidget;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;

import java.util.Random;

public class TapEffectActivity extends AppCompatActivity {

    /**
     * Holds only the most recent effect view. Earlier views may still be animating; each is
     * removed through the listener's view argument, not through this field.
     */
    ImageView tapImage;
    /**
     * Container for the effect views; it must be set through setViewGroup before the first touch.
     */
    ViewGroup viewGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setViewGroup(ViewGroup vg){
        viewGroup = vg;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        float touchX = event.getX();
        float touchY = event.getY();

        Resources r = getResources();

        // dpをピクセルに変換
        float d = r.getDisplayMetrics().density;
        // 150 dp converted to pixels and truncated: density 2.0 gives 300 px and density 1.5 gives
        // 225 px.
        int size = (int) (150f * d);

        // Only ACTION_DOWN spawns an effect; moves and lifts draw nothing.
        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:

                // ランダムな値を設定
                Random rand = new Random();

                // ImageViewを作成
                tapImage = new ImageView(getApplicationContext());

                // 画像を設定
                final int effectNumber = rand.nextInt(9) + 1;
                // nextInt(9) gives 0 to 8, so the drawable is one of effect_t1 to effect_t9.
                final int resourceId = getResources().getIdentifier("effect_t" + effectNumber, "drawable", getPackageName());

                tapImage.setImageResource(resourceId);

                // サイズを設定
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                tapImage.setLayoutParams(lp);

                // 中心を計算
                float imageX = touchX - (size / 2);
                // size / 2 uses integer division. At 300 px, a touch at (400, 600) places the
                // image at (250, 450); at 225 px the offset is 112. Event coordinates are relative
                // to the window, so the image centres on the finger when viewGroup starts at the
                // window's origin.
                float imageY = touchY - (size / 2);

                // 座標を設定
                tapImage.setX(imageX);
                tapImage.setY(imageY);

                // 画像伸縮
                tapImage.setScaleType(ImageView.ScaleType.FIT_XY);

                // ImageViewの拡大縮小変更
                tapImage.setScaleX(0.5f);
                tapImage.setScaleY(0.5f);

                int angle = rand.nextInt(360);
                tapImage.setRotation(angle);

                // ImageViewの設定
                viewGroup.addView(tapImage);

                // アニメーションの設定
                ViewCompat.animate(tapImage)
                        .setDuration(300)
                        .alpha(0f)
                        .scaleX(1f)
                        .scaleY(1f)
                        .setListener(new ViewPropertyAnimatorListener() {
                            @Override
                            public void onAnimationStart(View view) {
                            }

                            @Override
                            public void onAnimationEnd(View view) {
                                // Removes the animated view passed in rather than tapImage,
                                // because a later press may already have replaced that field.
                                viewGroup.removeView(view);
                            }

                            @Override
                            public void onAnimationCancel(View view) {
                            }
                        })
                        .start();
                break;
        }

        return super.dispatchTouchEvent(event);
    }
}
