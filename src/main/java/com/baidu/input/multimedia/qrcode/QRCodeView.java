/*
 * Scroll view that shows the scan result and drives buttons taken from the given layout.
 * setResultData switches between two states. With content, it shows the text, reveals the share
 * button and labels the main button for exit. Without content, it shows a failure text and labels
 * the main button for scanning again. onCompelet acts on that state: share opens a chooser with
 * the text, and the main button either passes the text on through AppState.setMessage and
 * finishes, or starts CaptureActivity again and finishes.
 */
package com.baidu.input.multimedia.qrcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.view.Gravity;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.input.multimedia.MultiMediaCallback;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.padinput.CaptureActivity;
import com.baidu.padinput.MultiMediaActivity;
import com.baidu.padinput.R;

/**
 * 二维码解析
 */
public final class QRCodeView extends ScrollView implements MultiMediaCallback {

    /**
     * hasResult is true exactly when setResultData last received non-empty content; isLast reports
     * it.
     */
    private boolean hasResult = false;//判断是否已经有结果输出
    private TextView titleView;//二维码标识
    private TextView resultView;//二维码内容框
    private Button mainButton;//主运行区按钮
    private Button shareButton;//分享按钮
    private float textSize;//内容字体大小
    private String resultText;

    public QRCodeView(Context context, RelativeLayout layout) {
        super(context);

        //创建并初始化各部件
        mainButton = (Button) layout.findViewById(R.id.btn_route);
        mainButton.setText(ResourceStrings.extraLabels[9]);//"退出"
        shareButton = (Button) layout.findViewById(R.id.btn_publish);
        // Share stays hidden until a result arrives.
        shareButton.setVisibility(INVISIBLE);
        titleView = (TextView) layout.findViewById(R.id.QR_title);
        titleView.setText(ResourceStrings.extraLabels[23]);//"扫描二维码 "
        textSize = 22.0F;
        resultView = new TextView(context);
        resultView.setGravity(Gravity.CENTER);
        resultView.setTextColor(0xffffffff);
        resultView.setTextSize(textSize);
        resultView.setBackgroundColor(0);
        addView(resultView);
    }

    //按钮点击调用函数
    @Override
    public final void onCompelet(int id) {
        switch (id) {
            //当选中分享时，进行分享的输出
            case R.id.btn_publish:
                // Before any result resultText is null, so share does nothing.
                if (resultText != null)
                    ((MultiMediaActivity) this.getContext()).startIntentChoose(resultText, null);
                break;
            default:
                // Every id other than btn_publish takes this branch, the main button included.
                if (hasResult) {//有结果打印输入框
                    //二维码 退出
                    AppState.usageStore.incrementInt(1932);
                    AppState.setMessage(resultText, (byte) 45);
                    ((Activity) this.getContext()).finish();
                } else {//没有结果重新扫描
                    //二维码 重新扫描
                    Intent intent = new Intent();
                    intent.setClass(this.getContext(), CaptureActivity.class);
                    intent.addFlags(4194304);
                    intent.putExtra("key", 48424);
                    // The capture activity is started before this one finishes.
                    this.getContext().startActivity(intent);
                    ((Activity) this.getContext()).finish();
                }
                break;
        }
    }

    /**
     * 开始时的调用
     */
    @Override
    public void setStartType(byte type) {
    }

    /**
     * 控制view状态
     *
     * @param btn      要控制的按钮
     * @param isActive true:激活状态，false,非激活状态
     */
    public final void setViewState(TextView btn, boolean isActive) {
        // Enabled buttons get white text and disabled ones grey.
        btn.setEnabled(isActive);
        if (isActive) btn.setTextColor(0xffffffff);
        else btn.setTextColor(0xff66696b);
    }

    //置于关闭函数中
    @Override
    public final void onDestory() {
    }

    //屏幕转向调用
    @Override
    public void onConfigChanged(Configuration config) {
    }

    @Override
    public final boolean isLast() {
        return hasResult;
    }

    @Override
    public void setResultData(byte[] content, byte catalog) {
        // Null and empty content are handled alike, as a failed scan.
        if (content == null || content.length <= 0) {//没有内容
            resultText = null;
            resultView.setText(ResourceStrings.extraLabels[18]);//"操作失败！ "
            hasResult = false;//没有结果
            shareButton.setVisibility(INVISIBLE);

            mainButton.setText(ResourceStrings.extraLabels[47]);//"重新扫描 "
        } else {//有内容
            // new String(content) decodes with the platform default charset.
            resultText = new String(content);
            resultView.setText(resultText);
            hasResult = true;
            shareButton.setVisibility(VISIBLE);
            mainButton.setText(ResourceStrings.extraLabels[9]);//"退出"
        }
        setViewState(mainButton, true);//主输出按钮置于可点击状态
    }

    @Override
    public final Intent getMmIntent() {
        // Builds a plain-text send intent without any text extra; each call also increments a
        // usage counter.
        Intent it = new Intent();
        it.setAction(Intent.ACTION_SEND);
        it.setType("text/plain");
        AppState.usageStore.incrementInt(1936);
        return it;
    }

    @Override
    public final void onCancel() {
    }


    @Override
    protected final void onDraw(Canvas canvas) {
        int height = this.getHeight();
        int width = this.getWidth();
        // Padding is one eighth of each side, so an 800x480 view gets 100 on the left and right
        // and 60 on the top and bottom.
        setPadding(width >> 3, height >> 3, width >> 3, height >> 3);
        super.onDraw(canvas);
    }


}
