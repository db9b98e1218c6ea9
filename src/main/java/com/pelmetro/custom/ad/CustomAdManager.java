package com.pelmetro.custom.ad;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 广告管理类
 */
public class CustomAdManager {

    /**
     * 单例对象
     */
    static CustomAdManager instance = null;

    /**
     * 设置单例模式
     * @return
     */
    public static CustomAdManager getInstance() {
        if (instance == null) {
            instance = new CustomAdManager();
        } // end of if

        return instance;
    } // end of getInstance

    /**
     * 上下文
     */
    Context mContext = null;

    /**
     * 分发广告
     */
    boolean mShowCustomAD = false;

    /**
     * 自定义插屏
     */
    public boolean mShowSpot = false;

    /**
     * 是否自动打开应用
     */
    boolean mAutoOpen = false;

    /**
     * 广告缓存文件夹
     */
    String mADCacheFolder = null;

    /**
     * 广告数据文件
     */
    String mADDataFile = null;

    /**
     * 应用名称
     */
    String mName = null;

    /**
     * 插屏广告
     */
    ArrayList<ADItem> mADs = null;

    /**
     * 推荐广告
     */
    ArrayList<ADItem> mRecommends = null;

    /**
     * 广告列表
     */
    Map<String,Object> mADMap = new HashMap<>();

    /**
     * 广播
     */
    ApkInstalledReceiver mReceiver = null;

    /**
     * 回调
     */
    ApkInstalledListener mApkInstalledListener = null;

    /**
     * 初始化
     * @param context 上下文
     * @param name 应用名称
     */
    public void init(Context context,String name) {
        initWithListener(context,name,null);
    } // end of init

    /**
     * 初始化
     * @param context 上下文
     * @param name 应用名称
     * @param listener 回调
     */
    public void initWithListener(Context context,String name,ApkInstalledListener listener) {
        mContext = context;
        mName = name;
        initImageLoader(context);

        mADCacheFolder = ADConst.adCacheRoot(mContext);
        mADDataFile = mADCacheFolder + ADConst.AD_FILE_NAME;

        mApkInstalledListener = listener;

        updateDataFile();
        registerReceiver();
        refreshAds();
    } // end of initWithListener

    /**
     * 错误检查
     * @return
     */
    public boolean error() {
        boolean isError = false;

        if ( mContext == null ) {
            Log.e("CustomAdManager", "CustomAdManager: init error");
            isError = true;
        } // end of if

        return isError;
    } // end of error

