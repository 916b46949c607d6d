/*
 * Full-screen color cycler: each tap on the single view advances a counter through red, green,
 * blue, white and black, and the tap after black ends the screen. Ending, whether by that tap or
 * by the back key, sets RESULT_OK and finishes, which the caller uses to reveal its verdict
 * buttons.
 */
package cn.zenvavan.test;

import telrinix.factory.test.R;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

public class ScreenColorChangeActivity extends Activity implements View.OnClickListener {
    private View colorView;
    /**
     * Index of the color on screen, 0 to 4; any larger value ends the activity.
     */
    private int color = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.screen_color_change);
        colorView = findViewById(R.id.screen_color_change_layout);
        colorView.setOnClickListener(this);
        
        changeColor();
    }
    
    /**
     * onCreate shows red with color 0; the fifth tap raises color to 5, which falls to default and
     * finishes through onBackPressed.
     */
    private void changeColor() {
        switch (color) {
            case 0:
                colorView.setBackgroundColor(getResources().getColor(R.color.screen_red));
                break;
            case 1:
                colorView.setBackgroundColor(getResources().getColor(R.color.screen_green));
                break;
            case 2:
                colorView.setBackgroundColor(getResources().getColor(R.color.screen_blue));
                break;
            case 3:
                colorView.setBackgroundColor(getResources().getColor(R.color.screen_white));
                break;
            case 4:
                colorView.setBackgroundColor(getResources().getColor(R.color.screen_black));
                break;
            default:
                onBackPressed();
        }
    }
    
    @Override
    public void onBackPressed() {
        pageTurn();
    }
    
    private void pageTurn() {
        setResult(RESULT_OK);
        finish();
    }
    
    @Override 
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.screen_color_change_layout:
            ++color;
            changeColor();
            break;
        }
    }
}
