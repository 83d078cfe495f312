/*
 * Stand-in for the cocos2d-x engine's activity (the engine is not available here). It shows
 * contentLayout with a plain focused view in place of the game's surface; like the engine's view,
 * that view takes the key presses for the game.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
    protected FrameLayout contentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentLayout = new FrameLayout(this);
        View gameView = new View(this);
        gameView.setFocusable(true);
        gameView.setFocusableInTouchMode(true);
        gameView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return true;
            }
        });
        contentLayout.addView(gameView);
        setContentView(contentLayout);
        gameView.requestFocus();
    }
}