    /**
     * 初始化图片加载器
     * @param context 上下文
     */
    public void initImageLoader(Context context) {
        File cacheDir = context.getExternalCacheDir();
        if ( cacheDir!=null && !cacheDir.exists() ) cacheDir.mkdirs();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(Thread.NORM_PRIORITY - 2)
                .memoryCacheSize(2 * 1024 * 1024).threadPoolSize(1) . denyCacheImageMultipleSizesInMemory().discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).build();
        ImageLoader.getInstance().init(config);
    } // end of initImageLoader

    /**
     * 注册广播
     */
    public void registerReceiver() {
        if ( error() ) return;

        unregisterReceiver();

        mReceiver = new ApkInstalledReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addDataScheme("package");
        mContext.registerReceiver(mReceiver,intentFilter);
    } // end of registerReceiver

    /**
     * 注销广播
     */
    public void unregisterReceiver() {
        if ( error() ) return;

        try {
            if ( mReceiver!=null ) {
                mContext.unregisterReceiver(mReceiver);
                mReceiver = null;
            } // end of if
        } catch (Throwable t) {
        } // end of try
    } // end of unregisterReceiver

    /**
     * 更新广告数据
     * 预加载
     */
    public void refreshAndPreload() {
        if ( error() ) return;

        refreshAds();

        for ( int i = 0 ; i < mADs.size() ; i++ )  {
            ADItem ad = mADs.get(i);
            ad.preloadImage(mContext,ADCacheType.SPOT);
        } // end of for i
    } // end of refreshAndPreload

    /**
     * 显示插屏广告
     * @param context 上下文
     * @return
     */
    public boolean showSpot(Context context) {
        return showSpot(context,null);
    } // end of showSpot

    /**
     * 显示插屏广告
     * @param context 上下文
     * @return
     */
    public boolean showSpot(Context context,CustomSpotListener listener) {
        boolean result = false;

        if ( error() == true ) return result;

        ADItem ad = getRandomAd();  // 随机得到一个广告
        if ( ad == null ) {
            Log.i("CustomAdManager","CustomAdManager: no ads");
        } else {
            Log.i("CustomAdManager", "CustomAdManager: " + ad.appName);
            CustomSpotDialog d = new CustomSpotDialog(context,ad,listener);
            d.show();
            result = true;
        } // end of if

        return result;
    } // end of showSpot

    /**
     * 显示推荐
     * @param context
     * @return
     */
    public boolean showRecommend(Context context) {
        return showRecommend(context,null);
    } //  end of showRecommend

    /**
     * 显示推荐
     * @param context
     * @param listener
     * @return
     */
    public boolean showRecommend(Context context,CustomSpotListener listener) {
        boolean result = false;

        if ( error() == true ) return result;

        final ADItem ad = getRecommend();
        if ( ad != null ) {
            if ( ad.isCacheExist(ADCacheType.SPOT) == false ) {
                // 图片未缓存，先下载，本次不显示
                ImageLoader.getInstance().loadImage(ad.spotURL,new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        ad.saveCache(loadedImage,ADCacheType.SPOT);
                    } // end of onLoadingComplete
                });
                return result;
            } else {
                ad.markAdUsed();
                CustomSpotDialog d = new CustomSpotDialog(context, ad,listener);
                d.show();
            } // end of if
            result = true;
        } // end of if

        return result;
    } // end of showRecommend

    /**
     * 随机得到一个广告
     * @return
     */
    public ADItem getRandomAd() {
        ADItem result = null;

        if ( mShowCustomAD == false) {  // 分发广告
            return result;
        } // end of if

        List<ADItem> ads = getAds();
        if ( ads.size() == 0 ) {
            return null;
        } // end of if

        int weights = 0;
        for ( int i = 0 ; i < ads.size() ; i++ ) {
            ADItem ad = ads.get(i);
            weights += ad.weight;
            ad.ceil = weights;
        } // end of for i
        if ( weights == 0 ) {
            return null;
        } // end of if

        Random random = new Random();
        int randomIndex = random.nextInt(weights);
        for ( int i = 0 ; i < ads.size() ; i++ ) {
            ADItem ad = ads.get(i);
            if ( ad.ceil > randomIndex && ad.isAdUsed() == false ) {
                result = ad;
                break;
            } // end of if
        } // end of for i

        return result;
    } // end of getRandomAd

    /**
     * 得到所有广告
     * @return
     */
    public List<ADItem> getAds() {
        if ( mADs == null ) {
            refreshAds();
        } // endof if

        return mADs;
    } // end of getAds

    /**
     * 得到推荐广告
     * @return
     */
    public ADItem getRecommend() {
        if ( mRecommends == null ) {
            refreshAds();
        } // end of if

        ADItem result = null;

        if ( mRecommends.size() == 0 ) {
            result = null;
        } else {
            result =  mRecommends.get(0);
            if ( result.isAdUsed() ) result = null;
        } // end of if

        return result;
    } // end of getRecommend

    /**
     * 更新数据文件
     */
    public void updateDataFile() {
        AsyncTask<Void, Void, String> updater = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                FileHelper.download(ADConst.adDataURL(mName),mADDataFile);
                return "";
            } // end of doInBackground

            @Override
            protected void onPostExecute(String result) {
            } // end of onPostExecute
        };
        updater.execute();
    } // end of updateDataFile

    /**
     * 清除广告缓存
     */
    public void clearCache(){
        File folder = new File(mADCacheFolder);

        if(folder.exists()&&folder.isDirectory()){
            File[] childFiles = folder.listFiles();

            for(int i=0 ; i<childFiles.length; i++){
                if(childFiles[i].isFile()){
                    childFiles[i].delete();
                } // end of if
            } // end of for i
        } // end of if
    } // end of clearCache

    /**
     * 刷新广告
     */
    public void refreshAds() {
        mADs = new ArrayList();
        mRecommends = new ArrayList();

        File f = new File(mADDataFile);
        if ( f.exists()==false ) {

        } else try {
            String json = FileHelper.readFileAsString(mADDataFile);

            JSONTokener jsonParser = new JSONTokener(json);
            JSONObject objOnline = (JSONObject) jsonParser.nextValue();
            JSONArray tabAds = objOnline.getJSONArray("adItems");
            for ( int i = 0 ; i < tabAds.length() ; i++ ) {
                JSONObject obj = (JSONObject) tabAds.get(i);
                ADItem ad = new ADItem(obj);
                if ( ad.valid ) {
                    mADs.add(ad);
                    mADMap.put(ad.packageName,ad);
                    if ( ad.isRecommend ) mRecommends.add(ad);
                } // end of if
            } // end of for i

            String showCustomAD = objOnline.getString("showCustomAD");
            mShowCustomAD = showCustomAD.equals("true");

            String autoOpen = objOnline.getString("autoOpen");
            mAutoOpen = autoOpen.equals("true");

            String showSpot = objOnline.getString("showSpot");
            mShowSpot = showSpot.equals("true");
        } catch (Exception ex) {
            ex.printStackTrace();
        } // end of if
    } // end of refreshAds

    /**
     * 检查包名对应的应用是否已安装
     * @param packageName 包名
     * @return
     */
    public boolean isPackageInstalled(String packageName) {
        boolean isPackageInstalled = false;

        if ( error() ) return isPackageInstalled;

        PackageManager packageManager = mContext.getPackageManager();
        try {
            PackageInfo pInfo = packageManager.getPackageInfo(packageName, 0);
            if ( pInfo != null ) isPackageInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } // end of try

        return isPackageInstalled;
    } // end of isPackageInstalled

    /**
     * 应用安装了
     * @param packageName 包名
     */
    public void onApkInstalled(String packageName) {
        if ( error() ) return;

        try {
            ADItem ad = (ADItem) mADMap.get(packageName);
            if ( ad != null && !ad.isApkInstalled() ) {
                mADs.remove(ad);
                ad.markApkInstalled();

                if ( mApkInstalledListener !=null ) {
                    mApkInstalledListener.onApkInstalled(ad);
                } // end of if

                if ( mAutoOpen ) {
                    PackageManager packageManager = mContext.getPackageManager();
                    Intent intent = packageManager.getLaunchIntentForPackage(packageName);
                    mContext.startActivity(intent);
                } // end of if
            } // end of if
        } catch ( Exception ex ) {
        } // end of try
    } // end of onApkInstalled

    /**
     * 标记广告使用过了
     * @param packageName
     */
    public void markAdUsed(String packageName) {
        String tag = String.format("ad_used_%s",packageName);
        SharedPreferences info = PreferenceManager.getDefaultSharedPreferences(mContext);
        info.edit().putBoolean(tag, true).commit();
    } // end of markAdUsed

    /**
     * 标记广告触发过了
     * @param packageName
     */
    public void markAdShowed(String packageName) {
        SharedPreferences info = PreferenceManager.getDefaultSharedPreferences(mContext);

        String lastTimeTag = String.format("ad_last_time_%s",packageName);
        long curTime = System.currentTimeMillis();
        info.edit().putLong(lastTimeTag,curTime).commit();
    } // end of markAdShowed

    /**
     * 检查广告是否使用过了
     * @param packageName
     */
    public boolean isAdUsed(String packageName) {
        String tag = String.format("ad_used_%s",packageName);
        SharedPreferences info = PreferenceManager.getDefaultSharedPreferences(mContext);

        String lastTimeTag = String.format("ad_last_time_%s",packageName);
        long lastTime = info.getLong(lastTimeTag, 0);
        long curTime = System.currentTimeMillis();

        if ( curTime - lastTime >= 1000*60*60*2 ) {
            return info.getBoolean(tag, false);
        } else {
            return true;
        } // end of if
    } // end of isAdUsed

    /**
     * 标记应用安装过
     * @param packageName
     */
    public void markApkInstalled(String packageName) {
        String tag = String.format("ad_installed_%s",packageName);
        SharedPreferences info = PreferenceManager.getDefaultSharedPreferences(mContext);
        info.edit().putBoolean(tag, true).commit();
    } // end of markApkInstalled

    /**
     * 应用安装过
     * @param packageName
     * @return
     */
    public boolean isApkInstalled(String packageName) {
        String tag = String.format("ad_installed_%s",packageName);
        SharedPreferences info = PreferenceManager.getDefaultSharedPreferences(mContext);
        return info.getBoolean(tag, false);
    } // end of isApkInstalled

} // end of class CustomAdManager
