/*
 * Shows one ad as a full-screen dialog that can't be cancelled. Its image comes from the ad's own
 * cache when present, and is otherwise downloaded and then saved there for later showings. Tapping
 * the image notifies the listener and marks the ad used. It then either starts a download service
 * or opens the ad's link, and closes the dialog. The close button only closes it.
 */
package com.pelmetro.custom.ad;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.norromex.picbeauty.R;

/**
 * 广告对话框
 */
public class CustomSpotDialog extends Dialog {

    /**
     * 广告片对象
     */
    ADItem _ad = null;

    /**
     * 回调接口
     */
    CustomSpotListener _customSpotListener = null;

    /**
     * 上下文
     */
    Context _context = null;

    /**
     * 显示配置
     */
    DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
            .cacheInMemory().cacheOnDisc().build();

    /**
     * 构造体
     * @param context
     * @param ad
     * @param listener
     */
    public CustomSpotDialog(Context context,ADItem ad,CustomSpotListener listener) {
        super(context);

        // The context is kept so the click handler can start a service or activity after
        // construction.
        _context = context;
        _ad = ad;
        _customSpotListener = listener;
    } // end of CustomSpotDialog

    /**
     * 对话框被创建
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 无标题对话框
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.spot_dialog);
        // A color of 0 is fully transparent, so only the layout's own views are visible over the
        // screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().getAttributes().windowAnimations = R.style.SpotDialogAnimation;
        // The back key no longer closes the dialog, so the close button and an image tap are the
        // only ways out.
        setCancelable(false);   // 不可取消

        // 设置“取消”按钮点击事件
        Button closeBtn = (Button) findViewById(R.id.btn_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            } // end of onClick
        });

        // 设置广告图片点击事件
        ImageView imageView = (ImageView) findViewById(R.id.ad_image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (_customSpotListener != null) {
                    _customSpotListener.onClickSpot(_ad);
                } // end of if

                // 标记广告使用过了
                _ad.markAdUsed();

                // A link such as one ending in ".apk" is handed to the download service; any other
                // link, such as a store page, goes to a view intent.
                if ( _ad.appLink.endsWith("apk")) {
                    // 直接下载
                    Intent updateIntent = new Intent(_context, ADDownloadService.class);
                    updateIntent.putExtra("appName", _ad.appName);
                    updateIntent.putExtra("url", _ad.appLink);
                    // This is the host app's package name, not the advertised app's.
                    updateIntent.putExtra("packageName", _context.getPackageName());
                    _context.startService(updateIntent);
                } else {
                    // 跳转市场
                    try {
                        Uri uri = Uri.parse(_ad.appLink);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // Failures here, such as no app handling the URI, are swallowed, and the
                        // dialog still closes below.
                        _context.startActivity(intent);
                    } catch (Throwable t) {
                        // 打开市场出错
                    } // end of try
                } // end of if

                dismiss();  // 取消对话框
            } // end of onClick
        });

        // 加载图片
        if (_ad .isCacheExist(ADCacheType.SPOT) == true) {
            // Otherwise the image is fetched from spotURL, and the result is copied into the ad's
            // cache so later dialogs take this local branch.
            _ad .loadImage(imageView,ADCacheType.SPOT);
        } else {
            ImageLoader.getInstance().displayImage(_ad.spotURL,imageView,mOptions,new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    _ad .saveCache(loadedImage,ADCacheType.SPOT);
                } // end of onLoadingComplete
            });
        } // end of if

        // 标记广告被弹出过了
        _ad.markAdShowed();
    } // end of onCreate

} // end of class CustomSpotDialog
