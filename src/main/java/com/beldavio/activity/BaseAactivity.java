package com.beldavio.activity;

import android.app.Activity;

/**
 * 启动页与主页面的基类
 */
public class BaseAactivity extends Activity {
}
