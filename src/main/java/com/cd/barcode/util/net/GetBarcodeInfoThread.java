/*
 * Fetches barcode details on a worker thread and, when those details offer a coupon, fetches the
 * coupon as well, then passes both to the callback. The user name is taken from CdsbMainActivity
 * when the thread is built, so later changes to it do not affect a lookup already created.
 */
package com.cd.barcode.util.net;

import com.cd.barcode.activity.CdsbMainActivity;

public class GetBarcodeInfoThread extends Thread
{
    private String userName;
    private String barCode;
    private String[][] detailMessage = null;
    private String[] lotteryInfo = null;
    public GetBcInfoInterface callBackInterface;
    
    public GetBarcodeInfoThread(GetBcInfoInterface callbackInterface,String barCode)
    {
        this.barCode = barCode;
        this.callBackInterface = callbackInterface;
        this.userName = CdsbMainActivity.userName;
    }
    
    @Override
    public void run()
    {
        detailMessage = WebServiceUtil.getBarcodeInfo(userName,barCode);
        // Index [3][1] holds the coupon retcode and [3][3] the coupon id, in the layout built by
        // decodeDetailInfo; only "1" triggers the second request, otherwise lotteryInfo stays
        // null.
        if(detailMessage!=null && detailMessage[3][1].equals("1"))
        {
            lotteryInfo = WebServiceUtil.getLotteryInfo(userName, detailMessage[3][3]);
        }
        // The callback runs on this worker thread, not on the UI thread.
        callBackInterface.onReturnBcInfo(detailMessage,lotteryInfo);
    }
    
    public interface GetBcInfoInterface
    {
        public void onReturnBcInfo(String[][] detailMessage,String[] lotteryMsg);
    }

}
