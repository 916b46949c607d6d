/*
 * Screen with a drawing surface and two buttons: one clears everything drawn, the other acts like
 * the back key. The surface is put into pen mode once, after the layout is inflated.
 */
package cn.zenvavan.test.drawTest;

import telrinix.factory.test.R;

import android.os.Bundle;
import android.view.View;

import cn.zenvavan.test.comp.BaseActivity;

public class DrawActivity extends BaseActivity implements View.OnClickListener {

	private DrawDesk mDrawDesk = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.draw);
		initControls();
	}

	/**
	 * Must run after setContentView; before it, findViewById returns null.
	 */
	void initControls() {
		findViewById(R.id.btn_remove_paint).setOnClickListener(this);
		findViewById(R.id.btn_return).setOnClickListener(this);
		mDrawDesk = (DrawDesk) findViewById(R.id.drawtop);
		mDrawDesk.setPainter(DrawDesk.Painter.PEN);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_remove_paint:
			mDrawDesk.removeAllPaint();
			break;
		case R.id.btn_return:
			this.onBackPressed();
			break;
		default:
			break;
		}
	}
}
