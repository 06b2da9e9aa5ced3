/*
 * Start screen. It inflates the basic view from a stub, opens the detection screen with the "self"
 * extra set when the start button is pressed, and shows or hides the basic view when the settings
 * text or the basic text is tapped.
 */
package com.upyun.networktesttool;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

public class BaseActivity extends Activity implements View.OnClickListener {
	private ViewStub baseView;
	private TextView tvAdvanced;
	private TextView tvBase;
	private Button butStart;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);
		baseView = (ViewStub) findViewById(R.id.viewStub);
		baseView.inflate();
		tvAdvanced = (TextView) findViewById(R.id.tv_setting);
		tvAdvanced.setOnClickListener(this);
		//CLick START
		butStart = (Button)findViewById(R.id.button3);
		butStart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//启动测试流程
				Intent intent = new Intent(BaseActivity.this,DetectionProcessActivity.class);
				intent.putExtra("self", true);//基本测试
				startActivity(intent);
			}
		});
		
	}

	
	/**
	 * Tapping the settings text hides the basic view and only then attaches this listener to the
	 * basic text, so that text responds only after settings has been tapped once; any other
	 * clicked view, including the basic text, shows the basic view again.
	 */
	@Override
	public void onClick(View v) {
		//设置监听器
		if (v.getId()==R.id.tv_setting) {
			baseView.setVisibility(View.GONE);
			tvBase = (TextView) findViewById(R.id.textView28);
			tvBase.setOnClickListener(this);
		} 
		else 
		{
			baseView.setVisibility(View.VISIBLE);
		}
		
		
	}
	
}
