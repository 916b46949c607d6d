/*
 * Entry screen: initialises the Weipos SDK and the test item data in onCreate, then routes by
 * button to the normal test list or the performance test home. SDK outcomes arrive through
 * onInitListener and are shown as toasts. The SDK instance is destroyed in onDestroy before the
 * superclass teardown.
 */
package cn.zenvavan.test;

import telrinix.factory.test.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import cn.zenvavan.pos.sdk.Weipos;
import cn.zenvavan.pos.sdk.impl.WeiposImpl;
import cn.zenvavan.test.comp.BaseActivity;
import cn.zenvavan.test.function.FunctionHomeActivity;
import cn.zenvavan.test.util.ToolsUtil;

public class SplashActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        
        findViewById(R.id.btn_normal_test).setOnClickListener(this);
        findViewById(R.id.btn_performance_test).setOnClickListener(this);
        
        initSdk();
        ToolsUtil.initTestItem(this);
    }
    
    @Override
    protected void onDestroy() {
        // Releases the SDK started in initSdk, ahead of super.onDestroy.
        WeiposImpl.as().destroy();
        super.onDestroy();
    }
    
    private void initSdk() {
        WeiposImpl.as().init(this, onInitListener);
    }
    
    /**
     * The SDK callbacks only show toasts, and each toast is posted via runOnUiThread so it is made
     * on the UI thread whatever thread calls back. The SDK's own onDestroy callback does nothing.
     */
    private Weipos.OnInitListener onInitListener = new Weipos.OnInitListener() {
        @Override
        public void onInitOk() {
            runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    Toast.makeText(SplashActivity.this, getResources().getString(R.string.init_sdk_succeed), 
                            Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onError(final String message) {
            runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    Toast.makeText(SplashActivity.this, message, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onDestroy() {
            
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_normal_test:
                // Normal test opens TestResultActivity and performance test opens
                // FunctionHomeActivity; neither branch finishes the splash, so it stays on the
                // back stack.
                Intent intent = new Intent(this, TestResultActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_performance_test:
                intent = new Intent(this, FunctionHomeActivity.class);
                startActivity(intent);
                break;
        }
    }
}
