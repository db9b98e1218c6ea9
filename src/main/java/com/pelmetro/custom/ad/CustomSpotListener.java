package com.pelmetro.custom.ad;

/**
 * 插屏接口
 */
public interface CustomSpotListener {

    /**
     * 点击插屏
     * @param ad
     */
    public void onClickSpot(ADItem ad);

} // end of interface CustomSpotListener
